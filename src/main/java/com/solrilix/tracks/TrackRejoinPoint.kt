/*
 * Pairs a GpxTrackPoint with its distance from the track and its progress along it, in meters.
 */
package com.solrilix.tracks

data class TrackRejoinPoint(
    val point: GpxTrackPoint,
    val distanceFromTrackMeters: Double,
    val progressMeters: Double
)
