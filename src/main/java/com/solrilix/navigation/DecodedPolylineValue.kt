/*
 * Pairs one decoded polyline value with the index where the next value starts.
 */
package com.solrilix.navigation

internal data class DecodedPolylineValue(
    val value: Int,
    val nextIndex: Int,
)
