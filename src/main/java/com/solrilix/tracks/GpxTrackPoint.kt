/*
 * One track point: latitude, longitude and an optional elevation in meters.
 */
package com.solrilix.tracks

data class GpxTrackPoint(
    val latitude: Double,
    val longitude: Double,
    val elevationMeters: Double? = null
)
