/*
 * Effect result that unregisters the given battery receiver from its context once the owning
 * disposable effect is disposed.
 */
package com.solrilix.ui.components

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

internal class BatteryReceiverDisposable(
    private val context: Context,
    private val receiver: BatteryLevelReceiver,
) : DisposableEffectResult {
    override fun dispose() {
        context.unregisterReceiver(receiver)
    }
}
