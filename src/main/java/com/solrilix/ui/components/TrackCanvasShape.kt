/*
 * Holds a polyline of screen offsets, a second offset list and a marker, plus the bounding box of
 * the main polyline.
 */
package com.solrilix.ui.components

import androidx.compose.ui.geometry.Offset

/**
 * The private constructor forces creation through fromPoints, so the bounds always match points.
 */
internal data class TrackCanvasShape private constructor(
    val points: List<Offset>,
    val progressPoints: List<Offset>,
    val markerPoint: Offset,
    val minX: Float,
    val minY: Float,
    val width: Float,
    val height: Float
) {
    companion object {
        fun fromPoints(
            points: List<Offset>,
            progressPoints: List<Offset>,
            markerPoint: Offset
        ): TrackCanvasShape {
            // points must be non-empty, since minOf throws NoSuchElementException otherwise;
            // progressPoints and markerPoint do not affect the bounds.
            val minX = points.minOf { it.x }
            val maxX = points.maxOf { it.x }
            val minY = points.minOf { it.y }
            val maxY = points.maxOf { it.y }
            // Width and height are floored at 1, so a single point or points all at x=5 give width
            // 1 instead of 0.
            return TrackCanvasShape(
                points = points,
                progressPoints = progressPoints,
                markerPoint = markerPoint,
                minX = minX,
                minY = minY,
                width = (maxX - minX).coerceAtLeast(1f),
                height = (maxY - minY).coerceAtLeast(1f)
            )
        }
    }
}
