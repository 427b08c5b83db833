/*
 * Helpers and small composables for the navigator screen: they request location permission, open
 * system settings, toggle a track simulation, draw the simulate and theme icons, handle a scanned
 * QR code, and finish or upload a ride. None of them keep their own state. They read and change
 * `MutableState` holders that the caller owns, so each change is seen by the rest of the screen.
 * The scan handler shuts the scanner and then either shows an error or starts a route import. The
 * two button composables wrap their handlers in `remember`, so the click lambda stays the same
 * across recompositions.
 */
package com.solrilix.ui.screen

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.solrilix.R
import com.solrilix.location.DeviceLocation
import com.solrilix.location.DeviceLocationController
import com.solrilix.navigation.GraphHopperRouteClient
import com.solrilix.navigation.MapLibreRouteNavigationEngine
import com.solrilix.tracks.GpxTrack
import com.solrilix.tracks.GpxTrackRepository
import com.solrilix.tracks.ServerRouteImporter
import com.solrilix.tracks.routeImportBundleUrl
import com.solrilix.util.hasFineLocationPermission
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Asks for fine and coarse location together, so the user can grant only approximate location. The
 * launcher's result callback decides what happens next.
 */
private fun requestLocationPermission(launcher: ManagedActivityResultLauncher<Array<String>, *>) {
    launcher.launch(arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
    ))
}

private fun openLocationSettings(context: Context) {
    // The intent has no `FLAG_ACTIVITY_NEW_TASK`, so `context` has to be an Activity context.
    // Starting an activity this way from a non-Activity context throws on Android.
    context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
}

private fun openAppSettings(context: Context) {
    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
        // The `package:` URI sends the user to this app's own details page, not to a list of apps.
        data = Uri.parse("package:${context.packageName}")
    }
    context.startActivity(intent)
}

private fun startLocation(
    controller: DeviceLocationController,
    context: Context
) {
    // Passes whether fine permission is granted. If the user granted only coarse location, the
    // controller gets false.
    controller.start(context.hasFineLocationPermission())
}

// Pauses a running track simulation, otherwise starts one.
private fun toggleTrackSimulation(
    simulating: Boolean,
    jobState: MutableState<Job?>,
    pathFlag: MutableIntState,
    scope: CoroutineScope,
    trackState: MutableState<GpxTrack?>,
    client: GraphHopperRouteClient,
    deviceLocationState: MutableState<DeviceLocation?>,
) {
    // When `simulating` is true, only the job and path-flag holders are used to pause. Otherwise
    // the track, client and last device location are handed over to start a new run.
    if (simulating) {
        pauseTrackSimulation(jobState, pathFlag)
    } else {
        startTrackSimulation(scope, trackState, jobState, pathFlag, client, deviceLocationState)
    }
}

@Composable
private fun SimulateButtonLabel(simulating: Boolean) {
    Icon(
        painter = painterResource(R.drawable.ic_debug_simulate),
        contentDescription = null,
    )
    // The icon's `contentDescription` is null because the text after this spacer already labels
    // the button.
    Spacer(Modifier.width(8.dp))
    Text(
        stringResource(
            if (simulating) R.string.debug_pause_simulation
            else R.string.debug_simulate_track
        )
    )
}

@Composable
private fun ThemeIcon(isDarkModeOn: Boolean) {
    // The icon and its description show the theme the user will switch to, not the current one.
    // With dark mode on, the light-mode icon appears with the "switch to light" description.
    Icon(
        painter = painterResource(
            if (isDarkModeOn) R.drawable.ic_light_mode
            else R.drawable.ic_dark_mode,
        ),
        contentDescription = stringResource(
            if (isDarkModeOn) R.string.switch_to_light_theme
            else R.string.switch_to_dark_theme,
        ),
    )
}

private fun incrementCounter(state: MutableIntState) {
    // Reads the current value and writes back one more, so 3 becomes 4. Every call gives a new
    // value that anything watching the counter will see.
    writeCounter(state, readCounter(state) + 1)
}

private fun onScanResult(
    context: Context,
    showScannerState: MutableState<Boolean>,
    errorMessageState: MutableState<String>,
    scope: CoroutineScope,
    importer: ServerRouteImporter,
    repository: GpxTrackRepository,
    routePathState: MutableState<GpxTrack?>,
    scanned: String,
) {
    // The scanner is shut before the result is checked, so the dialog closes whether or not the
    // scan is valid.
    setDialogOpen(showScannerState, false)
    val url = routeImportBundleUrl(scanned)
    // A null URL means the scanned text was not a route bundle link. The invalid-scan message is
    // shown and nothing is imported.
    if (url == null) {
        setErrorMessage(errorMessageState, context.getString(R.string.qr_scan_invalid))
        return
    }
    // The import runs in the given scope. Its results reach the screen through `routePathState`
    // and `errorMessageState`.
    importServerRouteBundle(
        scope,
        context,
        errorMessageState,
        importer,
        repository,
        routePathState,
        url,
    )
}

