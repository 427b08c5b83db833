/*
 * Captures one moment of travel along a track: progress and distance from it, elevation, grade,
 * climb totals, a surrounding elevation window, and an upcoming turn that may be null.
 */
package com.solrilix.tracks

data class TrackMotionSnapshot(
    val progressMeters: Double,
    val trackLengthMeters: Double,
    val distanceFromTrackMeters: Double,
    val elevationMeters: Double,
    val gradeDegrees: Double,
    val ascentMeters: Int,
    val descentMeters: Int,
    val elevationWindow: List<MovingElevationSample>,
    val windowRadiusMeters: Double,
    val upcomingTurn: UpcomingTrackTurn?
)
