/*
 * Hosts the ride navigation screen, holding only short-lived UI state and passing every lasting
 * change to the caller's callbacks. Ride photos and videos start in requestMediaCapture. It checks
 * the camera permission, then either calls startMediaCapture directly or saves the requested kind
 * and asks for the permission first. startMediaCapture needs a current track and a ride location.
 * It creates the output file, records a PendingRideMediaCapture and launches the camera intent,
 * and it clears that record and deletes the file if the launch throws. Location updates follow the
 * lifecycle, starting on ON_START and stopping on ON_STOP and on disposal, and the navigation
 * engine is released when the screen leaves composition.
 */
package com.solrilix.ui.screen

import android.Manifest
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.solrilix.R
import com.solrilix.location.DeviceLocationController
import com.solrilix.location.LocationStatus
import com.solrilix.navigation.MapLibreRouteNavigationEngine
import com.solrilix.tracks.GpxTrack
import com.solrilix.tracks.RideMediaCaptureStore
import com.solrilix.util.hasFineLocationPermission
import com.solrilix.util.hasLocationPermission

/**
 * All ride, import and navigation changes are reported upward through the callbacks, so the state
 * declared here is lost whenever the composable leaves composition, except for the
 * rememberSaveable values.
 */
@Composable
fun NavigatorScreen(
    uiState: RideUiState,
    languageTag: String,
    systemDarkTheme: Boolean,
    followRouteDeviationWarnings: Boolean,
    manualMapTheme: MapTheme?,
    engine: MapLibreRouteNavigationEngine,
    importJobs: ImportedTrackJobStore,
    onDismissImportNotice: () -> Unit,
    onApplyTrackImportResult: (TrackImportResult, GpxTrack?) -> Unit,
    onStartImportJob: (TrackImportJob) -> Unit,
    onCompleteImportJob: (TrackImportResult) -> Unit,
    onDeleteImportJob: (String) -> Unit,
    onImportCollisionPolicyChange: (TrackImportCollisionPolicy) -> Unit,
    onOpenNotificationSettings: () -> Unit,
    onUserNavigationStarted: () -> Unit,
    onUserMapInteraction: () -> Unit,
    onDestinationSelected: (LatLng) -> Unit,
    onClearDestination: () -> Unit,
    onAddVia: () -> Unit,
    onResumePlanning: () -> Unit,
    onStartNavigation: () -> Unit,
    onPauseRide: () -> Unit,
    onResumeRide: () -> Unit,
    onFinishRide: () -> Unit,
    onClearRide: () -> Unit,
    onRestoreRide: () -> Unit,
    onSaveRideGpx: (Uri?) -> Unit,
    onSetRideAutosave: (Boolean) -> Unit,
    pendingGpxAction: PendingGpxAction?,
    onExportGpxForPendingAction: (Uri?) -> Unit,
    onCancelPendingGpxAction: () -> Unit,
    onRetryRouting: () -> Unit,
    onExportDispatchError: () -> Unit,
    onGuidedInputRequired: () -> Unit,
    onOpenOfflineMaps: () -> Unit,
    onInterfaceSettings: () -> Unit,
    onOpenImportProgress: () -> Unit,
    onMapStyleMenu: () -> Unit,
    onResetView: () -> Unit,
    onOpenPlaceSearch: () -> Unit,
    onRevealMapPlaceResult: (Long) -> Unit,
    onNotificationPermissionResult: (Boolean) -> Unit,
    onImportGpxTrack: (androidx.activity.result.ActivityResult) -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    var setupMessage by remember { mutableStateOf<String?>(null) }
    var currentTrack by remember { mutableStateOf<GpxTrack?>(null) }
    var pendingMediaCapture by remember { mutableStateOf<PendingRideMediaCapture?>(null) }
    // The kind is kept across activity recreation because the permission dialog can interrupt the
    // flow before capture starts.
    var pendingCameraCaptureKind by rememberSaveable { mutableStateOf("photo") }
    // The store is built once per context and uses the application context, so it does not hold on
    // to the activity.
    val mediaCaptureStore = remember(context) { RideMediaCaptureStore(context.applicationContext) }
    var locationStatus by remember { mutableStateOf<LocationStatus>(LocationStatus.Searching) }
    // The controller is a key of the lifecycle effect below, so a new instance makes the observer
    // register again.
    val locationController = remember(context) { DeviceLocationController(context, mainHandler) }
    // Zero means no reveal is active; any timestamp in the past also counts as expired.
    var mapRevealUntil by rememberSaveable { mutableStateOf(0L) }
    var mapRevealToken by rememberSaveable { mutableStateOf(0L) }

    // Exits silently when no track is loaded, because captured media is attached to the track by
    // its id.
    fun startMediaCapture(kind: String) {
        val track = currentTrack ?: return
        val location = currentRideLocation()
        // Without a fix the capture cannot be geotagged, so the user is told why nothing happened.
        if (location == null) {
            setupMessage = context.getString(R.string.ride_media_location_required)
            return
        }
        // The position and time come from the moment of the request, not from when the camera app
        // returns.
        val latitude = location.latitude
        val longitude = location.longitude
        val timestampMillis = location.timestampMillis
        // The file exists before the camera runs and is the only copy the pending record points
        // to, so every failure path below deletes it.
        val file = mediaCaptureStore.createCaptureFile(kind)
        pendingMediaCapture = PendingRideMediaCapture(
            track.id,
            file,
            mediaCaptureStore.fileUri(file),
            kind,
            latitude,
            longitude,
            timestampMillis,
            if (kind == "video") "video/mp4" else "image/jpeg",
        )
        // The video branch caps recording at 15 seconds; both branches write straight to the
        // prepared URI instead of returning a thumbnail.
        if (kind == "video") {
            // The record was assigned just above, so this check cannot fail here.
            val outputUri = requireNotNull(pendingMediaCapture).uri
            runCatching {
                val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, outputUri)
                    .putExtra(MediaStore.EXTRA_DURATION_LIMIT, 15)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                // Clip data carries the URI grant to the camera app
                intent.clipData = ClipData.newUri(context.contentResolver, "ride video", outputUri)
                videoCaptureLauncher.launch(intent)
            }.onFailure { error ->
                pendingMediaCapture = null
                // Deleting the file keeps a failed launch from leaving an empty capture file in
                // the store.
                file.delete()
                // The error's own message is shown when it has one, otherwise the generic
                // unknown-error text.
                setupMessage = context.getString(
                    R.string.ride_media_capture_failed,
                    error.localizedMessage ?: context.getString(R.string.gpx_unknown_error),
                )
            }
        } else {
            val outputUri = requireNotNull(pendingMediaCapture).uri
            runCatching {
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, outputUri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                // Clip data carries the URI grant to the camera app
                intent.clipData = ClipData.newUri(context.contentResolver, "ride photo", outputUri)
                photoCaptureLauncher.launch(intent)
            }.onFailure { error ->
                pendingMediaCapture = null
                file.delete()
                setupMessage = context.getString(
                    R.string.ride_media_capture_failed,
                    error.localizedMessage ?: context.getString(R.string.gpx_unknown_error),
                )
            }
        }
    }

    fun requestMediaCapture(kind: String) {
        // With the permission already granted, capture starts at once and pendingCameraCaptureKind
        // stays unchanged.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startMediaCapture(kind)
            return
        }
        // Remember the requested kind so capture can resume after the permission result
        pendingCameraCaptureKind = kind
        cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
    }

    fun captureRidePhoto() {
        requestMediaCapture("photo")
    }

    fun captureRideVideo() {
        requestMediaCapture("video")
    }

    val lifecycle = lifecycleOwner.lifecycle
    // Keyed on both lifecycle and controller, so either changing removes the old observer and
    // stops the old controller.
    DisposableEffect(lifecycle, locationController) {
        fun startIfAllowed() {
            // Nothing starts without a location permission; the flag only selects fine or coarse
            // accuracy.
            if (hasLocationPermission(context)) {
                locationController.start(hasFineLocationPermission(context))
            }
        }

        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> startIfAllowed()
                // Stopping on ON_STOP ends location updates while the screen is not visible and
                // resumes them on the next ON_START.
                Lifecycle.Event.ON_STOP -> locationController.stop()
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            startIfAllowed()
        }
        onDispose {
            lifecycle.removeObserver(observer)
            // Stopping here as well covers disposal while still started, when no ON_STOP will
            // reach the removed observer.
            locationController.stop()
        }
    }

    DisposableEffect(engine) {
        engine.isReady
        onDispose {
            // Release happens when the screen leaves composition or when a different engine
            // instance replaces this one.
            engine.release()
        }
    }

    // Shows the map for 20 seconds from now
    fun revealMapTemporarily() {
        // For example, with now = 1_000_000 the token becomes 1_000_000 and the deadline
        // 1_020_000; the new token lets repeated calls register as distinct reveals.
        val now = System.currentTimeMillis()
        mapRevealToken = now
        mapRevealUntil = now + 20_000L
    }
}
