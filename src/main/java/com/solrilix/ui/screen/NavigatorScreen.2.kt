/*
 * These top-level private handlers take a navigator screen's current values and state setters, and
 * turn permission results, camera results, file picks and route actions into state updates plus a
 * status message. They hold no state of their own. Every value passed in is a snapshot from the
 * moment of the call, and every change goes back through a setter lambda. A photo or video moves
 * from the pending capture through enqueueCapturedMedia into the RideMediaQueue, and the queued
 * count for the active track is read back from the queue. GPX and server-route imports run in a
 * scope the caller supplies, and completeActiveRoute resets tracking, routing and route-building
 * state in one pass.
 */
package com.solrilix.ui.screen

import android.Manifest
import android.app.Activity
import android.content.Context
import android.net.Uri
import androidx.activity.result.ActivityResult
import com.solrilix.R
import com.solrilix.location.DeviceLocation
import com.solrilix.location.DeviceLocationController
import com.solrilix.location.LocationStatus
import com.solrilix.navigation.MapLibreRouteNavigationEngine
import com.solrilix.tracks.GpxTrack
import com.solrilix.tracks.GpxTrackRepository
import com.solrilix.tracks.QueuedRideMedia
import com.solrilix.tracks.RideMediaQueue
import com.solrilix.tracks.ServerRouteImporter
import com.solrilix.tracks.TrackMotionSnapshot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun onLocationStatusChanged(
    setLocationStatus: (LocationStatus?) -> Unit,
    status: LocationStatus,
) {
    setLocationStatus(status)
}

/**
 * Location updates start when either fine or coarse location is granted. The controller is told
 * whether fine was granted, so fine=false with coarse=true starts it with false. A key missing
 * from the map counts as denied because of the == true comparison.
 */
private fun onLocationPermissionResult(
    controller: DeviceLocationController,
    setLocationStatus: (LocationStatus?) -> Unit,
    grants: Map<String, Boolean>,
) {
    val fineGranted = grants[Manifest.permission.ACCESS_FINE_LOCATION] == true
    val coarseGranted = grants[Manifest.permission.ACCESS_COARSE_LOCATION] == true
    if (fineGranted || coarseGranted) {
        controller.start(fineGranted)
    } else {
        setLocationStatus(LocationStatus.PermissionDenied)
    }
}

/**
 * Only a grant changes state. A denial leaves the camera-granted flag as it was and shows a
 * message instead.
 */
private fun onCameraPermissionResult(
    context: Context,
    setCameraGranted: (Boolean) -> Unit,
    setStatusMessage: (String?) -> Unit,
    granted: Boolean,
) {
    if (granted) {
        setCameraGranted(true)
    } else {
        setStatusMessage(context.getString(R.string.qr_scan_camera_denied))
    }
}

/**
 * The capture text saved before the permission request is replayed as the capture request once
 * permission is granted.
 */
private fun onRideMediaPermissionResult(
    context: Context,
    setCaptureRequest: (String?) -> Unit,
    pendingCaptureText: String?,
    setPendingCaptureText: (String?) -> Unit,
    setStatusMessage: (String?) -> Unit,
    granted: Boolean,
) {
    if (granted) {
        setCaptureRequest(pendingCaptureText)
    } else {
        setStatusMessage(context.getString(R.string.ride_media_camera_denied))
    }
    // The pending text is cleared after both outcomes, so a later grant cannot replay an old
    // request.
    setPendingCaptureText(null)
}

/**
 * Photo and video results both end here. The pending capture is used at most once. If it was not
 * saved, its file is deleted. Otherwise it is queued, and the number of queued items for the
 * active track is reported.
 */
private fun enqueueCapturedMedia(
    context: Context,
    rideMediaQueue: RideMediaQueue,
    pendingRideMediaCapture: PendingRideMediaCapture?,
    setPendingRideMediaCapture: (PendingRideMediaCapture?) -> Unit,
    setStatusMessage: (String?) -> Unit,
    activeTrack: GpxTrack?,
    setPendingRideMediaCount: (Int) -> Unit,
    saved: Boolean,
) {
    // With no pending capture, for example a second result for the same capture, this returns
    // without touching any state.
    val capture = pendingRideMediaCapture ?: return
    // The pending capture is cleared before the branch, so both the cancel path and the save path
    // leave nothing pending.
    setPendingRideMediaCapture(null)
    if (!saved) {
        // A cancelled capture leaves behind a file nothing will refer to, so it is removed here.
        capture.file.delete()
        setStatusMessage(context.getString(R.string.ride_media_capture_cancelled))
        return
    }

    rideMediaQueue.enqueue(
        QueuedRideMedia(
            trackId = capture.trackId,
            filePath = capture.file.absolutePath,
            mediaType = capture.mediaType,
            latitude = capture.latitude,
            longitude = capture.longitude,
            recordedAtMillis = capture.recordedAtMillis,
            mimeType = capture.mimeType,
            fileName = capture.file.name,
        ),
    )
    // The count is reloaded from the queue rather than incremented, so it covers every queued item
    // for the track. With no active track it is 0, even though the item was queued under
    // capture.trackId.
    val count =
        activeTrack?.let { currentTrack ->
            rideMediaQueue.loadForTrack(currentTrack.id).size
        } ?: 0
    setPendingRideMediaCount(count)
    setStatusMessage(
        context.getString(
            R.string.ride_media_queued,
            count,
        ),
    )
}

