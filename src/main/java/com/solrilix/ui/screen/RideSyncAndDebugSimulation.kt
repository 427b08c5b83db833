/*
 * Uploads the ride recorded for the selected track to the server and reports the outcome through
 * shared Compose state holders. finishActiveRoute and syncCurrentRideNow pass every argument
 * unchanged to syncCurrentRideWithSite and differ only in the completeActiveRouteAfterSync flag.
 * That function runs its checks at once on the calling thread. It then launches a coroutine on the
 * given scope that runs uploadRideRecord on Dispatchers.IO and writes progress, the pending media
 * count and messages back into state. In finish mode, problems go through showFinishUploadChoice
 * and a successful upload passes control to completeActiveRoute. currentRideLocation turns a
 * location status into a location or null.
 */
package com.solrilix.ui.screen

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.solrilix.R
import com.solrilix.location.DeviceLocation
import com.solrilix.location.LocationStatus
import com.solrilix.location.bearingDegreesTo as deviceBearingDegreesTo
import com.solrilix.location.distanceMetersTo as deviceDistanceMetersTo
import com.solrilix.navigation.GraphHopperRouteClient
import com.solrilix.navigation.MapLibreRouteNavigationEngine
import com.solrilix.navigation.toGpxTrack
import com.solrilix.tracks.GpxTrack
import com.solrilix.tracks.GpxTrackPoint
import com.solrilix.tracks.GpxTrackRepository
import com.solrilix.tracks.RideMediaQueue
import com.solrilix.tracks.RideMediaUploadClient
import com.solrilix.tracks.RideRecordUploadClient
import com.solrilix.tracks.ServerRouteImporter
import com.solrilix.tracks.rejoinPointForLocation
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.coroutineContext
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

