/*
 * Bundles a GPX track with a rejoin progress value in meters.
 */
package com.solrilix.ui.screen

import com.solrilix.tracks.GpxTrack

internal data class DebugReturnTrack(
    val track: GpxTrack,
    val rejoinProgressMeters: Double
)
