/*
 * Adapts a Context and four screen states into the setter callbacks that startRouteBuildMode
 * expects, packaged as a no-argument callable.
 */
package com.solrilix.ui.screen

import android.content.Context

import androidx.compose.runtime.MutableState

import com.solrilix.tracks.GpxTrackPoint

internal class StartRouteBuildAction(
    private val context: Context,
    private val routeBuildModeActive: MutableState<Boolean>,
    private val routeBuildTarget: MutableState<GpxTrackPoint?>,
    private val routeBuildAddress: MutableState<String>,
    private val trackMessage: MutableState<String?>,
) : () -> Unit {
    /**
     * Each setter writes straight into the shared MutableState. A null hint becomes an empty
     * address string through orEmpty().
     */
    override fun invoke() = startRouteBuildMode(
        context = context,
        setRouteBuildModeActive = { routeBuildModeActive.value = it },
        setRouteBuildSelectedPoint = { routeBuildTarget.value = it },
        setRouteBuildHint = { routeBuildAddress.value = it.orEmpty() },
        setStatusMessage = { trackMessage.value = it },
    )
}