// Uploads the recorded ride of the selected track. When completeActiveRouteAfterSync is set,
// recording is stopped first and the active route is completed after a successful upload.
private fun syncCurrentRideWithSite(
    context: Context,
    importer: ServerRouteImporter,
    scope: CoroutineScope,
    selectedTrackState: MutableState<GpxTrack?>,
    rideRecordUploadInProgressState: MutableState<Boolean>,
    rideRecordingActiveState: MutableState<Boolean>,
    recordedRideLocationsState: MutableState<List<DeviceLocation>>,
    pendingFinishUploadErrorState: MutableState<String?>,
    trackMessageState: MutableState<String?>,
    rideMediaQueue: RideMediaQueue,
    rideSyncProgressState: MutableState<String?>,
    rideRecordUploadClient: RideRecordUploadClient,
    rideMediaUploadClient: RideMediaUploadClient,
    pendingMediaCountState: MutableIntState,
    routeNavigationEngine: MapLibreRouteNavigationEngine,
    trackRepository: GpxTrackRepository,
    simulationJobState: MutableState<Job?>,
    simulationRunIdState: MutableIntState,
    simulatedLocationState: MutableState<DeviceLocation?>,
    trackMotionSnapshotState: MutableState<com.solrilix.tracks.TrackMotionSnapshot?>,
    rejoinTrackMotionSnapshotState: MutableState<com.solrilix.tracks.TrackMotionSnapshot?>,
    activeRejoinTrackState: MutableState<GpxTrack?>,
    previousNavigationLocationState: MutableState<DeviceLocation?>,
    navigationBearingDegreesState: MutableState<Float?>,
    lastNavigationMovementAtMillisState: MutableState<Long?>,
    rejoinRouteJobState: MutableState<Job?>,
    routeBuildModeActiveState: MutableState<Boolean>,
    routeBuildTargetState: MutableState<GpxTrackPoint?>,
    routeBuildAddressState: MutableState<String>,
    completeActiveRouteAfterSync: Boolean,
) {
    // With no selected track there is nothing to upload, so the call returns without touching any
    // state, and in finish mode recording is not stopped either.
    val track = selectedTrackState.value ?: return
    // A call made while the in-progress flag is set returns here, so recording state and messages
    // stay as they are.
    if (rideRecordUploadInProgressState.value) return

    // Recording stops before any validation, so in finish mode it stays off even when the checks
    // below fail and nothing is uploaded.
    if (completeActiveRouteAfterSync) {
        rideRecordingActiveState.value = false
    }

    // The coroutine uploads this reference, so if the state later receives a new list, the upload
    // still sends the points captured at this moment.
    val points = recordedRideLocationsState.value
    // A ride needs at least two recorded locations, so with zero or one the upload is skipped. In
    // finish mode the message goes to showFinishUploadChoice together with
    // pendingFinishUploadErrorState, while a plain sync only writes trackMessageState.
    if (points.size < MIN_RECORDED_RIDE_POINTS) {
        val message = context.getString(R.string.ride_recording_not_enough_points)
        if (completeActiveRouteAfterSync) {
            showFinishUploadChoice({ pendingFinishUploadErrorState.value = it }, { trackMessageState.value = it }, message)
        } else {
            trackMessageState.value = message
        }
        return
    }

    // The upload needs the server route session for this track id. When there is none (null), the
    // call stops here and uses the same finish-or-plain split for the message as the point check
    // above.
    val session = importer.routeSessionForTrack(track.id)
    if (session == null) {
        val message = context.getString(R.string.ride_recording_upload_no_server_route)
        if (completeActiveRouteAfterSync) {
            showFinishUploadChoice({ pendingFinishUploadErrorState.value = it }, { trackMessageState.value = it }, message)
        } else {
            trackMessageState.value = message
        }
        return
    }

    // The flag is set before launching so that the in-progress check at the top rejects new calls,
    // even a second tap before the coroutine runs, while this upload runs.
    rideRecordUploadInProgressState.value = true
    // Everything below runs asynchronously on scope, so syncCurrentRideWithSite returns before the
    // upload starts, and callers cannot rely on any other state having changed yet.
    scope.launch {
        // A finish-upload error left from an earlier attempt is cleared so it is not shown
        // alongside the new upload's messages.
        pendingFinishUploadErrorState.value = null
        trackMessageState.value = context.getString(R.string.ride_recording_uploading)
        rideSyncProgressState.value = context.getString(R.string.ride_sync_track_progress)

        // runCatching turns any exception thrown by uploadRideRecord into a failed Result that is
        // handled below. Because of this, the cleanup after the block runs whether the upload
        // succeeds or fails.
        val uploadResult = runCatching {
            withContext(Dispatchers.IO) {
                uploadRideAndMedia(
                    rideRecordUploadClient = rideRecordUploadClient,
                    session = session,
                    track = track,
                    recordedLocations = points,
                    rideMediaQueue = rideMediaQueue,
                    rideMediaUploadClient = rideMediaUploadClient,
                    context = context,
                    rideSyncProgress = rideSyncProgressState,
                )
            }
        }
        // Cleanup runs on both outcomes: the in-progress flag is cleared so another sync or finish
        // can start, and the progress text is removed.
        rideRecordUploadInProgressState.value = false
        // The pending media count is reloaded from rideMediaQueue for this track, because
        // uploadRideRecord works with that queue and the number of queued items can differ after
        // the upload.
        pendingMediaCountState.intValue = rideMediaQueue.loadForTrack(track.id).size
        rideSyncProgressState.value = null

        // The Result picks the message: on success, result.distanceKm is passed as the format
        // argument of ride_recording_upload_success.
        uploadResult
            .onSuccess { result ->
                val successMessage = context.getString(
                    R.string.ride_recording_upload_success,
                    result.distanceKm,
                )
                // In finish mode the recorded locations are emptied before completeActiveRoute is
                // called, and successMessage is passed in as its message. A plain sync leaves the
                // recorded points and the recording flag as they are.
                if (completeActiveRouteAfterSync) {
                    recordedRideLocationsState.value = emptyList()
                    completeActiveRoute(
                        context = context,
                        mapLibreRouteNavigationEngine = routeNavigationEngine,
                        gpxTrackRepository = trackRepository,
                        setRideRecordingActive = { rideRecordingActiveState.value = it },
                        setRecordedRideLocations = { recordedRideLocationsState.value = it },
                        setRideRecordUploadInProgress = { rideRecordUploadInProgressState.value = it },
                        setPendingFinishText = { pendingFinishUploadErrorState.value = it },
                        simulationJob = simulationJobState.value,
                        setSimulationJob = { simulationJobState.value = it },
                        simulationRunId = simulationRunIdState.intValue,
                        setSimulationRunId = { simulationRunIdState.intValue = it },
                        setSimulatedLocation = { simulatedLocationState.value = it },
                        setTrackMotionSnapshot = { trackMotionSnapshotState.value = it },
                        setRejoinTrackMotionSnapshot = { rejoinTrackMotionSnapshotState.value = it },
                        setActiveRejoinTrack = { activeRejoinTrackState.value = it },
                        setPreviousNavigationLocation = { previousNavigationLocationState.value = it },
                        setNavigationBearingDegrees = { navigationBearingDegreesState.value = it },
                        setLastNavigationMovementAtMillis = { lastNavigationMovementAtMillisState.value = it },
                        rejoinRouteJob = rejoinRouteJobState.value,
                        setRejoinRouteJob = { rejoinRouteJobState.value = it },
                        setSelectedTrack = { selectedTrackState.value = it },
                        setRouteBuildMode = { routeBuildModeActiveState.value = it },
                        setRouteBuildSelectedPoint = { routeBuildTargetState.value = it },
                        setRouteBuildHint = { routeBuildAddressState.value = it.orEmpty() },
                        setStatusMessage = { trackMessageState.value = it },
                        statusOverride = successMessage,
                    )
                } else {
                    // A plain sync reports the count refreshed just above. For example, 3 items
                    // still queued for this track produce ride_sync_success formatted with 3, and
                    // 0 when the queue is empty.
                    trackMessageState.value = context.getString(
                        R.string.ride_sync_success,
                        pendingMediaCountState.intValue,
                    )
                }
            }
            .onFailure { error ->
                val message = context.getString(
                    R.string.ride_recording_upload_failed,
                    error.localizedMessage
                        ?: context.getString(R.string.gpx_unknown_error),
                )
                // The failure text uses the exception's localizedMessage, falling back to
                // gpx_unknown_error when that is null, then follows the same finish-or-plain split
                // as the early checks. Recorded locations are not cleared on failure, so a later
                // call uploads them again.
                if (completeActiveRouteAfterSync) {
                    showFinishUploadChoice({ pendingFinishUploadErrorState.value = it }, { trackMessageState.value = it }, message)
                } else {
                    trackMessageState.value = message
                }
            }
    }
}

