/*
 * Lightweight track summary kept in import history, without the points.
 */
package com.solrilix.tracks

data class GpxTrackMetadata(
    val id: String,
    val name: String,
    val importedAtMillis: Long,
    val pointCount: Int
)
