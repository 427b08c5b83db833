/*
 * Pairs a starting distance in meters with the track points of a debug detour.
 */
package com.solrilix.ui.screen

import com.solrilix.tracks.GpxTrackPoint

internal data class DebugOffRouteDetour(
    val startDistanceMeters: Double,
    val points: List<GpxTrackPoint>
)