/**
 * Entry point for ending the ride: it forwards everything with completeActiveRouteAfterSync set to
 * true. Recording therefore stops immediately, and completeActiveRoute runs only after a
 * successful upload. Any early-check or upload problem instead ends in showFinishUploadChoice.
 */
internal fun finishActiveRoute(
    context: Context,
    importer: ServerRouteImporter,
    scope: CoroutineScope,
    selectedTrackState: MutableState<GpxTrack?>,
    rideRecordUploadInProgressState: MutableState<Boolean>,
    rideRecordingActiveState: MutableState<Boolean>,
    recordedRideLocationsState: MutableState<List<DeviceLocation>>,
    pendingFinishUploadErrorState: MutableState<String?>,
    trackMessageState: MutableState<String?>,
    rideMediaQueue: RideMediaQueue,
    rideSyncProgressState: MutableState<String?>,
    rideRecordUploadClient: RideRecordUploadClient,
    rideMediaUploadClient: RideMediaUploadClient,
    pendingMediaCountState: MutableIntState,
    routeNavigationEngine: MapLibreRouteNavigationEngine,
    trackRepository: GpxTrackRepository,
    simulationJobState: MutableState<Job?>,
    simulationRunIdState: MutableIntState,
    simulatedLocationState: MutableState<DeviceLocation?>,
    trackMotionSnapshotState: MutableState<com.solrilix.tracks.TrackMotionSnapshot?>,
    rejoinTrackMotionSnapshotState: MutableState<com.solrilix.tracks.TrackMotionSnapshot?>,
    activeRejoinTrackState: MutableState<GpxTrack?>,
    previousNavigationLocationState: MutableState<DeviceLocation?>,
    navigationBearingDegreesState: MutableState<Float?>,
    lastNavigationMovementAtMillisState: MutableState<Long?>,
    rejoinRouteJobState: MutableState<Job?>,
    routeBuildModeActiveState: MutableState<Boolean>,
    routeBuildTargetState: MutableState<GpxTrackPoint?>,
    routeBuildAddressState: MutableState<String>,
) = syncCurrentRideWithSite(
    context = context,
    importer = importer,
    scope = scope,
    selectedTrackState = selectedTrackState,
    rideRecordUploadInProgressState = rideRecordUploadInProgressState,
    rideRecordingActiveState = rideRecordingActiveState,
    recordedRideLocationsState = recordedRideLocationsState,
    pendingFinishUploadErrorState = pendingFinishUploadErrorState,
    trackMessageState = trackMessageState,
    rideMediaQueue = rideMediaQueue,
    rideSyncProgressState = rideSyncProgressState,
    rideRecordUploadClient = rideRecordUploadClient,
    rideMediaUploadClient = rideMediaUploadClient,
    pendingMediaCountState = pendingMediaCountState,
    routeNavigationEngine = routeNavigationEngine,
    trackRepository = trackRepository,
    simulationJobState = simulationJobState,
    simulationRunIdState = simulationRunIdState,
    simulatedLocationState = simulatedLocationState,
    trackMotionSnapshotState = trackMotionSnapshotState,
    rejoinTrackMotionSnapshotState = rejoinTrackMotionSnapshotState,
    activeRejoinTrackState = activeRejoinTrackState,
    previousNavigationLocationState = previousNavigationLocationState,
    navigationBearingDegreesState = navigationBearingDegreesState,
    lastNavigationMovementAtMillisState = lastNavigationMovementAtMillisState,
    rejoinRouteJobState = rejoinRouteJobState,
    routeBuildModeActiveState = routeBuildModeActiveState,
    routeBuildTargetState = routeBuildTargetState,
    routeBuildAddressState = routeBuildAddressState,
    completeActiveRouteAfterSync = true,
)

