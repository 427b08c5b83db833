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
import com.solrilix.navigation.MapLibreRouteNavigationEngine
import com.solrilix.tracks.GpxTrack
import com.solrilix.tracks.GpxTrackPoint
import com.solrilix.tracks.GpxTrackRepository
import com.solrilix.tracks.RideMediaQueue
import com.solrilix.tracks.RideMediaUploadClient
import com.solrilix.tracks.RideRecordUploadClient
import com.solrilix.tracks.ServerRouteImporter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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
    navigationBearingDegreesState: MutableState<Float>,
    lastNavigationMovementAtMillisState: MutableState<Long?>,
    rejoinRouteJobState: MutableState<Job?>,
    routeBuildModeActiveState: MutableState<Boolean>,
    routeBuildTargetState: MutableState<GpxTrackPoint?>,
    routeBuildAddressState: MutableState<String?>,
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
    if (points.size < 2) {
        val message = context.getString(R.string.ride_recording_not_enough_points)
        if (completeActiveRouteAfterSync) {
            showFinishUploadChoice(pendingFinishUploadErrorState, trackMessageState, message)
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
            showFinishUploadChoice(pendingFinishUploadErrorState, trackMessageState, message)
        } else {
            trackMessageState.value = message
        }
        return
    }

    // Everything below runs asynchronously on scope, so syncCurrentRideWithSite returns before the
    // upload starts, and callers cannot rely on any state having changed yet.
    scope.launch {
        // The flag is set before any network work so that the in-progress check at the top rejects
        // new calls while this upload runs.
        rideRecordUploadInProgressState.value = true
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
                uploadRideRecord(
                    client = rideRecordUploadClient,
                    session = session,
                    track = track,
                    recordedPoints = points,
                    rideMediaQueue = rideMediaQueue,
                    mediaUploadClient = rideMediaUploadClient,
                    context = context,
                    onProgress = { progress -> rideSyncProgressState.value = progress },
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
                        routeNavigationEngine = routeNavigationEngine,
                        trackRepository = trackRepository,
                        rideRecordingActiveState = rideRecordingActiveState,
                        recordedRideLocationsState = recordedRideLocationsState,
                        rideRecordUploadInProgressState = rideRecordUploadInProgressState,
                        pendingFinishUploadErrorState = pendingFinishUploadErrorState,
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
                        selectedTrackState = selectedTrackState,
                        routeBuildModeActiveState = routeBuildModeActiveState,
                        routeBuildTargetState = routeBuildTargetState,
                        routeBuildAddressState = routeBuildAddressState,
                        trackMessageState = trackMessageState,
                        message = successMessage,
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
                    showFinishUploadChoice(pendingFinishUploadErrorState, trackMessageState, message)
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
    navigationBearingDegreesState: MutableState<Float>,
    lastNavigationMovementAtMillisState: MutableState<Long?>,
    rejoinRouteJobState: MutableState<Job?>,
    routeBuildModeActiveState: MutableState<Boolean>,
    routeBuildTargetState: MutableState<GpxTrackPoint?>,
    routeBuildAddressState: MutableState<String?>,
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
    navigationBearingDegreesState: MutableState<Float>,
    lastNavigationMovementAtMillisState: MutableState<Long?>,
    rejoinRouteJobState: MutableState<Job?>,
    routeBuildModeActiveState: MutableState<Boolean>,
    routeBuildTargetState: MutableState<GpxTrackPoint?>,
    routeBuildAddressState: MutableState<String?>,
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
private fun currentRideLocation(locationStatusState: MutableState<LocationStatus?>): DeviceLocation? {
    return when (val status = locationStatusState.value) {
        is LocationStatus.Available -> status.location
        else -> null
    }
}
