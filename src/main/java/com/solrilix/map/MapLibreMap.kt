/*
 * Embeds a controller-owned map view in Compose and keeps it in step with the host lifecycle and
 * the caller's map state. The controller is remembered once, so the same view survives
 * recompositions. A disposable effect registers a lifecycle observer that forwards each event to
 * the controller. Each update pass pushes every display parameter to it through updateContent.
 */
package com.solrilix.map

import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import com.solrilix.location.DeviceLocation
import com.solrilix.tracks.GpxTrack
import com.solrilix.tracks.GpxTrackPoint

@Composable
fun MapLibreMap(
    location: DeviceLocation?,
    track: GpxTrack?,
    rejoinTrack: GpxTrack?,
    routeBuildTarget: GpxTrackPoint?,
    routeBuildModeActive: Boolean,
    onRouteBuildTargetSelected: (GpxTrackPoint) -> Unit,
    centerRequest: Int,
    navigationModeActive: Boolean,
    navigationBearingDegrees: Float?,
    darkTheme: Boolean,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Created once per composition; later changes to darkTheme reach the controller only through
    // updateContent.
    val controller = remember { MapViewController(context, darkTheme) }
    
    // Forward lifecycle events to the map view and release it when leaving composition
    DisposableEffect(controller, lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            controller.onLifecycleEvent(event)
        }
        lifecycle.addObserver(observer)
        // Brings the controller to the lifecycle's present state at registration, not only to
        // events that arrive later.
        controller.synchronizeWith(lifecycle.currentState)
        
        // Runs when the controller or lifecycle changes or the map leaves composition; the
        // observer is removed before destroy so no event reaches a destroyed controller.
        onDispose {
            lifecycle.removeObserver(observer)
            controller.destroy()
        }
    }
    
    // The factory hands back the controller's existing view rather than building one, and update
    // runs again whenever the values it reads change.
    AndroidView(
        factory = { controller.mapView },
        modifier = modifier,
        update = { view ->
            view.contentDescription = "Interactive bicycle map"
            controller.updateContent(location, track, rejoinTrack, routeBuildTarget, routeBuildModeActive, onRouteBuildTargetSelected, centerRequest, navigationModeActive, navigationBearingDegrees, darkTheme)
        }
    )
}