/**
 * Entry point for a sync during the ride: it forwards everything with completeActiveRouteAfterSync
 * set to false. Recording is not stopped, recorded points stay in state on every outcome, and only
 * trackMessageState reports the result. The route and navigation state passed in are never used on
 * this path.
 */
internal fun syncCurrentRideNow(
    context: Context,
    importer: ServerRouteImporter,
    scope: CoroutineScope,
    selectedTrackState: MutableState<GpxTrack?>,
    rideRecordUploadInProgressState: MutableState<Boolean>,
    rideRecordingActiveState: MutableState<Boolean>,
    recordedRideLocationsState: MutableState<List<DeviceLocation>>,
    pendingFinishUploadErrorState: MutableState<String?>,
    trackMessageState: MutableState<String?>,
    rideMediaQueue: RideMediaQueue,
    rideSyncProgressState: MutableState<String?>,
    rideRecordUploadClient: RideRecordUploadClient,
    rideMediaUploadClient: RideMediaUploadClient,
    pendingMediaCountState: MutableIntState,
    routeNavigationEngine: MapLibreRouteNavigationEngine,
    trackRepository: GpxTrackRepository,
    simulationJobState: MutableState<Job?>,
    simulationRunIdState: MutableIntState,
    simulatedLocationState: MutableState<DeviceLocation?>,
    trackMotionSnapshotState: MutableState<com.solrilix.tracks.TrackMotionSnapshot?>,
    rejoinTrackMotionSnapshotState: MutableState<com.solrilix.tracks.TrackMotionSnapshot?>,
    activeRejoinTrackState: MutableState<GpxTrack?>,
    previousNavigationLocationState: MutableState<DeviceLocation?>,
    navigationBearingDegreesState: MutableState<Float?>,
    lastNavigationMovementAtMillisState: MutableState<Long?>,
    rejoinRouteJobState: MutableState<Job?>,
    routeBuildModeActiveState: MutableState<Boolean>,
    routeBuildTargetState: MutableState<GpxTrackPoint?>,
    routeBuildAddressState: MutableState<String>,
) = syncCurrentRideWithSite(
    context = context,
    importer = importer,
    scope = scope,
    selectedTrackState = selectedTrackState,
    rideRecordUploadInProgressState = rideRecordUploadInProgressState,
    rideRecordingActiveState = rideRecordingActiveState,
    recordedRideLocationsState = recordedRideLocationsState,
    pendingFinishUploadErrorState = pendingFinishUploadErrorState,
    trackMessageState = trackMessageState,
    rideMediaQueue = rideMediaQueue,
    rideSyncProgressState = rideSyncProgressState,
    rideRecordUploadClient = rideRecordUploadClient,
    rideMediaUploadClient = rideMediaUploadClient,
    pendingMediaCountState = pendingMediaCountState,
    routeNavigationEngine = routeNavigationEngine,
    trackRepository = trackRepository,
    simulationJobState = simulationJobState,
    simulationRunIdState = simulationRunIdState,
    simulatedLocationState = simulatedLocationState,
    trackMotionSnapshotState = trackMotionSnapshotState,
    rejoinTrackMotionSnapshotState = rejoinTrackMotionSnapshotState,
    activeRejoinTrackState = activeRejoinTrackState,
    previousNavigationLocationState = previousNavigationLocationState,
    navigationBearingDegreesState = navigationBearingDegreesState,
    lastNavigationMovementAtMillisState = lastNavigationMovementAtMillisState,
    rejoinRouteJobState = rejoinRouteJobState,
    routeBuildModeActiveState = routeBuildModeActiveState,
    routeBuildTargetState = routeBuildTargetState,
    routeBuildAddressState = routeBuildAddressState,
    completeActiveRouteAfterSync = false,
)

/**
 * Returns the location carried by an Available status, and null for any other status or when no
 * status has been set yet.
 */
internal fun currentRideLocation(locationStatusState: MutableState<LocationStatus>): DeviceLocation? {
    return when (val status = locationStatusState.value) {
        is LocationStatus.Available -> status.location
        else -> null
    }
}

/*
 * Drives a debug location feed by walking along a GPX track's polyline at a speed re-read every
 * tick, and reporting an interpolated position and heading through the callback. Progress is held
 * as a segment index plus metres into that segment, and is turned into distance along the track
 * through the cumulative distances so it can be compared with the detour start. When the detour
 * fires, playback is handed to simulatePointsMovement for the detour and then the return route,
 * and the main loop resumes from the rejoin position. A null result from any step of that hand-off
 * ends the replay.
 */

