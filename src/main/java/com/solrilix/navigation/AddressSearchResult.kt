/*
 * Holds a geocoded point together with its display label.
 */
package com.solrilix.navigation

import com.solrilix.tracks.GpxTrackPoint

data class AddressSearchResult(
    val point: GpxTrackPoint,
    val label: String,
)
