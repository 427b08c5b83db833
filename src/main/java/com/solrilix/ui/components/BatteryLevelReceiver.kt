/*
 * Broadcast receiver that writes the battery percentage taken from each received intent into a
 * Compose MutableState, so any composable reading that state recomposes.
 */
package com.solrilix.ui.components

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState

internal class BatteryLevelReceiver(
    private val levelPercent: MutableState<Int?>,
) : BroadcastReceiver() {
    override fun onReceive(
        context: Context,
        intent: Intent,
    ) {
        levelPercent.value = intent.batteryLevelPercent()
    }
}