private fun closeScanner(showScannerState: MutableState<Boolean>) {
    setDialogOpen(showScannerState, false)
}

@Composable
private fun FinishRideButton(
    context: Context,
    navigationEngine: MapLibreRouteNavigationEngine,
    trackRepository: GpxTrackRepository,
    routePathState: MutableState<GpxTrack?>,
    simulatedTrackState: MutableState<GpxTrack?>,
    simulationJobState: MutableState<Job?>,
    lastDeviceLocationState: MutableState<DeviceLocation?>,
    pendingRouteUrlState: MutableState<String?>,
    clearMapFlag: MutableIntState,
    showScannerState: MutableState<Boolean>,
    uploadInProgressState: MutableState<Boolean>,
    uploadCompletedState: MutableState<Boolean>,
    uploadStatusMessageState: MutableState<String>,
    errorMessageState: MutableState<String>,
    exportCaptureJobState: MutableState<Job?>,
    recordedTrackState: MutableState<GpxTrack?>,
    captureProgressState: MutableState<Float>,
    gpxFileNameState: MutableState<String>,
    distanceToGoalKmState: MutableState<Double?>,
    distanceAlongRouteKmState: MutableState<Double?>,
    hasPreviewTrackState: MutableState<Boolean>,
    primaryMapDarkMapState: MutableState<Boolean>,
) {
    // The keys are only `context`, `navigationEngine` and `trackRepository`. The state holders are
    // captured from the composition that built the lambda, so if a holder is swapped without a key
    // changing, the old holder stays in use.
    val onClick = remember(context, navigationEngine, trackRepository) {
        {
            // Every route, simulation, upload, export, distance, preview and map-theme holder is
            // passed along, so finishing a ride can reset them all in one call.
            completeActiveRoute(
                context,
                navigationEngine,
                trackRepository,
                routePathState,
                simulatedTrackState,
                simulationJobState,
                lastDeviceLocationState,
                pendingRouteUrlState,
                clearMapFlag,
                showScannerState,
                uploadInProgressState,
                uploadCompletedState,
                uploadStatusMessageState,
                errorMessageState,
                exportCaptureJobState,
                recordedTrackState,
                captureProgressState,
                gpxFileNameState,
                distanceToGoalKmState,
                distanceAlongRouteKmState,
                hasPreviewTrackState,
                primaryMapDarkMapState,
            )
        }
    }
    TextButton(onClick = onClick) {
        Text(stringResource(R.string.finish_ride))
    }
}

@Composable
private fun StatusText(errorMessage: String) {
    Text(errorMessage)
}

private fun onRideFinished(
    context: Context,
    pendingRouteUrlState: MutableState<String?>,
    uploadInProgressState: MutableState<Boolean>,
    uploadStatusMessageState: MutableState<String>,
) {
    // Clears the pending route, marks the upload busy, then shows the wait message. The UI then
    // shows the waiting state with no route pending.
    setPendingRoute(pendingRouteUrlState, null)
    setBusy(uploadInProgressState, true)
    setErrorMessage(uploadStatusMessageState, context.getString(R.string.ride_finish_wait_upload))
}

@Composable
private fun UploadRideButton(
    context: Context,
    pendingRouteUrlState: MutableState<String?>,
    uploadInProgressState: MutableState<Boolean>,
    uploadStatusMessageState: MutableState<String>,
) {
    // Keyed only on `context`, so the three state holders are captured once, as in
    // `FinishRideButton`.
    val onClick = remember(context) {
        {
            onUploadRideFinished(
                context = context,
                pendingRouteUrlState = pendingRouteUrlState,
                uploadInProgressState = uploadInProgressState,
                uploadStatusMessageState = uploadStatusMessageState,
            )
        }
    }
    TextButton(onClick = onClick) {
        Text(stringResource(R.string.ride_finish_button))
    }
}

private fun onUploadRideFinished(
    context: Context,
    pendingRouteUrlState: MutableState<String?>,
    uploadInProgressState: MutableState<Boolean>,
    uploadStatusMessageState: MutableState<String>,
) {
    // Same three steps as `onRideFinished`: clear the pending URL, mark the upload busy, then show
    // the wait-for-upload message.
    setPendingRoute(pendingRouteUrlState, null)
    setBusy(uploadInProgressState, true)
    setErrorMessage(uploadStatusMessageState, context.getString(R.string.ride_finish_wait_upload))
}
