/*
 * One sample of elevation in meters at a distance in kilometers.
 */
package com.solrilix.tracks

data class TrackElevationSample(
    val distanceKm: Double,
    val elevationMeters: Double
)
