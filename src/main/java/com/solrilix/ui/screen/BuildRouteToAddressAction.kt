/*
 * Packs the screen's state holders, clients, track repository and coroutine scope into a single
 * no-argument callable that runs the address route-building step. The class holds only references
 * and has no logic of its own. Invoking it hands all sixteen captured values by name to
 * buildRouteToAddress. That function receives the MutableState objects themselves rather than
 * copies of their values, so what it reads or writes is current at the moment the action runs, not
 * when it was constructed.
 */
package com.solrilix.ui.screen

import android.content.Context

import androidx.compose.runtime.MutableState

import com.solrilix.location.DeviceLocation
import com.solrilix.location.LocationStatus
import com.solrilix.navigation.AddressSearchClient
import com.solrilix.navigation.GraphHopperRouteClient
import com.solrilix.navigation.MapLibreRouteNavigationEngine
import com.solrilix.navigation.RouteBuildClient
import com.solrilix.tracks.GpxTrack
import com.solrilix.tracks.GpxTrackPoint
import com.solrilix.tracks.GpxTrackRepository

import kotlinx.coroutines.CoroutineScope

/**
 * Implementing () -> Unit lets an instance be passed wherever a plain callback is expected. The
 * MutableState instances are shared with the screen, so any write made during a call reaches
 * everything observing those states.
 */
internal class BuildRouteToAddressAction(
    private val context: Context,
    private val scope: CoroutineScope,
    private val simulatedLocation: MutableState<DeviceLocation?>,
    private val locationStatus: MutableState<LocationStatus>,
    private val routeBuildAddress: MutableState<String>,
    private val trackMessage: MutableState<String?>,
    private val addressSearchClient: AddressSearchClient,
    private val routeBuildTarget: MutableState<GpxTrackPoint?>,
    private val routeClient: GraphHopperRouteClient,
    private val routeBuildClient: RouteBuildClient,
    private val trackRepository: GpxTrackRepository,
    private val routeNavigationEngine: MapLibreRouteNavigationEngine,
    private val selectedTrack: MutableState<GpxTrack?>,
    private val rideRecordingActive: MutableState<Boolean>,
    private val recordedRideLocations: MutableState<List<DeviceLocation>>,
    private val routeBuildModeActive: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Named arguments keep each field matched to its parameter whatever order the fields are
     * declared in here.
     */
    override fun invoke() = buildRouteToAddress(
        context = context,
        scope = scope,
        simulatedLocation = simulatedLocation,
        locationStatus = locationStatus,
        routeBuildAddress = routeBuildAddress,
        trackMessage = trackMessage,
        addressSearchClient = addressSearchClient,
        routeBuildTarget = routeBuildTarget,
        routeClient = routeClient,
        routeBuildClient = routeBuildClient,
        trackRepository = trackRepository,
        routeNavigationEngine = routeNavigationEngine,
        selectedTrack = selectedTrack,
        rideRecordingActive = rideRecordingActive,
        recordedRideLocations = recordedRideLocations,
        routeBuildModeActive = routeBuildModeActive,
    )
}