// Replays a GPX track as simulated movement, once per second. When the simulated progress reaches the
// start of the debug off-route detour, the detour and the route back to the track are played, and the
// replay then continues from the point where the return route rejoins the track.
internal suspend fun simulateTrackMovement(
    track: GpxTrack,
    routeClient: GraphHopperRouteClient,
    onLocation: (DeviceLocation) -> Unit,
) {
    val points = track.points
    // A track with fewer than two points has no segment to move along, so nothing is emitted.
    if (points.size < MIN_SIMULATED_TRACK_POINTS) return
    val cumulative = points.cumulativeDistances()
    val detour = track.buildDebugOffRouteDetourAfterStart(routeClient)
    var speedMetersPerSecond = debugSimulationSpeedMetersPerSecond()
    // The first fix is sent at once at the start point, facing the second point, before the first
    // one-second wait.
    onLocation(
        points.first().toDeviceLocation(
            speedMetersPerSecond.toFloat(),
            points.first().bearingDegreesTo(points[1]),
        ),
    )
    var detourDone = false
    var distanceIntoSegment = 0.0
    var segmentIndex = 0
    while (segmentIndex < points.lastIndex && coroutineContext.isActive) {
        delay((DEBUG_SIMULATION_DELAY_SECONDS * 1_000L).toLong())
        speedMetersPerSecond = debugSimulationSpeedMetersPerSecond()
        // Distance to advance during this one-second tick.
        var remaining = DEBUG_SIMULATION_DELAY_SECONDS * speedMetersPerSecond
        // Spends the tick's distance across as many segments as needed. For example, at 5 m/s with
        // 3 m left in the current segment, the walk moves to the next segment with 2 m still to
        // spend. Zero-length segments are skipped without using any distance.
        while (remaining > 0.0 && segmentIndex < points.lastIndex) {
            val segmentLength = points[segmentIndex].distanceMetersTo(points[segmentIndex + 1])
            if (segmentLength > 0.0) {
                val remainingInSegment = segmentLength - distanceIntoSegment
                if (remaining < remainingInSegment) {
                    distanceIntoSegment += remaining
                    remaining = 0.0
                    continue
                }
                remaining -= remainingInSegment
            }
            segmentIndex++
            distanceIntoSegment = 0.0
        }
        // Once the walk passes the final segment, the position is clamped to the last point.
        val point = if (segmentIndex >= points.lastIndex) {
            points.last()
        } else {
            val segmentLength = points[segmentIndex].distanceMetersTo(points[segmentIndex + 1])
            val fraction = if (segmentLength > 0.0) distanceIntoSegment / segmentLength else 0.0
            points[segmentIndex].interpolateTo(points[segmentIndex + 1], fraction)
        }
        val bearing = when {
            segmentIndex < points.lastIndex -> point.bearingDegreesTo(points[segmentIndex + 1])
            points.lastIndex > 0 -> points[points.lastIndex - 1].bearingDegreesTo(points.last())
            else -> null
        }
        // This is distance along the track in metres. For example, a cumulative 120 at this
        // segment plus 7 into it gives 127.
        val progress = if (segmentIndex < cumulative.size) {
            cumulative[segmentIndex] + distanceIntoSegment
        } else {
            cumulative.lastOrNull() ?: 0.0
        }
        // The detour runs at most once, on the first tick whose progress reaches its start. The
        // position computed for that tick is never reported.
        if (!detourDone && detour != null && progress >= detour.startDistanceMeters) {
            detourDone = true
            // Each sub-replay returns its end point and final speed, and these are passed into the
            // next stage.
            val detourEnd = simulatePointsMovement(detour.points, speedMetersPerSecond, onLocation) ?: return
            val returnTrack = track.buildDebugReturnTrack(routeClient, detourEnd.point) ?: return
            val returnEnd = simulatePointsMovement(
                returnTrack.track.points,
                detourEnd.speedMetersPerSecond,
                onLocation,
            ) ?: return
            // Moves the main replay to where the return route rejoins the track. The continue
            // skips reporting the point computed before the detour.
            val rejoin = points.positionAtDistance(returnTrack.rejoinProgressMeters) ?: return
            segmentIndex = rejoin.segmentIndex
            distanceIntoSegment = rejoin.distanceIntoSegmentMeters
            speedMetersPerSecond = returnEnd.speedMetersPerSecond
            continue
        }
        onLocation(point.toDeviceLocation(speedMetersPerSecond.toFloat(), bearing))
    }
}

