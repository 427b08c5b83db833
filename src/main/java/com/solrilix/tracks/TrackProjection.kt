package com.solrilix.tracks

/**
 * Private to this file, so no code outside it can create or read a projection.
 */
private data class TrackProjection(
    val progressMeters: Double,
    val trackLengthMeters: Double,
    val distanceFromTrackMeters: Double,
    val routeBearingDegrees: Double,
    val latitude: Double,
    val longitude: Double
)