/**
 * Only RESULT_OK counts as saved. Any other result code makes enqueueCapturedMedia delete the
 * captured file.
 */
private fun onVideoCaptured(
    context: Context,
    rideMediaQueue: RideMediaQueue,
    pendingRideMediaCapture: PendingRideMediaCapture?,
    setPendingRideMediaCapture: (PendingRideMediaCapture?) -> Unit,
    setStatusMessage: (String?) -> Unit,
    activeTrack: GpxTrack?,
    setPendingRideMediaCount: (Int) -> Unit,
    result: ActivityResult,
) {
    enqueueCapturedMedia(
        context = context,
        rideMediaQueue = rideMediaQueue,
        pendingRideMediaCapture = pendingRideMediaCapture,
        setPendingRideMediaCapture = setPendingRideMediaCapture,
        setStatusMessage = setStatusMessage,
        activeTrack = activeTrack,
        setPendingRideMediaCount = setPendingRideMediaCount,
        saved = result.resultCode == Activity.RESULT_OK,
    )
}

/**
 * This follows the same rule as video: only RESULT_OK is saved, and any other code deletes the
 * file and reports a cancellation.
 */
private fun onPhotoCaptured(
    context: Context,
    rideMediaQueue: RideMediaQueue,
    pendingRideMediaCapture: PendingRideMediaCapture?,
    setPendingRideMediaCapture: (PendingRideMediaCapture?) -> Unit,
    setStatusMessage: (String?) -> Unit,
    activeTrack: GpxTrack?,
    setPendingRideMediaCount: (Int) -> Unit,
    result: ActivityResult,
) {
    enqueueCapturedMedia(
        context = context,
        rideMediaQueue = rideMediaQueue,
        pendingRideMediaCapture = pendingRideMediaCapture,
        setPendingRideMediaCapture = setPendingRideMediaCapture,
        setStatusMessage = setStatusMessage,
        activeTrack = activeTrack,
        setPendingRideMediaCount = setPendingRideMediaCount,
        saved = result.resultCode == Activity.RESULT_OK,
    )
}

/**
 * A null uri, such as a dismissed picker, returns without launching anything. Otherwise the import
 * runs in the given scope.
 */
private fun onGpxPicked(
    scope: kotlinx.coroutines.CoroutineScope,
    context: Context,
    setStatusMessage: (String?) -> Unit,
    gpxTrackRepository: GpxTrackRepository,
    setSelectedTrack: (GpxTrack?) -> Unit,
    uri: Uri?,
) {
    val selectedUri = uri ?: return
    scope.launch {
        importGpxFile(
            context = context,
            setStatusMessage = setStatusMessage,
            gpxTrackRepository = gpxTrackRepository,
            uri = selectedUri,
            setSelectedTrack = setSelectedTrack,
        )
    }
}

/**
 * The bundle is imported on Dispatchers.IO. Saving, selecting and messaging then run back in the
 * scope's context. runCatching turns any thrown error into a failure message, and falls back to a
 * generic text when the error has no localized message.
 */
private fun importServerRouteBundle(
    scope: kotlinx.coroutines.CoroutineScope,
    context: Context,
    setStatusMessage: (String?) -> Unit,
    serverRouteImporter: ServerRouteImporter,
    gpxTrackRepository: GpxTrackRepository,
    setSelectedTrack: (GpxTrack?) -> Unit,
    bundleUrl: String,
) {
    scope.launch {
        // This message is shown before the IO work starts, so progress is visible while the import
        // runs.
        setStatusMessage(context.getString(R.string.server_route_importing))
        runCatching {
            withContext(Dispatchers.IO) {
                importServerRouteBundleResult(
                    serverRouteImporter = serverRouteImporter,
                    encodedBundle = bundleUrl,
                )
            }
        }.onSuccess { track ->
            gpxTrackRepository.saveActiveTrack(track)
            setSelectedTrack(track)
            setStatusMessage(
                context.getString(
                    R.string.server_route_import_success,
                    track.name,
                    track.points.size,
                ),
            )
        }.onFailure { error ->
            setStatusMessage(
                context.getString(
                    R.string.server_route_import_failed,
                    error.localizedMessage ?: context.getString(R.string.gpx_unknown_error),
                ),
            )
        }
    }
}

/**
 * Every piece of ride state is reset to idle in one call. statusOverride defaults to the finished
 * text, but a caller can pass a different final message.
 */
