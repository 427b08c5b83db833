/*
 * Locates a point by segment index and meters into that segment, with a bearing in degrees.
 */
package com.solrilix.ui.screen

import com.solrilix.tracks.GpxTrackPoint

internal data class DebugTrackPosition(
    val point: GpxTrackPoint,
    val bearingDegrees: Float,
    val segmentIndex: Int,
    val distanceIntoSegmentMeters: Double
)