/*
 * Builds debug tracks by calling the routing client on the IO dispatcher and converting each route
 * into a GpxTrack. The return helper routes from a given start to this track's rejoin point and
 * keeps the rejoin progress. The detour helper starts 100 m along the track and tries each
 * candidate bearing in order. It keeps the first 600 m route that strays at least 130 m from the
 * track. A routing or conversion failure becomes null instead of propagating.
 */

// Debug helpers that build a return track and an off-route detour from the loaded GPX track.

private suspend fun GpxTrack.buildDebugReturnTrack(
    routeClient: GraphHopperRouteClient,
    start: GpxTrackPoint
): DebugReturnTrack? {
    // If there is no rejoin point for the start, no routing request is made.
    val joinPoint = rejoinPointForLocation(start.latitude, start.longitude) ?: return null
    // One timestamp feeds both the track id and its import time, so the two always match.
    val importedAtMillis = System.currentTimeMillis()
    // Any exception from routing or conversion becomes null through getOrNull; a cancellation
    // (the simulation paused) is passed on.
    val returnTrack = runCatching {
        withContext(Dispatchers.IO) {
            val route = routeClient.routeForPoints(
                start = start.copy(elevationMeters = 0.0),
                finish = joinPoint.point,
                profile = "gravel"
            )
            route.toGpxTrack(
                id = "debug-return-$importedAtMillis",
                name = "Debug return",
                importedAtMillis = importedAtMillis
            )
        }
    }.onFailure { if (it is CancellationException) throw it }
        .getOrNull() ?: return null
    return DebugReturnTrack(
        track = returnTrack,
        rejoinProgressMeters = joinPoint.progressMeters
    )
}

private suspend fun GpxTrack.buildDebugOffRouteDetourAfterStart(
    routeClient: GraphHopperRouteClient
): DebugOffRouteDetour? {
    val startPosition = points.positionAtDistance(distanceMeters = 100.0) ?: return null
    // firstNotNullOfOrNull stops at the first bearing that yields a detour, so later bearings are
    // only routed after earlier ones fail.
    return startPosition.detourBearings().firstNotNullOfOrNull { bearingDegrees ->
        buildDebugOffRouteDetourForBearing(
            routeClient = routeClient,
            start = startPosition.point,
            bearingDegrees = bearingDegrees
        )
    }
}

private suspend fun GpxTrack.buildDebugOffRouteDetourForBearing(
    routeClient: GraphHopperRouteClient,
    start: GpxTrackPoint,
    bearingDegrees: Float
): DebugOffRouteDetour? {
    val endPoint = start.movedBy(
        distanceMeters = 600.0,
        bearingDegrees = bearingDegrees
    )
    val importedAtMillis = System.currentTimeMillis()
    val offTrackTrack = runCatching {
        withContext(Dispatchers.IO) {
            val route = routeClient.routeForPoints(
                start = start,
                finish = endPoint,
                profile = "gravel"
            )
            route.toGpxTrack(
                id = "debug-off-route-$importedAtMillis",
                name = "Debug off-route",
                importedAtMillis = importedAtMillis
            )
        }
    }.onFailure { if (it is CancellationException) throw it }
        .getOrNull() ?: return null
    // At least two points are needed because the first route point is dropped and replaced by
    // start.
    if (offTrackTrack.points.size < 2) return null
    // Farthest distance of the detour from this track; too close detours are rejected.
    val maxDistanceFromTrack = offTrackTrack.points.maxOf { point ->
        rejoinPointForLocation(point.latitude, point.longitude)?.distanceFromTrackMeters ?: 0.0
    }
    // Points with no rejoin point count as 0 m. If the farthest point is 90 m away, the detour is
    // rejected and the next bearing is tried.
    if (maxDistanceFromTrack < 130.0) return null
    // The 100 m start distance matches the position chosen by the caller. Prepending start makes
    // the detour begin exactly on the track.
    return DebugOffRouteDetour(
        startDistanceMeters = 100.0,
        points = listOf(start) + offTrackTrack.points.drop(1)
    )
}

/*
 * Simulates a ride along a GPX track for debugging and provides the geometry helpers it and nearby
 * track code rely on. simulatePointsMovement advances once per tick by distance at a fixed speed
 * and emits DeviceLocation updates through its callback. Point-to-point distance and bearing are
 * computed by converting GpxTrackPoint values to DeviceLocation and delegating to the location
 * package. positionAtDistance locates a point by distance along the track, and movedBy projects a
 * point off it along a given bearing.
 */

