/*
 * Turns the map-reveal helper into a no-argument callback bound to two Compose state holders.
 */
package com.solrilix.ui.screen

import androidx.compose.runtime.MutableState

internal class RevealMapTemporarilyAction(
    private val mapRevealClockMillis: MutableState<Long>,
    private val mapRevealUntilMillis: MutableState<Long>
) : () -> Unit {
    /**
     * Every call passes the same two holders, in clock-then-until order.
     */
    override fun invoke() {
        revealMapTemporarily(mapRevealClockMillis, mapRevealUntilMillis)
    }
}
