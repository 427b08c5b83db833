/*
 * Pairs one GPX track point with a speed in meters per second.
 */
package com.solrilix.ui.screen

import com.solrilix.tracks.GpxTrackPoint

internal data class DebugSimulationPosition(
    val point: GpxTrackPoint,
    val speedMetersPerSecond: Double
)
