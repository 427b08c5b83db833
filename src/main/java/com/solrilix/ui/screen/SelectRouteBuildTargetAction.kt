/*
 * Turns the route-target selection helper into a callback that takes the chosen point and forwards
 * it with the context.
 */
package com.solrilix.ui.screen

import android.content.Context
import androidx.compose.runtime.MutableState
import com.solrilix.tracks.GpxTrackPoint

internal class SelectRouteBuildTargetAction(
    private val context: Context,
    private val routeBuildTarget: MutableState<GpxTrackPoint?>,
    private val trackMessage: MutableState<String?>
) : (GpxTrackPoint) -> Unit {
    override fun invoke(point: GpxTrackPoint) {
        // The helper gets setter lambdas, not the state holders, so it can only write the target
        // and message values.
        selectRouteBuildTarget(context, { routeBuildTarget.value = it }, { trackMessage.value = it }, point)
    }
}