// Steps along the track once per delay interval at the debug simulation speed and
// reports each interpolated position; ends at the last point of the track.
private suspend fun simulatePointsMovement(
    points: List<GpxTrackPoint>,
    initialSpeedMetersPerSecond: Double,
    onLocation: (DeviceLocation) -> Unit
): DebugSimulationPosition? {
    // A single point has no segment to move along, so there is no simulation and no final
    // position.
    if (points.size < MIN_SIMULATED_TRACK_POINTS) return null

    // The cursor is a segment index plus the metres already covered on that segment, and it
    // persists across ticks.
    var segmentIndex = 0
    var segmentTraveledMeters = 0.0
    var lastSpeedMetersPerSecond = initialSpeedMetersPerSecond

    // The loop ends when the cursor reaches the last point or the coroutine is cancelled.
    while (segmentIndex < points.lastIndex && coroutineContext.isActive) {
        delay((DEBUG_SIMULATION_DELAY_SECONDS * 1_000L).toLong())
        val speedMetersPerSecond = debugSimulationSpeedMetersPerSecond()
        // Example: 27.78 m/s over a 1 s tick gives 27.78 m. With segments of 10 m and 50 m, the
        // first is used up with 17.78 m left, and the cursor stops 17.78 m into the second, a
        // fraction of 0.356.
        var remainingDistanceMeters = speedMetersPerSecond * DEBUG_SIMULATION_DELAY_SECONDS
        while (remainingDistanceMeters > 0.0 && segmentIndex < points.lastIndex) {
            val current = points[segmentIndex]
            val next = points[segmentIndex + 1]
            val segmentDistanceMeters = current.distanceMetersTo(next)
            // Zero-length segments, such as duplicate points, are skipped so that no division by
            // zero occurs later.
            if (segmentDistanceMeters <= 0.0) {
                segmentIndex += 1
                segmentTraveledMeters = 0.0
                continue
            }

            val availableDistanceMeters = segmentDistanceMeters - segmentTraveledMeters
            // If the step ends inside this segment, only the offset grows. Otherwise the leftover
            // carries into the next segment.
            if (remainingDistanceMeters < availableDistanceMeters) {
                segmentTraveledMeters += remainingDistanceMeters
                remainingDistanceMeters = 0.0
            } else {
                remainingDistanceMeters -= availableDistanceMeters
                segmentIndex += 1
                segmentTraveledMeters = 0.0
            }
        }

        // Past the end the reported position snaps to the final point.
        val position = if (segmentIndex >= points.lastIndex) {
            points.last()
        } else {
            val current = points[segmentIndex]
            val next = points[segmentIndex + 1]
            val segmentDistanceMeters = current.distanceMetersTo(next)
            val fraction = if (segmentDistanceMeters > 0.0) {
                segmentTraveledMeters / segmentDistanceMeters
            } else {
                0.0
            }
            current.interpolateTo(next, fraction)
        }
        // At the end of the track the bearing is taken from the last segment. Because the track
        // has at least two points here, null is never reached.
        val bearingDegrees = when {
            segmentIndex < points.lastIndex -> position.bearingDegreesTo(points[segmentIndex + 1])
            points.lastIndex > 0 -> points[points.lastIndex - 1].bearingDegreesTo(points.last())
            else -> null
        }
        lastSpeedMetersPerSecond = speedMetersPerSecond
        onLocation(
            position.toDeviceLocation(
                speedMetersPerSecond = speedMetersPerSecond.toFloat(),
                bearingDegrees = bearingDegrees
            )
        )
    }
    // If no tick ran, for example after an early cancellation, the initial speed is returned
    // unchanged.
    return DebugSimulationPosition(points.last(), lastSpeedMetersPerSecond)
}

/**
 * Each entry is the running path length up to that index, and the first entry is always 0.
 */
private fun List<GpxTrackPoint>.cumulativeDistances(): DoubleArray {
    val distances = DoubleArray(size)
    for (index in 1 until size) {
        distances[index] = distances[index - 1] + this[index - 1].distanceMetersTo(this[index])
    }
    return distances
}

/**
 * Distances at or below zero clamp to the start of the first non-empty segment. Distances beyond
 * the track length fall through to the final point.
 */
private fun List<GpxTrackPoint>.positionAtDistance(distanceMeters: Double): DebugTrackPosition? {
    if (size < 2) return null
    var traveledMeters = 0.0
    for (index in 0 until lastIndex) {
        val current = this[index]
        val next = this[index + 1]
        val segmentDistanceMeters = current.distanceMetersTo(next)
        // Empty segments add no length and cannot hold a position, so they are skipped.
        if (segmentDistanceMeters <= 0.0) continue
        val nextTraveledMeters = traveledMeters + segmentDistanceMeters
        if (nextTraveledMeters >= distanceMeters) {
            val localDistanceMeters = distanceMeters - traveledMeters
            return DebugTrackPosition(
                point = current.interpolateTo(
                    other = next,
                    fraction = localDistanceMeters / segmentDistanceMeters
                ),
                bearingDegrees = current.bearingDegreesTo(next),
                segmentIndex = index,
                distanceIntoSegmentMeters = localDistanceMeters.coerceAtLeast(0.0)
            )
        }
        traveledMeters = nextTraveledMeters
    }
    // Past the end, segmentIndex is lastIndex and the bearing follows the final segment.
    return DebugTrackPosition(
        point = last(),
        bearingDegrees = this[lastIndex - 1].bearingDegreesTo(last()),
        segmentIndex = lastIndex,
        distanceIntoSegmentMeters = 0.0
    )
}

