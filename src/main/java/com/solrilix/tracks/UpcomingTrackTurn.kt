/*
 * Describes the next turn by its distance in meters, its side and its angle in degrees.
 */
package com.solrilix.tracks

data class UpcomingTrackTurn(
    val distanceMeters: Double,
    val direction: TurnDirection,
    val angleDegrees: Double
)
