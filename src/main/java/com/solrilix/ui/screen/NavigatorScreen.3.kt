/*
 * Builds a cycling route to either a point picked on the map or a typed address, and on success
 * turns that route into the active track, starts the navigation engine on it and begins recording
 * the ride. Both entry points resolve the start position the same way, preferring the pinned
 * location over a live fix, and report every stage to the user through the shared trackMessage
 * state. The address path first looks up the text on the IO dispatcher and stores the found point
 * as the build target. It then hands off to the same route-building step that the map-point path
 * uses. All screen state arrives as MutableState holders and is read and written through helper
 * functions.
 */
package com.solrilix.ui.screen

import android.content.Context
import androidx.compose.runtime.MutableState
import com.solrilix.R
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Turns ride recording on and replaces the recorded locations, so a new ride starts fresh. It
 * returns at once when recording is already active, so a second call keeps the locations gathered
 * so far instead of clearing them.
 */
private fun startRideRecording(
    context: Context,
    rideRecordingActive: MutableState<Boolean>,
    locationStatus: MutableState<LocationStatus>,
    recordedRideLocations: MutableState<List<DeviceLocation>>,
    trackMessage: MutableState<String>,
) {
    if (isRideRecordingActive(rideRecordingActive)) return

    // Only an Available status yields a fix. Any other status leaves this null, and the recording
    // then starts with an empty list.
    val currentLocation = (readLocationStatus(locationStatus) as? LocationStatus.Available)?.location

    setRideRecordingActive(rideRecordingActive, true)
    // Seed the recording with the current fix, if one is available.
    setRecordedRideLocations(
        recordedRideLocations,
        currentLocation?.let { listOf(it) } ?: emptyList(),
    )
    setTrackMessage(trackMessage, context.getString(R.string.ride_recording_started))
}

/**
 * Returns as soon as the coroutine is launched. The outcome reaches the screen only through the
 * state holders, never through a return value.
 */
private fun buildRouteToDestination(
    scope: CoroutineScope,
    context: Context,
    trackMessage: MutableState<String>,
    routeClient: GraphHopperRouteClient,
    routeBuildClient: RouteBuildClient,
    trackRepository: GpxTrackRepository,
    routeNavigationEngine: MapLibreRouteNavigationEngine,
    selectedTrack: MutableState<GpxTrack?>,
    rideRecordingActive: MutableState<Boolean>,
    locationStatus: MutableState<LocationStatus>,
    recordedRideLocations: MutableState<List<DeviceLocation>>,
    routeBuildModeActive: MutableState<Boolean>,
    routeBuildTarget: MutableState<GpxTrackPoint?>,
    routeBuildAddress: MutableState<String>,
    currentLocation: DeviceLocation,
    destination: GpxTrackPoint,
) {
    scope.launch {
        setTrackMessage(trackMessage, context.getString(R.string.route_build_building))

        // The timestamp is read once on the calling side and passed into buildRouteResult, so the
        // whole build works from a single time value.
        val nowMillis = System.currentTimeMillis()
        // runCatching turns any exception thrown during the IO work into a failure result. A
        // failed build therefore only shows the failure message and leaves the selected track,
        // navigation and recording as they were.
        val buildResult = runCatching {
            withContext(Dispatchers.IO) {
                buildRouteResult(
                    currentLocation = currentLocation,
                    destination = destination,
                    routeClient = routeClient,
                    routeBuildClient = routeBuildClient,
                    nowMillis = nowMillis,
                    context = context,
                    trackRepository = trackRepository,
                )
            }
        }

        // On failure, the message falls back to the unknown-error text when the exception has no
        // localized message.
        buildResult
            .onSuccess { route ->
                val (loadedRoute, routeTrack) = route
                trackRepository.saveActiveTrack(routeTrack)
                routeNavigationEngine.start(loadedRoute)
                setSelectedTrack(selectedTrack, routeTrack)
                // startRideRecording posts its own started message, but the success message set
                // below overwrites it, so the user sees success. If recording was already running,
                // the existing ride simply continues.
                startRideRecording(
                    context = context,
                    rideRecordingActive = rideRecordingActive,
                    locationStatus = locationStatus,
                    recordedRideLocations = recordedRideLocations,
                    trackMessage = trackMessage,
                )
                // Leaving build mode also clears the target and the address text, so the next
                // build starts with no leftover destination.
                setRouteBuildModeActive(routeBuildModeActive, false)
                setRouteBuildTarget(routeBuildTarget, null)
                setRouteBuildAddress(routeBuildAddress, "")

                setTrackMessage(
                    trackMessage,
                    context.getString(R.string.route_build_success),
                )
            }
            .onFailure { throwable ->
                setTrackMessage(
                    trackMessage,
                    context.getString(
                        R.string.route_build_failed,
                        throwable.localizedMessage
                            ?: context.getString(R.string.gpx_unknown_error),
                    ),
                )
            }
    }
}

/**
 * Builds a route from the current position to the point already stored in routeBuildTarget. The
 * location is checked first, so when both the location and the target are missing, the user sees
 * the location-required message.
 */