private fun completeActiveRoute(
    context: Context,
    mapLibreRouteNavigationEngine: MapLibreRouteNavigationEngine,
    gpxTrackRepository: GpxTrackRepository,
    setBusy: (Boolean) -> Unit,
    setActivePoints: (List<DeviceLocation>) -> Unit,
    setShowRouteCompleteDialog: (Boolean) -> Unit,
    setPendingFinishText: (String?) -> Unit,
    trackingJob: kotlinx.coroutines.Job?,
    setTrackingJob: (kotlinx.coroutines.Job?) -> Unit,
    recountTrackersCount: Int,
    setRecountTrackersCount: (Int) -> Unit,
    setLastTrackedLocation: (DeviceLocation?) -> Unit,
    setLiveMotionSnapshot: (TrackMotionSnapshot?) -> Unit,
    setLiveMotionSnapshotForPreviousTracker: (TrackMotionSnapshot?) -> Unit,
    setActiveTrack: (GpxTrack?) -> Unit,
    setDeviceLocation: (DeviceLocation?) -> Unit,
    setSpeedMetersPerSecond: (Float?) -> Unit,
    setElapsedRideMillis: (Long?) -> Unit,
    routeJob: kotlinx.coroutines.Job?,
    setRouteJob: (kotlinx.coroutines.Job?) -> Unit,
    setSelectedTrack: (GpxTrack?) -> Unit,
    setRouteBuildMode: (Boolean) -> Unit,
    setRouteBuildSelectedPoint: (com.solrilix.tracks.GpxTrackPoint?) -> Unit,
    setRouteBuildHint: (String?) -> Unit,
    setStatusMessage: (String?) -> Unit,
    statusOverride: String = context.getString(R.string.route_finished),
) {
    setBusy(false)
    setActivePoints(emptyList())
    setShowRouteCompleteDialog(false)
    setPendingFinishText(null)
    // The tracking job is cancelled before its reference is dropped, so it cannot keep updating
    // location state after the reset.
    trackingJob?.cancel()
    // The counter is incremented from the value passed in, so 3 becomes 4. Two calls made with the
    // same snapshot both set the same count.
    setRecountTrackersCount(recountTrackersCount + 1)
    setTrackingJob(null)
    setLastTrackedLocation(null)
    setLiveMotionSnapshot(null)
    setLiveMotionSnapshotForPreviousTracker(null)
    setActiveTrack(null)
    setDeviceLocation(null)
    setSpeedMetersPerSecond(null)
    setElapsedRideMillis(null)
    // The route job is cancelled and the engine stopped, so no route updates arrive after the
    // track has been cleared.
    routeJob?.cancel()
    setRouteJob(null)
    mapLibreRouteNavigationEngine.stop()
    // The stored active track is removed from the repository as well as from the in-memory
    // selection below.
    gpxTrackRepository.clearActiveTrack()
    setSelectedTrack(null)
    setRouteBuildMode(false)
    setRouteBuildSelectedPoint(null)
    // The hint is reset to an empty string rather than null, the same as the other route-build
    // resets.
    setRouteBuildHint("")
    setStatusMessage(statusOverride)
}

/**
 * The same text is kept as the pending finish text and also shown as the status message.
 */
private fun showFinishUploadChoice(
    setPendingFinishText: (String?) -> Unit,
    setStatusMessage: (String?) -> Unit,
    text: String,
) {
    setPendingFinishText(text)
    setStatusMessage(text)
}

/**
 * Route build mode starts with no point chosen and a prompt asking the user to pick one.
 */
private fun startRouteBuildMode(
    context: Context,
    setRouteBuildModeActive: (Boolean) -> Unit,
    setRouteBuildSelectedPoint: (com.solrilix.tracks.GpxTrackPoint?) -> Unit,
    setRouteBuildHint: (String?) -> Unit,
    setStatusMessage: (String?) -> Unit,
) {
    setRouteBuildModeActive(true)
    setRouteBuildSelectedPoint(null)
    setRouteBuildHint("")
    setStatusMessage(context.getString(R.string.route_build_select_point_hint))
}

/**
 * Route build mode ends and the status message is cleared to null rather than replaced with new
 * text.
 */
private fun cancelRouteBuildMode(
    setRouteBuildModeActive: (Boolean) -> Unit,
    setRouteBuildSelectedPoint: (com.solrilix.tracks.GpxTrackPoint?) -> Unit,
    setRouteBuildHint: (String?) -> Unit,
    setStatusMessage: (String?) -> Unit,
) {
    setRouteBuildModeActive(false)
    setRouteBuildSelectedPoint(null)
    setRouteBuildHint("")
    setStatusMessage(null)
}

/**
 * The tapped point becomes the build target while build mode stays active.
 */
private fun selectRouteBuildTarget(
    context: Context,
    setRouteBuildSelectedPoint: (com.solrilix.tracks.GpxTrackPoint?) -> Unit,
    setStatusMessage: (String?) -> Unit,
    point: com.solrilix.tracks.GpxTrackPoint,
) {
    setRouteBuildSelectedPoint(point)
    setStatusMessage(context.getString(R.string.route_build_point_selected))
}
