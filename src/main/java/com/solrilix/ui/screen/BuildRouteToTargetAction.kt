/*
 * Bundles the state holders, clients, track repository and coroutine scope for building a route to
 * a chosen target point into a no-argument callable. Invoking it forwards all fifteen captured
 * values by name to buildRouteToTarget, which gets the MutableState objects rather than snapshots
 * of their values.
 */
package com.solrilix.ui.screen

import android.content.Context

import androidx.compose.runtime.MutableState

import com.solrilix.location.DeviceLocation
import com.solrilix.location.LocationStatus
import com.solrilix.navigation.GraphHopperRouteClient
import com.solrilix.navigation.MapLibreRouteNavigationEngine
import com.solrilix.navigation.RouteBuildClient
import com.solrilix.tracks.GpxTrack
import com.solrilix.tracks.GpxTrackPoint
import com.solrilix.tracks.GpxTrackRepository

import kotlinx.coroutines.CoroutineScope

/**
 * Takes the same dependencies as BuildRouteToAddressAction except the address search client,
 * declared in a different order. Both are typed as () -> Unit, so either can serve as a plain
 * callback.
 */
internal class BuildRouteToTargetAction(
    private val context: Context,
    private val simulatedLocation: MutableState<DeviceLocation?>,
    private val locationStatus: MutableState<LocationStatus>,
    private val routeBuildTarget: MutableState<GpxTrackPoint?>,
    private val trackMessage: MutableState<String?>,
    private val scope: CoroutineScope,
    private val routeClient: GraphHopperRouteClient,
    private val routeBuildClient: RouteBuildClient,
    private val trackRepository: GpxTrackRepository,
    private val routeNavigationEngine: MapLibreRouteNavigationEngine,
    private val selectedTrack: MutableState<GpxTrack?>,
    private val rideRecordingActive: MutableState<Boolean>,
    private val recordedRideLocations: MutableState<List<DeviceLocation>>,
    private val routeBuildModeActive: MutableState<Boolean>,
    private val routeBuildAddress: MutableState<String>,
) : () -> Unit {
    /**
     * The result of buildRouteToTarget is returned unchanged, so this override compiles only while
     * that function returns Unit.
     */
    override fun invoke() = buildRouteToTarget(
        context = context,
        simulatedLocation = simulatedLocation,
        locationStatus = locationStatus,
        routeBuildTarget = routeBuildTarget,
        trackMessage = trackMessage,
        scope = scope,
        routeClient = routeClient,
        routeBuildClient = routeBuildClient,
        trackRepository = trackRepository,
        routeNavigationEngine = routeNavigationEngine,
        selectedTrack = selectedTrack,
        rideRecordingActive = rideRecordingActive,
        recordedRideLocations = recordedRideLocations,
        routeBuildModeActive = routeBuildModeActive,
        routeBuildAddress = routeBuildAddress,
    )
}