internal fun buildRouteToTarget(
    context: Context,
    pinnedLocation: MutableState<DeviceLocation?>,
    locationStatus: MutableState<LocationStatus>,
    routeBuildTarget: MutableState<GpxTrackPoint?>,
    trackMessage: MutableState<String>,
    scope: CoroutineScope,
    routeClient: GraphHopperRouteClient,
    routeBuildClient: RouteBuildClient,
    trackRepository: GpxTrackRepository,
    routeNavigationEngine: MapLibreRouteNavigationEngine,
    selectedTrack: MutableState<GpxTrack?>,
    rideRecordingActive: MutableState<Boolean>,
    recordedRideLocations: MutableState<List<DeviceLocation>>,
    routeBuildModeActive: MutableState<Boolean>,
    routeBuildAddress: MutableState<String>,
) {
    // A pinned location takes priority over a live fix. For example, with a pin set and the status
    // Available, the pin is used as the start.
    val currentLocation = readDeviceLocation(pinnedLocation)
        ?: (readLocationStatus(locationStatus) as? LocationStatus.Available)?.location
    val destination = readRouteBuildTarget(routeBuildTarget)

    if (currentLocation == null) {
        setTrackMessage(trackMessage, context.getString(R.string.route_build_location_required))
        return
    }
    if (destination == null) {
        setTrackMessage(trackMessage, context.getString(R.string.route_build_select_point_hint))
        return
    }

    buildRouteToDestination(
        scope = scope,
        context = context,
        trackMessage = trackMessage,
        routeClient = routeClient,
        routeBuildClient = routeBuildClient,
        trackRepository = trackRepository,
        routeNavigationEngine = routeNavigationEngine,
        selectedTrack = selectedTrack,
        rideRecordingActive = rideRecordingActive,
        locationStatus = locationStatus,
        recordedRideLocations = recordedRideLocations,
        routeBuildModeActive = routeBuildModeActive,
        routeBuildTarget = routeBuildTarget,
        routeBuildAddress = routeBuildAddress,
        currentLocation = currentLocation,
        destination = destination,
    )
}

/**
 * Looks up the typed address, then builds a route to the point it resolves to. The location and
 * the address are both checked before any background work starts.
 */
internal fun buildRouteToAddress(
    context: Context,
    scope: CoroutineScope,
    pinnedLocation: MutableState<DeviceLocation?>,
    locationStatus: MutableState<LocationStatus>,
    routeBuildAddress: MutableState<String>,
    trackMessage: MutableState<String>,
    addressSearchClient: AddressSearchClient,
    routeBuildTarget: MutableState<GpxTrackPoint?>,
    routeClient: GraphHopperRouteClient,
    routeBuildClient: RouteBuildClient,
    trackRepository: GpxTrackRepository,
    routeNavigationEngine: MapLibreRouteNavigationEngine,
    selectedTrack: MutableState<GpxTrack?>,
    rideRecordingActive: MutableState<Boolean>,
    recordedRideLocations: MutableState<List<DeviceLocation>>,
    routeBuildModeActive: MutableState<Boolean>,
) {
    val currentLocation = readDeviceLocation(pinnedLocation)
        ?: (readLocationStatus(locationStatus) as? LocationStatus.Available)?.location
    // Trimming means input made only of spaces fails the blank check, and the trimmed text is what
    // gets searched.
    val addressText = readRouteBuildAddress(routeBuildAddress).trim()

    if (currentLocation == null) {
        setTrackMessage(trackMessage, context.getString(R.string.route_build_location_required))
        return
    }
    if (addressText.isBlank()) {
        setTrackMessage(trackMessage, context.getString(R.string.route_build_address_required))
        return
    }

    scope.launch {
        setTrackMessage(trackMessage, context.getString(R.string.route_build_address_searching))

        // If the lookup throws, the address-failed message is shown and the previous target stays
        // unchanged.
        val lookupResult = runCatching {
            withContext(Dispatchers.IO) {
                searchAddress(addressSearchClient, addressText)
            }
        }

        lookupResult
            .onSuccess { destinationResult ->
                setRouteBuildTarget(routeBuildTarget, destinationResult.point)
                setTrackMessage(
                    trackMessage,
                    context.getString(R.string.route_build_address_found, destinationResult.label),
                )

                // This launches a separate coroutine on the same scope rather than running inline,
                // so the found message is soon replaced by the building message.
                buildRouteToDestination(
                    scope = scope,
                    context = context,
                    trackMessage = trackMessage,
                    routeClient = routeClient,
                    routeBuildClient = routeBuildClient,
                    trackRepository = trackRepository,
                    routeNavigationEngine = routeNavigationEngine,
                    selectedTrack = selectedTrack,
                    rideRecordingActive = rideRecordingActive,
                    locationStatus = locationStatus,
                    recordedRideLocations = recordedRideLocations,
                    routeBuildModeActive = routeBuildModeActive,
                    routeBuildTarget = routeBuildTarget,
                    routeBuildAddress = routeBuildAddress,
                    currentLocation = currentLocation,
                    destination = destinationResult.point,
                )
            }
            .onFailure { throwable ->
                setTrackMessage(
                    trackMessage,
                    context.getString(
                        R.string.route_build_address_failed,
                        throwable.localizedMessage
                            ?: context.getString(R.string.gpx_unknown_error),
                    ),
                )
            }
    }
}
