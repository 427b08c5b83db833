/*
 * Pairs an elevation with a relative distance, both in meters.
 */
package com.solrilix.tracks

data class MovingElevationSample(
    val relativeDistanceMeters: Double,
    val elevationMeters: Double
)
