/*
 * Exposes starting navigation on the selected track as a callback with no arguments. It keeps the
 * scope, route client, navigation engine and state holders for the track, the messages, recording
 * and location, then hands them to startSelectedTrackNavigation on every call.
 */
package com.solrilix.ui.screen

import android.content.Context

import androidx.compose.runtime.MutableState

import com.solrilix.location.DeviceLocation
import com.solrilix.location.LocationStatus
import com.solrilix.navigation.GraphHopperRouteClient
import com.solrilix.navigation.MapLibreRouteNavigationEngine
import com.solrilix.tracks.GpxTrack

import kotlinx.coroutines.CoroutineScope

/**
 * The selected track is held as a MutableState rather than a GpxTrack, so the track that is
 * navigated is the one selected when the callback fires, not when the action was built.
 */
internal class StartSelectedTrackNavigationAction(
    private val scope: CoroutineScope,
    private val selectedTrack: MutableState<GpxTrack?>,
    private val context: Context,
    private val trackMessage: MutableState<String?>,
    private val routeClient: GraphHopperRouteClient,
    private val routeNavigationEngine: MapLibreRouteNavigationEngine,
    private val rideRecordingActive: MutableState<Boolean>,
    private val locationStatus: MutableState<LocationStatus>,
    private val recordedRideLocations: MutableState<List<DeviceLocation>>
) : () -> Unit {
    override fun invoke() {
        // The parameter order must match the called function exactly, because every argument is
        // passed by position.
        startSelectedTrackNavigation(
            scope,
            selectedTrack,
            context,
            trackMessage,
            routeClient,
            routeNavigationEngine,
            rideRecordingActive,
            locationStatus,
            recordedRideLocations
        )
    }
}
