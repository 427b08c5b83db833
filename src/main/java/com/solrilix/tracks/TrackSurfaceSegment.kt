/*
 * Groups track points under one surface category, with distance in kilometers and ascent and
 * descent in meters.
 */
package com.solrilix.tracks

data class TrackSurfaceSegment(
    val category: String,
    val label: String,
    val distanceKm: Double,
    val ascentMeters: Int,
    val descentMeters: Int,
    val points: List<GpxTrackPoint>
)
