/*
 * Undoes a live-location setup when a Compose DisposableEffect leaves composition by detaching the
 * lifecycle observer and then stopping the location controller.
 */
package com.solrilix.ui.screen

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.solrilix.location.DeviceLocationController

/**
 * Removes a live-location lifecycle observer and stops location callbacks.
 */
private class LocationObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val locationController: DeviceLocationController
) : DisposableEffectResult {

    override fun dispose() {
        // The observer is removed before stopping, so it gets no further lifecycle events.
        lifecycle.removeObserver(observer)
        locationController.stop()
    }
}
