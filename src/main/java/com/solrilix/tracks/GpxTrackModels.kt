package com.solrilix.tracks

/**
 * Copies the identifying fields and keeps only the number of points, not the points.
 */
fun GpxTrack.toMetadata(): GpxTrackMetadata = GpxTrackMetadata(
    id = id,
    name = name,
    importedAtMillis = importedAtMillis,
    pointCount = points.size
)