/**
 * Candidates are listed in preference order: perpendicular first, then diagonal, then straight on.
 * distinctBy keeps the first angle within each 10-degree bucket. For example, 91 and 99 both fall
 * in bucket 9, so only 91 is kept.
 */
private fun DebugTrackPosition.detourBearings(): List<Float> {
    return listOf(
        bearingDegrees + 90f,
        bearingDegrees - 90f,
        bearingDegrees + 45f,
        bearingDegrees - 45f,
        bearingDegrees + 135f,
        bearingDegrees - 135f,
        bearingDegrees
    )
        .map { it.normalizedBearingDegrees() }
        .distinctBy { (it / 10f).toInt() }
}

private fun GpxTrackPoint.interpolateTo(
    other: GpxTrackPoint,
    fraction: Double
): GpxTrackPoint {
    // Clamping keeps the result on the segment. Interpolation is linear in degrees, so 0.25 of the
    // way from latitude 10 to 12 gives 10.5. Only latitude and longitude are passed to the new
    // point.
    val clampedFraction = fraction.coerceIn(0.0, 1.0)
    return GpxTrackPoint(
        latitude = latitude + (other.latitude - latitude) * clampedFraction,
        longitude = longitude + (other.longitude - longitude) * clampedFraction
    )
}

private fun GpxTrackPoint.toDeviceLocation(
    speedMetersPerSecond: Float,
    bearingDegrees: Float?
): DeviceLocation {
    // Accuracy is fixed at 5 m, and the timestamp is the wall-clock time of the call.
    return DeviceLocation(
        latitude = latitude,
        longitude = longitude,
        accuracyMeters = 5f,
        timestampMillis = System.currentTimeMillis(),
        speedMetersPerSecond = speedMetersPerSecond,
        bearingDegrees = bearingDegrees
    )
}

/**
 * Applies the spherical destination-point formula with a mean Earth radius. Elevation is carried
 * over unchanged.
 */
private fun GpxTrackPoint.movedBy(distanceMeters: Double, bearingDegrees: Float): GpxTrackPoint {
    val earthRadiusMeters = 6_371_000.0
    val angularDistance = distanceMeters / earthRadiusMeters
    val bearingRadians = Math.toRadians(bearingDegrees.toDouble())
    val latitudeRadians = Math.toRadians(latitude)
    val longitudeRadians = Math.toRadians(longitude)

    val nextLatitudeRadians = asin(
        sin(latitudeRadians) * cos(angularDistance) +
            cos(latitudeRadians) * sin(angularDistance) * cos(bearingRadians)
    )
    val nextLongitudeRadians = longitudeRadians + atan2(
        sin(bearingRadians) * sin(angularDistance) * cos(latitudeRadians),
        cos(angularDistance) - sin(latitudeRadians) * sin(nextLatitudeRadians)
    )

    return GpxTrackPoint(
        latitude = Math.toDegrees(nextLatitudeRadians),
        longitude = Math.toDegrees(nextLongitudeRadians),
        elevationMeters = elevationMeters
    )
}

/**
 * Speed and bearing are irrelevant for distance, so zeros and null fill them.
 */
private fun GpxTrackPoint.distanceMetersTo(other: GpxTrackPoint): Double {
    return toDeviceLocation(0f, null).deviceDistanceMetersTo(other.toDeviceLocation(0f, null))
}

private fun GpxTrackPoint.bearingDegreesTo(other: GpxTrackPoint): Float {
    return toDeviceLocation(0f, null).deviceBearingDegreesTo(other.toDeviceLocation(0f, null))
}

/**
 * Used both as the delay between ticks and to turn speed into distance per tick.
 */
private const val DEBUG_SIMULATION_DELAY_SECONDS = 1.0

// 100 km/h
private fun debugSimulationSpeedMetersPerSecond(): Double {
    return 27.77777777777778
}

private fun Float.normalizedBearingDegrees(): Float {
    // The second modulo maps negative results into range. For example, -90 gives 270, and 450
    // gives 90.
    return ((this % 360f) + 360f) % 360f
}
