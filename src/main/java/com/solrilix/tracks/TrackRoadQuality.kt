/*
 * Holds integer percentage shares for asphalt, gravel, dirt and unknown surface.
 */
package com.solrilix.tracks

data class TrackRoadQuality(
    val asphaltPercent: Int,
    val gravelPercent: Int,
    val dirtPercent: Int,
    val unknownPercent: Int
)
