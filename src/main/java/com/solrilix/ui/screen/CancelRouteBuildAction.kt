/*
 * Turns four screen states into the setter callbacks that cancelRouteBuildMode expects, exposed as
 * a no-argument callable.
 */
package com.solrilix.ui.screen

import androidx.compose.runtime.MutableState

import com.solrilix.tracks.GpxTrackPoint

internal class CancelRouteBuildAction(
    private val routeBuildModeActive: MutableState<Boolean>,
    private val routeBuildTarget: MutableState<GpxTrackPoint?>,
    private val routeBuildAddress: MutableState<String>,
    private val trackMessage: MutableState<String?>,
) : () -> Unit {
    /**
     * A null hint is stored as an empty string because routeBuildAddress holds a non-null String.
     */
    override fun invoke() = cancelRouteBuildMode(
        setRouteBuildModeActive = { routeBuildModeActive.value = it },
        setRouteBuildSelectedPoint = { routeBuildTarget.value = it },
        setRouteBuildHint = { routeBuildAddress.value = it.orEmpty() },
        setStatusMessage = { trackMessage.value = it },
    )
}
