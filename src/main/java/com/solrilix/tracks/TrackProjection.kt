package com.solrilix.tracks

/**
 * Internal to the module, so the track motion functions can create and read a projection.
 */
internal data class TrackProjection(
    val progressMeters: Double,
    val trackLengthMeters: Double,
    val distanceFromTrackMeters: Double,
    val routeBearingDegrees: Double,
    val latitude: Double,
    val longitude: Double
)
