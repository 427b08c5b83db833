/*
 * Helpers for the navigator screen that turn user actions into coroutine work and write results
 * back into the caller's shared MutableState holders. Starting navigation builds a route on the IO
 * dispatcher, then starts the navigation engine and ride recording, with progress and errors shown
 * through trackMessage. Starting and pausing a simulation share a job slot and a run counter, so
 * only the newest run owns that slot. Clipboard import checks the pasted link before handing off
 * to the bundle import.
 */
package com.solrilix.ui.screen

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import com.solrilix.R
import com.solrilix.location.DeviceLocation
import com.solrilix.location.LocationStatus
import com.solrilix.navigation.GraphHopperRouteClient
import com.solrilix.navigation.MapLibreRouteNavigationEngine
import com.solrilix.tracks.GpxTrack
import com.solrilix.tracks.GpxTrackRepository
import com.solrilix.tracks.ServerRouteImporter
import com.solrilix.tracks.routeImportBundleUrl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun startSelectedTrackNavigation(
    scope: CoroutineScope,
    selectedTrack: MutableState<GpxTrack?>,
    context: Context,
    trackMessage: MutableState<String?>,
    routeClient: GraphHopperRouteClient,
    routeNavigationEngine: MapLibreRouteNavigationEngine,
    rideRecordingActive: MutableState<Boolean>,
    locationStatus: MutableState<LocationStatus>,
    recordedRideLocations: MutableState<List<DeviceLocation>>
) {
    // With no selected track this returns without any message; the track is captured here, so
    // later selection changes do not affect this launch.
    val track = selectedTrack.value ?: return
    scope.launch {
        trackMessage.value = context.getString(R.string.navigation_starting)
        runCatching {
            // runCatching wraps only route building, so only its errors reach onFailure; the
            // engine and recording calls in onSuccess are outside it.
            withContext(Dispatchers.IO) { routeClient.buildRouteForTrack(track) }
        }
            .onSuccess { route ->
                routeNavigationEngine.start(route)
                startRideRecording(
                    context = context,
                    rideRecordingActive = rideRecordingActive,
                    locationStatus = locationStatus,
                    recordedRideLocations = recordedRideLocations,
                    trackMessage = trackMessage
                )
                // Set last, replacing the starting message shown while the route was built.
                trackMessage.value = context.getString(R.string.navigation_started, track.name)
            }
            .onFailure { error ->
                trackMessage.value = context.getString(
                    R.string.navigation_start_failed,
                    error.localizedMessage ?: context.getString(R.string.gpx_unknown_error)
                )
            }
    }
}

private fun startTrackSimulation(
    scope: CoroutineScope,
    selectedTrack: MutableState<GpxTrack?>,
    simulationJob: MutableState<Job?>,
    simulationRunId: MutableIntState,
    routeClient: GraphHopperRouteClient,
    simulatedLocation: MutableState<DeviceLocation?>
) {
    val track = selectedTrack.value ?: return
    // A track needs at least two points to simulate; otherwise nothing is cancelled or started.
    if (track.points.size < 2) return
    simulationJob.value?.cancel()
    // Each run gets a new id before launch; e.g. when run 4 replaces run 3, run 3's finally sees 4
    // and leaves job 4 in the slot.
    simulationRunId.value += 1
    val runId = simulationRunId.value
    val job = scope.launch {
        try {
            simulateTrackMovement(track, routeClient) { location -> simulatedLocation.value = location }
        } finally {
            // Only clear the job if no newer simulation run has been started meanwhile.
            if (simulationRunId.value == runId) simulationJob.value = null
        }
    }
    simulationJob.value = job
}

private fun pauseTrackSimulation(
    simulationJob: MutableState<Job?>,
    simulationRunId: MutableIntState
) {
    simulationJob.value?.cancel()
    // Bumping the id means a cancelled run finishing later never clears the slot of a simulation
    // started after this pause.
    simulationRunId.value += 1
    simulationJob.value = null
}

internal fun importServerRouteBundleFromClipboard(
    serverBundleImportEnabled: Boolean,
    clipboardManager: ClipboardManager,
    context: Context,
    trackMessage: MutableState<String?>,
    scope: CoroutineScope,
    routeImporter: ServerRouteImporter,
    trackRepository: GpxTrackRepository,
    selectedTrack: MutableState<GpxTrack?>
) {
    // When the feature is off this returns without a message.
    if (!serverBundleImportEnabled) return
    // Missing clipboard text is passed on as an empty string, so routeImportBundleUrl decides
    // whether it is valid.
    val pastedLink = clipboardManager.getText()?.text.orEmpty()
    val bundleUrl = routeImportBundleUrl(pastedLink)
    if (bundleUrl == null) {
        trackMessage.value = context.getString(R.string.qr_paste_link_invalid)
        return
    }
    importServerRouteBundle(
        scope = scope,
        context = context,
        trackMessage = trackMessage,
        routeImporter = routeImporter,
        trackRepository = trackRepository,
        selectedTrack = selectedTrack,
        bundleUrl = bundleUrl
    )
}
