/*
 * Hosts the navigator screen: it holds every piece of ride state and derives what the map and the
 * bottom sheet show. A location flows from DeviceLocationController into locationStatus, or a
 * simulated fix replaces it, and becomes currentLocation. From there, effects derive the travel
 * bearing, whether navigation mode is on, progress along the selected track, and a GraphHopper
 * rejoin route when the rider is away from the track. The result is displayTrack, displayMotion
 * and the battery-saver zoom-out flag passed to NavigatorMapStage. Changing the selected track id
 * resets the simulation, rejoin, recording and pending-media state, so every per-track value
 * starts fresh. Camera, location and notification permission results return through
 * activity-result launchers that write back into this state.
 */
package com.solrilix.ui.screen

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BottomSheetScaffold
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberBottomSheetScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.solrilix.BuildConfig
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.solrilix.R
import com.solrilix.location.DeviceLocation
import com.solrilix.location.DeviceLocationController
import com.solrilix.location.LocationStatus
import com.solrilix.location.MIN_NAVIGATION_MOVEMENT_METERS
import com.solrilix.location.bearingDegreesTo
import com.solrilix.location.bearingDegreesTo as deviceBearingDegreesTo
import com.solrilix.location.distanceMetersTo
import com.solrilix.location.distanceMetersTo as deviceDistanceMetersTo
import com.solrilix.map.MapLibreMap
import com.solrilix.navigation.AddressSearchClient
import com.solrilix.navigation.GraphHopperRouteClient
import com.solrilix.navigation.MapLibreRouteNavigationEngine
import com.solrilix.navigation.RouteBuildClient
import com.solrilix.navigation.toGpxTrack
import com.solrilix.tracks.GpxTrack
import com.solrilix.tracks.GpxTrackPoint
import com.solrilix.tracks.GpxTrackRepository
import com.solrilix.tracks.QueuedRideMedia
import com.solrilix.tracks.RideMediaCaptureStore
import com.solrilix.tracks.RideMediaQueue
import com.solrilix.tracks.RideMediaUploadClient
import com.solrilix.tracks.RideRecordUploadClient
import com.solrilix.tracks.ServerRouteImporter
import com.solrilix.tracks.TrackMotionSnapshot
import com.solrilix.tracks.motionSnapshotAt
import com.solrilix.tracks.rejoinPointForLocation
import com.solrilix.tracks.routeImportBundleUrl
import com.solrilix.ui.components.BatterySaverRideScreen
import com.solrilix.ui.components.GpxTrackSheetContent
import com.solrilix.ui.components.GradeIndicator
import com.solrilix.ui.components.LocationStatusCard
import com.solrilix.ui.components.MiniCompass
import com.solrilix.ui.components.MovingElevationProfile
import com.solrilix.ui.components.QrScannerOverlay
import com.solrilix.ui.components.RideTrackStatus
import com.solrilix.ui.components.SpeedIndicator
import com.solrilix.ui.components.SpeedWithElevationIndicators
import com.solrilix.util.hasFineLocationPermission
import com.solrilix.util.hasLocationPermission
import kotlin.coroutines.coroutineContext
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext


/**
 * Battery saver zooms the map out only while the rider is within 30 m of the shown track and
 * moving at 1.5 m/s (5.4 km/h) or faster.
 */
private const val BATTERY_SAVER_MAX_TRACK_DISTANCE_METERS = 30.0
private const val BATTERY_SAVER_MIN_SPEED_METERS_PER_SECOND = 1.5f
private const val DEBUG_OFF_ROUTE_BEARING_DISTINCT_DEGREES = 10.0f
private const val DEBUG_OFF_ROUTE_MIN_DISTANCE_FROM_TRACK_METERS = 130.0
private const val DEBUG_OFF_ROUTE_START_DISTANCE_METERS = 100.0
private const val DEBUG_SIMULATION_ACCURACY_METERS = 5.0f
private const val DEBUG_SIMULATION_MAX_SPEED_KMH = 100.0
private const val DEBUG_SIMULATION_MIN_SPEED_KMH = 100.0
private const val DEBUG_SIMULATION_UPDATE_INTERVAL_MILLIS = 1000L
private const val DEBUG_WRONG_TURN_TARGET_DISTANCE_METERS = 600.0
private const val EARTH_RADIUS_METERS = 6.371E6
private const val FULL_CIRCLE_DEGREES = 360.0
private const val KMH_PER_METER_PER_SECOND = 3.6
/**
 * The reveal clock advances every 500 ms until it passes the end of a 20 s reveal window, and then
 * battery saver may take effect again.
 */
private const val MAP_REVEAL_CLOCK_TICK_MILLIS = 500L
private const val MAP_REVEAL_DURATION_MILLIS = 20000L
private const val MILLIS_PER_SECOND = 1000.0
internal const val MIN_RECORDED_RIDE_POINTS = 2
internal const val MIN_SIMULATED_TRACK_POINTS = 2
/**
 * After the last detected movement, navigation mode stays on for 6 s even at low speed. A movement
 * at t=10 000 keeps it on for a fix at 15 500 but not for one at 16 100.
 */
private const val NAVIGATION_ACTIVE_AFTER_MOVEMENT_MILLIS = 6000L
/**
 * The same speed decides whether the GPS bearing is used and whether navigation mode is on by
 * speed alone.
 */
private const val NAVIGATION_SPEED_THRESHOLD_METERS_PER_SECOND = 0.5f
/**
 * A recorded point is appended only when it is both at least 1 s newer and at least 2 m away from
 * the previous recorded point.
 */
private const val RECORDED_RIDE_MIN_DISTANCE_METERS = 2.0
private const val RECORDED_RIDE_MIN_INTERVAL_MILLIS = 1000L
/**
 * Profile name sent to GraphHopper when a rejoin route is requested.
 */
private const val REJOIN_GRAPH_HOPPER_PROFILE = "gravel"
/**
 * Measured with location timestamps, not the wall clock. A rejoin started at 100 000 blocks
 * further rejoins until a fix at 130 000 or later.
 */
private const val REJOIN_ROUTE_COOLDOWN_MILLIS = 30000L
private const val RIDE_MEDIA_TYPE_PHOTO = "photo"
private const val RIDE_MEDIA_TYPE_VIDEO = "video"
/**
 * Passed to the camera app in seconds through MediaStore.EXTRA_DURATION_LIMIT.
 */
private const val RIDE_VIDEO_DURATION_LIMIT_SECONDS = 15

/**
 * BottomSheetScaffold and its state holder are experimental Material 3 APIs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NavigatorScreen(
    darkTheme: Boolean,
    onToggleTheme: () -> Unit,
    routeImportBundleUrl: String? = null,
    onRouteImportHandled: () -> Unit = {},
) {
    val context = LocalContext.current
    val clipboardManager = LocalClipboardManager.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val scope = rememberCoroutineScope()
    val sheetState = rememberBottomSheetScaffoldState()
    // These helpers are created once per composition, so recompositions reuse the same repository,
    // clients and queues.
    val trackRepository = remember { GpxTrackRepository(context) }
    val serverRouteImporter = remember { ServerRouteImporter(context, trackRepository) }
    val routeNavigationEngine = remember { MapLibreRouteNavigationEngine(context) }
    val graphHopperRouteClient = remember { GraphHopperRouteClient() }
    val routeBuildClient = remember { RouteBuildClient() }
    val routeAddressSearchClient = remember { AddressSearchClient() }
    val rideRecordUploadClient = remember { RideRecordUploadClient() }
    val rideMediaUploadClient = remember { RideMediaUploadClient() }
    val rideMediaQueue = remember { RideMediaQueue(context) }
    val rideMediaCaptureStore = remember { RideMediaCaptureStore(context) }
    // Starts from the current permission. After that, the controller callback and the permission
    // result overwrite the status.
    val locationStatusState = remember {
        mutableStateOf<LocationStatus>(
            if (context.hasLocationPermission()) {
                LocationStatus.Locating
            } else {
                LocationStatus.PermissionRequired
            },
        )
    }
    var locationStatus by locationStatusState
    var locationPermissionVersion by remember { mutableIntStateOf(0) }
    val selectedTrackState = remember { mutableStateOf<GpxTrack?>(null) }
    var selectedTrack by selectedTrackState
    var overrideLocation by remember { mutableStateOf(false) }
    var overrideReason by remember { mutableStateOf<String?>(null) }
    var pendingTrackImportType by remember { mutableStateOf("") }
    val trackMessageState = remember { mutableStateOf<String?>(null) }
    var trackMessage by trackMessageState
    val trackMotionSnapshotState = remember { mutableStateOf<TrackMotionSnapshot?>(null) }
    var trackMotionSnapshot by trackMotionSnapshotState
    val rejoinTrackMotionSnapshotState = remember { mutableStateOf<TrackMotionSnapshot?>(null) }
    var rejoinTrackMotionSnapshot by rejoinTrackMotionSnapshotState
    val activeRejoinTrackState = remember { mutableStateOf<GpxTrack?>(null) }
    var activeRejoinTrack by activeRejoinTrackState
    // The last fix seen by the bearing effect, used to compute a bearing between consecutive fixes
    // when GPS gives none.
    val previousNavigationLocationState = remember { mutableStateOf<DeviceLocation?>(null) }
    var previousNavigationLocation by previousNavigationLocationState
    val navigationBearingDegreesState = remember { mutableStateOf<Float?>(null) }
    var navigationBearingDegrees by navigationBearingDegreesState
    val lastNavigationMovementAtMillisState = remember { mutableStateOf<Long?>(null) }
    var lastNavigationMovementAtMillis by lastNavigationMovementAtMillisState
    val rejoinRouteJobState = remember { mutableStateOf<Job?>(null) }
    var rejoinRouteJob by rejoinRouteJobState
    // Starting at zero makes the first rejoin pass the cooldown check, because a real location
    // timestamp minus zero far exceeds 30 s.
    var lastRejoinRouteStartedAtMillis by remember { mutableStateOf(0L) }
    // Battery saver compares these two values. The clock is state, so each tick recomposes and
    // re-evaluates whether the reveal window has ended.
    // Zero means no reveal is active; any timestamp in the past also counts as expired.
    val mapRevealUntilMillisState = rememberSaveable { mutableStateOf(0L) }
    var mapRevealUntilMillis by mapRevealUntilMillisState
    val mapRevealClockMillisState = rememberSaveable { mutableStateOf(System.currentTimeMillis()) }
    var mapRevealClockMillis by mapRevealClockMillisState
    val simulatedLocationState = remember { mutableStateOf<DeviceLocation?>(null) }
    var simulatedLocation by simulatedLocationState
    val simulationJobState = remember { mutableStateOf<Job?>(null) }
    var simulationJob by simulationJobState
    val simulationRunIdState = remember { mutableIntStateOf(0) }
    var simulationRunId by simulationRunIdState
    val rideRecordingActiveState = remember { mutableStateOf(false) }
    var rideRecordingActive by rideRecordingActiveState
    val recordedRideLocationsState = remember { mutableStateOf<List<DeviceLocation>>(emptyList()) }
    var recordedRideLocations by recordedRideLocationsState
    val rideRecordUploadInProgressState = remember { mutableStateOf(false) }
    var rideRecordUploadInProgress by rideRecordUploadInProgressState
    val rideSyncProgressState = remember { mutableStateOf<String?>(null) }
    val pendingMediaCountState = remember { mutableIntStateOf(0) }
    var pendingMediaCount by pendingMediaCountState
    var rideMediaTransientMessage by remember { mutableStateOf<String?>(null) }
    // Holds the capture target between launching the camera and receiving its result, because the
    // result callback reads it.
    val pendingMediaCaptureState = remember { mutableStateOf<PendingRideMediaCapture?>(null) }
    var pendingMediaCapture by pendingMediaCaptureState
    // Camera permission handshake: the requested type is parked here before the request, then
    // moved into the granted value, which an effect consumes.
    // The kind is kept across activity recreation because the permission dialog can interrupt the
    // flow before capture starts.
    val pendingMediaPermissionTypeState = rememberSaveable { mutableStateOf<String?>(null) }
    var pendingMediaPermissionType by pendingMediaPermissionTypeState
    var grantedMediaPermissionType by remember { mutableStateOf<String?>(null) }
    val pendingFinishUploadErrorState = remember { mutableStateOf<String?>(null) }
    var pendingFinishUploadError by pendingFinishUploadErrorState
    var notificationPermissionRequested by remember { mutableStateOf(false) }
    // Route building: the mode flag, the target picked on the map and the typed address.
    val routeBuildModeActiveState = remember { mutableStateOf(false) }
    val routeBuildTargetState = remember { mutableStateOf<GpxTrackPoint?>(null) }
    val routeBuildAddressState = remember { mutableStateOf("") }
    // Each locate-me press bumps this counter, which the map reads as a request to center.
    val centerRequestState = remember { mutableIntStateOf(0) }
    val qrScannerOpenState = remember { mutableStateOf(false) }
    // Created once. Its callback writes every status change into locationStatus, which drives the
    // rest of the screen.
    val controller = remember {
        DeviceLocationController(context) { status ->
            onLocationStatusChanged({ locationStatus = it }, status)
        }
    }

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { grants ->
        // Either fine or coarse location counts as granted. The controller starts only after a
        // grant.
        onLocationPermissionResult(controller, { locationStatus = it }, grants)
    }

    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        notificationPermissionRequested = true
        if (!granted) {
            trackMessage = context.getString(R.string.notification_permission_denied)
        }
    }

    val mediaPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        // Capture is not started here. The granted type is handed to the effect keyed on it,
        // which starts the capture.
        onRideMediaPermissionResult(
            context,
            { grantedMediaPermissionType = it },
            pendingMediaPermissionType,
            { pendingMediaPermissionType = it },
            { trackMessage = it },
            granted,
        )
    }

    // The QR scanner opens once the camera permission is granted.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        onCameraPermissionResult(context, { qrScannerOpenState.value = it }, { trackMessage = it }, granted)
    }

    // Completes the photo with the capture parked before launch and the currently selected track.
    // The result code tells it whether the camera succeeded.
    val takePhotoLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        // Cleared after every result, success or cancel, so a later capture never reuses this
        // target.
        onPhotoCaptured(
            context = context,
            rideMediaQueue = rideMediaQueue,
            pendingRideMediaCapture = pendingMediaCapture,
            setPendingRideMediaCapture = { pendingMediaCapture = it },
            setStatusMessage = { trackMessage = it },
            activeTrack = selectedTrack,
            setPendingRideMediaCount = { pendingMediaCount = it },
            result = result,
        )
    }

    // Same completion as for photos.
    val takeVideoLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        onVideoCaptured(
            context = context,
            rideMediaQueue = rideMediaQueue,
            pendingRideMediaCapture = pendingMediaCapture,
            setPendingRideMediaCapture = { pendingMediaCapture = it },
            setStatusMessage = { trackMessage = it },
            activeTrack = selectedTrack,
            setPendingRideMediaCount = { pendingMediaCount = it },
            result = result,
        )
    }

    // A null uri means the picker was cancelled, and nothing happens.
    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        onGpxPicked(scope, context, trackMessageState, trackRepository, selectedTrackState, uri)
    }

    // Resetting the key to null after use means a later grant of the same type changes the key
    // again and restarts capture.
    LaunchedEffect(grantedMediaPermissionType) {
        val mediaType = grantedMediaPermissionType ?: return@LaunchedEffect
        grantedMediaPermissionType = null
        startMediaCapture(
            context,
            rideMediaCaptureStore,
            selectedTrackState,
            locationStatusState,
            trackMessageState,
            pendingMediaCaptureState,
            takeVideoLauncher,
            takePhotoLauncher,
            mediaType,
        )
    }

    // Location updates follow the lifecycle: they start on ON_START only when permission is held
    // and stop on ON_STOP. Disposal also stops them, so leaving the screen never leaves updates
    // running.
    val locationController = controller
    // Keyed on both lifecycle and controller, so either changing removes the old observer and
    // stops the old controller.
    DisposableEffect(lifecycle, locationController) {
        fun startIfAllowed() {
            // Nothing starts without a location permission; the flag only selects fine or coarse
            // accuracy.
            if (context.hasLocationPermission()) {
                locationController.start(context.hasFineLocationPermission())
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


    // Stops the navigation engine when the screen leaves composition.
    DisposableEffect(routeNavigationEngine) {
        onDispose {
            routeNavigationEngine.stop()
            // Release happens when the screen leaves composition or when a different engine
            // instance replaces this one.
            routeNavigationEngine.destroy()
        }
    }

    // Runs once. selectedTrack is checked after the IO read, so a track picked during the read is
    // not replaced by the stored one.
    LaunchedEffect(Unit) {
        val storedTrack = withContext(Dispatchers.IO) {
            trackRepository.loadActiveTrack()
        }
        if (storedTrack != null && selectedTrack == null) {
            selectedTrack = storedTrack
            trackMessage = context.getString(R.string.active_route_restored, storedTrack.name)
        }
    }

    // On every track change, any simulation and in-flight rejoin request is cancelled, so results
    // for the old track cannot land on the new one.
    LaunchedEffect(selectedTrack?.id) {
        simulationJob?.cancel()
        simulationRunId += 1
        simulationJob = null
        simulatedLocation = null
        trackMotionSnapshot = null
        rejoinTrackMotionSnapshot = null
        activeRejoinTrack = null
        rejoinRouteJob?.cancel()
        rejoinRouteJob = null
        // Resetting the cooldown lets the new track request a rejoin on its first qualifying fix.
        lastRejoinRouteStartedAtMillis = 0L
        pendingMediaCount = selectedTrack?.let { track -> rideMediaQueue.loadForTrack(track.id).size } ?: 0
    }

    // The handled callback fires before the import starts. If the caller clears the url to null,
    // the effect reruns and returns at the null check.
    LaunchedEffect(routeImportBundleUrl) {
        val bundleUrl = routeImportBundleUrl ?: return@LaunchedEffect
        onRouteImportHandled()
        importServerRouteBundle(scope, context, { trackMessage = it }, serverRouteImporter, trackRepository, { selectedTrack = it }, bundleUrl)
    }

    // Also keyed on the track id: switching tracks ends recording, drops recorded points and
    // clears upload state.
    LaunchedEffect(selectedTrack?.id) {
        rideRecordingActive = false
        recordedRideLocations = emptyList()
        rideRecordUploadInProgress = false
        pendingFinishUploadError = null
        pendingMediaCount = selectedTrack?.let { track -> rideMediaQueue.loadForTrack(track.id).size } ?: 0
    }

    // Reruns on every status change while recording. The first point is always kept. A fix 800 ms
    // after the previous one is skipped, while one 1 100 ms later and 3 m away is appended.
    LaunchedEffect(rideRecordingActive, locationStatus) {
        if (!rideRecordingActive) return@LaunchedEffect
        val location = (locationStatus as? LocationStatus.Available)?.location ?: return@LaunchedEffect
        val previous = recordedRideLocations.lastOrNull()
        val shouldRecord = previous == null ||
            (
                location.timestampMillis - previous.timestampMillis >= RECORDED_RIDE_MIN_INTERVAL_MILLIS &&
                    previous.distanceMetersTo(location) >= RECORDED_RIDE_MIN_DISTANCE_METERS
                )
        if (shouldRecord) {
            // Builds a new list instead of mutating it, so Compose sees a state change.
            recordedRideLocations = recordedRideLocations + location
        }
    }

    // A simulated fix, when present, overrides the device fix for navigation and display.
    val currentLocation = simulatedLocation ?: (locationStatus as? LocationStatus.Available)?.location
    val displayLocationStatus = simulatedLocation?.let { LocationStatus.Available(it) } ?: locationStatus
    val simulationRunning = simulationJob?.isActive == true

    // Picks the travel bearing. The GPS bearing wins at 0.5 m/s or more; otherwise a bearing is
    // computed from the previous fix if the rider moved at least 1.5 m. If neither applies, the
    // last bearing is kept. Example: at 0.3 m/s after a 2 m move, the computed bearing is used.
    LaunchedEffect(currentLocation) {
        val location = currentLocation ?: return@LaunchedEffect
        val previous = previousNavigationLocation
        val speed = location.speedMetersPerSecond ?: 0f
        val movedSinceLastLocation = previous != null && previous.distanceMetersTo(location) >= MIN_NAVIGATION_MOVEMENT_METERS

        val shouldUseGpsBearing = speed >= NAVIGATION_SPEED_THRESHOLD_METERS_PER_SECOND &&
            location.bearingDegrees != null
        when {
            shouldUseGpsBearing -> {
                navigationBearingDegrees = location.bearingDegrees
                lastNavigationMovementAtMillis = location.timestampMillis
            }
            movedSinceLastLocation && previous != null -> {
                navigationBearingDegrees = previous.bearingDegreesTo(location)
                lastNavigationMovementAtMillis = location.timestampMillis
            }
        }
        // Updated on every fix, so the 1.5 m test compares consecutive fixes only. A slow drift
        // under 1.5 m per fix never changes the bearing.
        previousNavigationLocation = location
    }

    // On at 0.5 m/s or faster, or within 6 s of the last bearing update. Example: at 0.2 m/s with
    // the last movement 4 s earlier, it stays on. With no location it is always off.
    val navigationModeActive = if (currentLocation != null) {
        val currentSpeed = currentLocation.speedMetersPerSecond ?: 0f
        val recentlyMoved = lastNavigationMovementAtMillis?.let { movementAt ->
            currentLocation.timestampMillis - movementAt <= NAVIGATION_ACTIVE_AFTER_MOVEMENT_MILLIS
        } == true

        currentSpeed >= NAVIGATION_SPEED_THRESHOLD_METERS_PER_SECOND || recentlyMoved
    } else {
        false
    }

    // Keyed on the fix timestamp, not the whole location object. Passing the previous progress
    // lets the snapshot continue from where the rider was. A non-null snapshot on the selected
    // track drops the rejoin track and its snapshot.
    LaunchedEffect(selectedTrack?.id, currentLocation?.timestampMillis, navigationBearingDegrees) {
        val track = selectedTrack
        val loc = currentLocation
        val motion = if (track != null && loc != null) {
            track.motionSnapshotAt(
                loc.latitude,
                loc.longitude,
                preferredProgressMeters = trackMotionSnapshot?.progressMeters,
                movementBearingDegrees = navigationBearingDegrees,
            )
        } else {
            null
        }
        trackMotionSnapshot = motion
        if (motion != null) {
            rejoinTrackMotionSnapshot = null
            activeRejoinTrack = null
        }
    }

    // Tracks progress along the rejoin route the same way. Without a rejoin track or a location,
    // the snapshot is null.
    LaunchedEffect(activeRejoinTrack?.id, currentLocation?.timestampMillis, navigationBearingDegrees) {
        val track = activeRejoinTrack
        val loc = currentLocation
        rejoinTrackMotionSnapshot = if (track != null && loc != null) {
            track.motionSnapshotAt(
                loc.latitude,
                loc.longitude,
                preferredProgressMeters = rejoinTrackMotionSnapshot?.progressMeters,
                movementBearingDegrees = navigationBearingDegrees,
            )
        } else {
            null
        }
    }

    // A rejoin is requested only when a track and a fix exist, navigation mode is on, no request
    // is running, a rejoin point is found and the cooldown has passed.
    LaunchedEffect(selectedTrack?.id, currentLocation?.timestampMillis, navigationModeActive) {
        val track = selectedTrack ?: return@LaunchedEffect
        val location = currentLocation ?: return@LaunchedEffect
        if (!navigationModeActive || rejoinRouteJob?.isActive == true) return@LaunchedEffect
        val rejoinPoint = track.rejoinPointForLocation(
            location.latitude,
            location.longitude,
        ) ?: return@LaunchedEffect

        val now = location.timestampMillis
        if (now - lastRejoinRouteStartedAtMillis < REJOIN_ROUTE_COOLDOWN_MILLIS) return@LaunchedEffect
        // Stamped before launching, so even a failed request waits the full 30 s before the next
        // attempt.
        lastRejoinRouteStartedAtMillis = now

        // Launched in the screen scope rather than the effect's own scope, so a new fix restarting
        // this effect does not cancel the request. Only a track change cancels it.
        rejoinRouteJob = scope.launch {
            try {
                // The routing call and the conversion to a GpxTrack both run on the IO dispatcher.
                val rejoinTrack = withContext(Dispatchers.IO) {
                    val route = graphHopperRouteClient.routeForPoints(
                        start = GpxTrackPoint(location.latitude, location.longitude),
                        finish = rejoinPoint.point,
                        profile = REJOIN_GRAPH_HOPPER_PROFILE,
                    )
                    route.toGpxTrack("rejoin-$now", track.name, now)
                }
                activeRejoinTrack = rejoinTrack
                trackMessage = context.getString(R.string.rejoin_route_started)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (failure: Exception) {
                trackMessage = failure.message ?: context.getString(R.string.gpx_unknown_error)
            }
        }
    }

    // Ticks every 500 ms while the reveal end lies ahead of the clock. Once the clock passes it,
    // the loop ends and battery saver can apply again. A new reveal changes the key and restarts
    // the loop.
    LaunchedEffect(mapRevealUntilMillis) {
        while (mapRevealUntilMillis > mapRevealClockMillis && coroutineContext.isActive) {
            delay(MAP_REVEAL_CLOCK_TICK_MILLIS)
            mapRevealClockMillis = System.currentTimeMillis()
        }
    }

    // While a rejoin route exists, it and its snapshot take precedence over the selected track on
    // the map.
    val displayTrack = activeRejoinTrack ?: selectedTrack
    val displayMotion = rejoinTrackMotionSnapshot ?: trackMotionSnapshot
    // Example: moving at 3 m/s, 12 m from the track, in navigation mode, and not revealing gives
    // true. Tapping reveal keeps it false for 20 s.
    val batterySaverActive = displayTrack != null &&
        displayMotion != null &&
        navigationModeActive &&
        ((currentLocation?.speedMetersPerSecond ?: 0f) >= BATTERY_SAVER_MIN_SPEED_METERS_PER_SECOND) &&
        (displayMotion.distanceFromTrackMeters <= BATTERY_SAVER_MAX_TRACK_DISTANCE_METERS) &&
        mapRevealUntilMillis <= mapRevealClockMillis

    // Reveal sets the clock and the end time together, so the ticker counts from the tap.
    // Locate-me starts updates when permission is held, or else requests fine and coarse location.
    Box(modifier = Modifier.fillMaxSize()) {
        BottomSheetScaffold(
            sheetContent = {
                NavigatorBottomSheetContent(
                    gpxPicker = importLauncher,
                    context = context,
                    cameraPermissionLauncher = cameraPermissionLauncher,
                    clipboardManager = clipboardManager,
                    scope = scope,
                    routeImporter = serverRouteImporter,
                    trackRepository = trackRepository,
                    isDebugBuild = BuildConfig.DEBUG,
                    navigationEngine = routeNavigationEngine,
                    mediaQueue = rideMediaQueue,
                    captureStore = rideMediaCaptureStore,
                    mediaPermissionLauncher = mediaPermissionLauncher,
                    videoLauncher = takeVideoLauncher,
                    photoLauncher = takePhotoLauncher,
                    selectedTrackState = selectedTrackState,
                    trackMessageState = trackMessageState,
                    recordedRideLocationsState = recordedRideLocationsState,
                    pendingMediaCountState = pendingMediaCountState,
                    rideRecordUploadInProgressState = rideRecordUploadInProgressState,
                    rideSyncProgressState = rideSyncProgressState,
                    routeBuildModeActiveState = routeBuildModeActiveState,
                    routeBuildTargetState = routeBuildTargetState,
                    routeBuildAddressState = routeBuildAddressState,
                    qrScannerOpenState = qrScannerOpenState,
                    rideRecordingActiveState = rideRecordingActiveState,
                    locationStatusState = locationStatusState,
                    graphHopperClient = graphHopperRouteClient,
                    pendingFinishUploadErrorState = pendingFinishUploadErrorState,
                    recordUploadClient = rideRecordUploadClient,
                    mediaUploadClient = rideMediaUploadClient,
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
                    pendingMediaCaptureState = pendingMediaCaptureState,
                    pendingMediaPermissionTypeState = pendingMediaPermissionTypeState,
                    routeBuildClient = routeBuildClient,
                    addressSearchClient = routeAddressSearchClient,
                )
            },
            modifier = Modifier.fillMaxSize(),
            scaffoldState = sheetState,
            sheetPeekHeight = 70.dp,
        ) { innerPadding ->
            NavigatorMapStage(
                modifier = Modifier.padding(innerPadding),
                activeTrack = displayTrack,
                motion = displayMotion,
                locationStatus = displayLocationStatus,
                location = currentLocation,
                directionDegrees = navigationBearingDegrees,
                navigationModeActive = navigationModeActive,
                isRideActive = batterySaverActive,
                simulationRunning = simulationRunning,
                darkTheme = darkTheme,
                onToggleTheme = onToggleTheme,
                isRecording = rideRecordingActive,
                recordedRidePoints = recordedRideLocations,
                onRevealMap = remember { RevealMapTemporarilyAction(mapRevealClockMillisState, mapRevealUntilMillisState) },
                onLocateMe = {
                    if (context.hasLocationPermission()) {
                        startLocation(controller, context)
                    } else {
                        permissionLauncher.launch(
                            arrayOf(
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                            ),
                        )
                    }
                },
                controller = controller,
                permissionLauncher = permissionLauncher,
                scope = scope,
                importer = serverRouteImporter,
                repository = trackRepository,
                routeClient = graphHopperRouteClient,
                routeEngine = routeNavigationEngine,
                selectedTrackState = selectedTrackState,
                activeRejoinTrackState = activeRejoinTrackState,
                routeBuildTargetState = routeBuildTargetState,
                routeBuildModeActiveState = routeBuildModeActiveState,
                trackMessageState = trackMessageState,
                centerRequestState = centerRequestState,
                simulationJobState = simulationJobState,
                simulationRunIdState = simulationRunIdState,
                simulatedLocationState = simulatedLocationState,
                qrScannerOpenState = qrScannerOpenState,
                pendingFinishUploadErrorState = pendingFinishUploadErrorState,
                rideRecordingActiveState = rideRecordingActiveState,
                recordedRideLocationsState = recordedRideLocationsState,
                rideRecordUploadInProgressState = rideRecordUploadInProgressState,
                trackMotionSnapshotState = trackMotionSnapshotState,
                rejoinTrackMotionSnapshotState = rejoinTrackMotionSnapshotState,
                previousNavigationLocationState = previousNavigationLocationState,
                navigationBearingDegreesState = navigationBearingDegreesState,
                lastNavigationMovementAtMillisState = lastNavigationMovementAtMillisState,
                rejoinRouteJobState = rejoinRouteJobState,
                routeBuildAddressState = routeBuildAddressState,
            )
        }
    }
}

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

private fun onLocationStatusChanged(
    setLocationStatus: (LocationStatus) -> Unit,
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
    setLocationStatus: (LocationStatus) -> Unit,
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
 * Only a grant changes state: it opens the QR scanner. A denial leaves the scanner as it was and
 * shows a message instead.
 */
private fun onCameraPermissionResult(
    context: Context,
    setQrScannerOpen: (Boolean) -> Unit,
    setStatusMessage: (String?) -> Unit,
    granted: Boolean,
) {
    if (granted) {
        setQrScannerOpen(true)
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
            localPath = capture.file.absolutePath,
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
    scope: CoroutineScope,
    context: Context,
    trackMessage: MutableState<String?>,
    gpxTrackRepository: GpxTrackRepository,
    selectedTrack: MutableState<GpxTrack?>,
    uri: Uri?,
) {
    val selectedUri = uri ?: return
    scope.launch {
        importGpxTrack(
            context = context,
            trackMessage = trackMessage,
            trackRepository = gpxTrackRepository,
            uri = selectedUri,
            selectedTrack = selectedTrack,
        )
    }
}

/**
 * The bundle is imported on Dispatchers.IO. Saving, selecting and messaging then run back in the
 * scope's context. runCatching turns any thrown error into a failure message, and falls back to a
 * generic text when the error has no localized message.
 */
private fun importServerRouteBundle(
    scope: CoroutineScope,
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
                importRouteBundleTrack(
                    importer = serverRouteImporter,
                    bundleUrl = bundleUrl,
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
internal fun completeActiveRoute(
    context: Context,
    mapLibreRouteNavigationEngine: MapLibreRouteNavigationEngine,
    gpxTrackRepository: GpxTrackRepository,
    setRideRecordingActive: (Boolean) -> Unit,
    setRecordedRideLocations: (List<DeviceLocation>) -> Unit,
    setRideRecordUploadInProgress: (Boolean) -> Unit,
    setPendingFinishText: (String?) -> Unit,
    simulationJob: Job?,
    setSimulationJob: (Job?) -> Unit,
    simulationRunId: Int,
    setSimulationRunId: (Int) -> Unit,
    setSimulatedLocation: (DeviceLocation?) -> Unit,
    setTrackMotionSnapshot: (TrackMotionSnapshot?) -> Unit,
    setRejoinTrackMotionSnapshot: (TrackMotionSnapshot?) -> Unit,
    setActiveRejoinTrack: (GpxTrack?) -> Unit,
    setPreviousNavigationLocation: (DeviceLocation?) -> Unit,
    setNavigationBearingDegrees: (Float?) -> Unit,
    setLastNavigationMovementAtMillis: (Long?) -> Unit,
    rejoinRouteJob: Job?,
    setRejoinRouteJob: (Job?) -> Unit,
    setSelectedTrack: (GpxTrack?) -> Unit,
    setRouteBuildMode: (Boolean) -> Unit,
    setRouteBuildSelectedPoint: (com.solrilix.tracks.GpxTrackPoint?) -> Unit,
    setRouteBuildHint: (String?) -> Unit,
    setStatusMessage: (String?) -> Unit,
    statusOverride: String = context.getString(R.string.route_finished),
) {
    setRideRecordingActive(false)
    setRecordedRideLocations(emptyList())
    setRideRecordUploadInProgress(false)
    setPendingFinishText(null)
    // The simulation job is cancelled before its reference is dropped, so it cannot keep updating
    // location state after the reset.
    simulationJob?.cancel()
    // The counter is incremented from the value passed in, so 3 becomes 4. Two calls made with the
    // same snapshot both set the same count.
    setSimulationRunId(simulationRunId + 1)
    setSimulationJob(null)
    setSimulatedLocation(null)
    setTrackMotionSnapshot(null)
    setRejoinTrackMotionSnapshot(null)
    setActiveRejoinTrack(null)
    setPreviousNavigationLocation(null)
    setNavigationBearingDegrees(null)
    setLastNavigationMovementAtMillis(null)
    // The rejoin route job is cancelled and the engine stopped, so no route updates arrive after
    // the track has been cleared.
    rejoinRouteJob?.cancel()
    setRejoinRouteJob(null)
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
internal fun showFinishUploadChoice(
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
internal fun startRouteBuildMode(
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
internal fun cancelRouteBuildMode(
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
internal fun selectRouteBuildTarget(
    context: Context,
    setRouteBuildSelectedPoint: (com.solrilix.tracks.GpxTrackPoint?) -> Unit,
    setStatusMessage: (String?) -> Unit,
    point: com.solrilix.tracks.GpxTrackPoint,
) {
    setRouteBuildSelectedPoint(point)
    setStatusMessage(context.getString(R.string.route_build_point_selected))
}

/*
 * Builds a cycling route to either a point picked on the map or a typed address, and on success
 * turns that route into the active track, starts the navigation engine on it and begins recording
 * the ride. Both entry points resolve the start position the same way, preferring the simulated
 * location over a live fix, and report every stage to the user through the shared trackMessage
 * state. The address path first looks up the text on the IO dispatcher and stores the found point
 * as the build target. It then hands off to the same route-building step that the map-point path
 * uses. All screen state arrives as MutableState holders and is read and written through helper
 * functions.
 */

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
    trackMessage: MutableState<String?>,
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
    trackMessage: MutableState<String?>,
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

        // The timestamp is read once here and passed into BuildRouteToDestinationAction, so the
        // whole build works from a single time value.
        val nowMillis = System.currentTimeMillis()
        // runCatching turns any exception thrown during the IO work into a failure result. A
        // failed build therefore only shows the failure message and leaves the selected track,
        // navigation and recording as they were.
        val buildResult = runCatching {
            withContext(Dispatchers.IO) {
                with(BuildRouteToDestinationAction(
                    location = currentLocation,
                    target = destination,
                    routeClient = routeClient,
                    routeBuildClient = routeBuildClient,
                    importedAtMillis = nowMillis,
                    context = context,
                    trackRepository = trackRepository,
                )) { invoke() }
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
                // The track-change effects end any recording once the new selection is composed: the
                // first frame composes it and the second comes after those effects have run.
                repeat(2) { withFrameNanos { } }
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
    simulatedLocation: MutableState<DeviceLocation?>,
    locationStatus: MutableState<LocationStatus>,
    routeBuildTarget: MutableState<GpxTrackPoint?>,
    trackMessage: MutableState<String?>,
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
    // A simulated location takes priority over a live fix. For example, while the debug simulation
    // runs and the status is Available, the simulated fix is used as the start.
    val currentLocation = readDeviceLocation(simulatedLocation)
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
    simulatedLocation: MutableState<DeviceLocation?>,
    locationStatus: MutableState<LocationStatus>,
    routeBuildAddress: MutableState<String>,
    trackMessage: MutableState<String?>,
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
    val currentLocation = readDeviceLocation(simulatedLocation)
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
                with(SearchAddressAction(addressSearchClient, addressText)) { invoke() }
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

/*
 * Helpers for the navigator screen that turn user actions into coroutine work and write results
 * back into the caller's shared MutableState holders. Starting navigation builds a route on the IO
 * dispatcher, then starts the navigation engine and ride recording, with progress and errors shown
 * through trackMessage. Starting and pausing a simulation share a job slot and a run counter, so
 * only the newest run owns that slot. Clipboard import checks the pasted link before handing off
 * to the bundle import.
 */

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
            withContext(Dispatchers.IO) { fetchTrackRoute(routeClient, track) }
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
    if (track.points.size < MIN_SIMULATED_TRACK_POINTS) return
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
    val bundleUrl = pastedLink.routeImportBundleUrl()
    if (bundleUrl == null) {
        trackMessage.value = context.getString(R.string.qr_paste_link_invalid)
        return
    }
    importServerRouteBundle(
        scope = scope,
        context = context,
        setStatusMessage = { trackMessage.value = it },
        serverRouteImporter = routeImporter,
        gpxTrackRepository = trackRepository,
        setSelectedTrack = { selectedTrack.value = it },
        bundleUrl = bundleUrl
    )
}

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

// Exits silently when no track is loaded, because captured media is attached to the track by
// its id.
private fun startMediaCapture(
    context: Context,
    mediaCaptureStore: RideMediaCaptureStore,
    selectedTrack: MutableState<GpxTrack?>,
    locationStatus: MutableState<LocationStatus>,
    trackMessage: MutableState<String?>,
    pendingMediaCaptureState: MutableState<PendingRideMediaCapture?>,
    videoCaptureLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    photoCaptureLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    kind: String,
) {
    var setupMessage by trackMessage
    var pendingMediaCapture by pendingMediaCaptureState
    val track = selectedTrack.value ?: return
    val location = currentRideLocation(locationStatus)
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
        if (kind == RIDE_MEDIA_TYPE_VIDEO) "video/mp4" else "image/jpeg",
    )
    // The video branch caps recording at 15 seconds; both branches write straight to the
    // prepared URI instead of returning a thumbnail.
    if (kind == RIDE_MEDIA_TYPE_VIDEO) {
        // The record was assigned just above, so this check cannot fail here.
        val outputUri = requireNotNull(pendingMediaCapture).uri
        runCatching {
            val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, outputUri)
                .putExtra(MediaStore.EXTRA_DURATION_LIMIT, RIDE_VIDEO_DURATION_LIMIT_SECONDS)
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

private fun requestMediaCapture(
    context: Context,
    cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    mediaCaptureStore: RideMediaCaptureStore,
    selectedTrack: MutableState<GpxTrack?>,
    locationStatus: MutableState<LocationStatus>,
    trackMessage: MutableState<String?>,
    pendingMediaCapture: MutableState<PendingRideMediaCapture?>,
    videoCaptureLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    photoCaptureLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    pendingCameraCaptureKind: MutableState<String?>,
    kind: String,
) {
    // With the permission already granted, capture starts at once and pendingCameraCaptureKind
    // stays unchanged.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
        startMediaCapture(
            context,
            mediaCaptureStore,
            selectedTrack,
            locationStatus,
            trackMessage,
            pendingMediaCapture,
            videoCaptureLauncher,
            photoCaptureLauncher,
            kind,
        )
        return
    }
    // Remember the requested kind so capture can resume after the permission result
    pendingCameraCaptureKind.value = kind
    cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
}

internal fun captureRidePhoto(
    context: Context,
    mediaCameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    rideMediaCaptureStore: RideMediaCaptureStore,
    selectedTrack: MutableState<GpxTrack?>,
    locationStatus: MutableState<LocationStatus>,
    trackMessage: MutableState<String?>,
    pendingMediaCapture: MutableState<PendingRideMediaCapture?>,
    videoCaptureLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    photoCaptureLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    pendingMediaPermissionType: MutableState<String?>,
) {
    requestMediaCapture(
        context,
        mediaCameraPermissionLauncher,
        rideMediaCaptureStore,
        selectedTrack,
        locationStatus,
        trackMessage,
        pendingMediaCapture,
        videoCaptureLauncher,
        photoCaptureLauncher,
        pendingMediaPermissionType,
        RIDE_MEDIA_TYPE_PHOTO,
    )
}

internal fun captureRideVideo(
    context: Context,
    mediaCameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    rideMediaCaptureStore: RideMediaCaptureStore,
    selectedTrack: MutableState<GpxTrack?>,
    locationStatus: MutableState<LocationStatus>,
    trackMessage: MutableState<String?>,
    pendingMediaCapture: MutableState<PendingRideMediaCapture?>,
    videoCaptureLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    photoCaptureLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    pendingMediaPermissionType: MutableState<String?>,
) {
    requestMediaCapture(
        context,
        mediaCameraPermissionLauncher,
        rideMediaCaptureStore,
        selectedTrack,
        locationStatus,
        trackMessage,
        pendingMediaCapture,
        videoCaptureLauncher,
        photoCaptureLauncher,
        pendingMediaPermissionType,
        RIDE_MEDIA_TYPE_VIDEO,
    )
}

// Shows the map for 20 seconds from now
internal fun revealMapTemporarily(
    mapRevealToken: MutableState<Long>,
    mapRevealUntil: MutableState<Long>,
) {
    // For example, with now = 1_000_000 the token becomes 1_000_000 and the deadline
    // 1_020_000; the new token lets repeated calls register as distinct reveals.
    val now = System.currentTimeMillis()
    mapRevealToken.value = now
    mapRevealUntil.value = now + MAP_REVEAL_DURATION_MILLIS
}

/*
 * Builds the navigator's bottom-sheet content by reading a handful of screen states and creating
 * one action object per sheet button. Each action is handed the mutable state holders it needs, so
 * the sheet only gets plain values and callbacks while the actions write results back into the
 * shared states. Those writes recompose this function, which then passes fresh values to the
 * sheet. Most actions are remembered against the launchers, clients and scope they use, so they
 * stay the same across recompositions until one of those keys changes.
 */

// Bottom sheet content of the navigator screen. It reads the screen's state, wires the
// actions to their handlers and passes them to the GPX track sheet.
@Composable
private fun ColumnScope.NavigatorBottomSheetContent(
    gpxPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    context: Context,
    cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    clipboardManager: ClipboardManager,
    scope: CoroutineScope,
    routeImporter: ServerRouteImporter,
    trackRepository: GpxTrackRepository,
    isDebugBuild: Boolean,
    navigationEngine: MapLibreRouteNavigationEngine,
    mediaQueue: RideMediaQueue,
    captureStore: RideMediaCaptureStore,
    mediaPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    videoLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    photoLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    selectedTrackState: MutableState<GpxTrack?>,
    trackMessageState: MutableState<String?>,
    recordedRideLocationsState: MutableState<List<DeviceLocation>>,
    pendingMediaCountState: MutableIntState,
    rideRecordUploadInProgressState: MutableState<Boolean>,
    rideSyncProgressState: MutableState<String?>,
    routeBuildModeActiveState: MutableState<Boolean>,
    routeBuildTargetState: MutableState<GpxTrackPoint?>,
    routeBuildAddressState: MutableState<String>,
    qrScannerOpenState: MutableState<Boolean>,
    rideRecordingActiveState: MutableState<Boolean>,
    locationStatusState: MutableState<LocationStatus>,
    graphHopperClient: GraphHopperRouteClient,
    pendingFinishUploadErrorState: MutableState<String?>,
    recordUploadClient: RideRecordUploadClient,
    mediaUploadClient: RideMediaUploadClient,
    simulationJobState: MutableState<Job?>,
    simulationRunIdState: MutableIntState,
    simulatedLocationState: MutableState<DeviceLocation?>,
    trackMotionSnapshotState: MutableState<TrackMotionSnapshot?>,
    rejoinTrackMotionSnapshotState: MutableState<TrackMotionSnapshot?>,
    activeRejoinTrackState: MutableState<GpxTrack?>,
    previousNavigationLocationState: MutableState<DeviceLocation?>,
    navigationBearingDegreesState: MutableState<Float?>,
    lastNavigationMovementAtMillisState: MutableState<Long?>,
    rejoinRouteJobState: MutableState<Job?>,
    pendingMediaCaptureState: MutableState<PendingRideMediaCapture?>,
    pendingMediaPermissionTypeState: MutableState<String?>,
    routeBuildClient: RouteBuildClient,
    addressSearchClient: AddressSearchClient,
) {
    // These states are read with .value during composition, so Compose tracks them and recomposes
    // this function when any of them changes. The other holders are only passed on to the actions,
    // which read them when invoked, so changes to them do not recompose this function.
    val selectedTrack = selectedTrackState.value
    val trackMessage = trackMessageState.value
    val recordedRideLocations = recordedRideLocationsState.value
    val pendingMediaCount = pendingMediaCountState.intValue
    val rideRecordUploadInProgress = rideRecordUploadInProgressState.value
    val rideSyncProgress = rideSyncProgressState.value
    val routeBuildModeActive = routeBuildModeActiveState.value
    val routeBuildTarget = routeBuildTargetState.value
    val routeBuildAddress = routeBuildAddressState.value

    val onImportTrack = {
        gpxPicker.launch(
            arrayOf(
                "application/gpx+xml",
                "application/xml",
                "text/xml",
                "application/octet-stream",
                "*/*",
            ),
        )
    }

    // Checks the camera permission synchronously each time it is clicked, so a permission revoked
    // in system settings is caught on the next tap.
    val onScanQr = {
        val hasCameraPermission = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.CAMERA,
        ) == PackageManager.PERMISSION_GRANTED
        if (hasCameraPermission) {
            // Already granted: the flag is set right away and no dialog is shown. Code that
            // observes qrScannerOpenState responds to this write.
            qrScannerOpenState.value = true
        } else {
            // Not granted: the system dialog is shown, and the answer only arrives in the result
            // callback registered with cameraPermissionLauncher, not here.
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }
    // The action is rebuilt only when one of these keys changes. The state holders are not keys
    // because the same MutableState objects persist across recompositions, and the action reads
    // their current values whenever it runs.
    val onPasteLink = remember(clipboardManager, context, scope, routeImporter, trackRepository) {
        ImportServerRouteBundleFromClipboardAction(
            isDebugBuild = isDebugBuild,
            clipboardManager = clipboardManager,
            context = context,
            trackMessage = trackMessageState,
            scope = scope,
            serverRouteImporter = routeImporter,
            trackRepository = trackRepository,
            selectedTrack = selectedTrackState,
        )
    }
    // Keyed only on scope, context and navigationEngine. The clients and state holders given below
    // are captured from the composition in which one of those keys last changed.
    val onStartNavigation = remember(scope, context, navigationEngine) {
        StartSelectedTrackNavigationAction(
            scope = scope,
            selectedTrack = selectedTrackState,
            context = context,
            trackMessage = trackMessageState,
            routeClient = graphHopperClient,
            routeNavigationEngine = navigationEngine,
            rideRecordingActive = rideRecordingActiveState,
            locationStatus = locationStatusState,
            recordedRideLocations = recordedRideLocationsState,
        )
    }
    val onFinishRoute = remember(context, routeImporter, scope, mediaQueue, navigationEngine, trackRepository) {
        FinishActiveRouteAction(
            context = context,
            serverRouteImporter = routeImporter,
            scope = scope,
            selectedTrack = selectedTrackState,
            rideRecordUploadInProgress = rideRecordUploadInProgressState,
            rideRecordingActive = rideRecordingActiveState,
            recordedRideLocations = recordedRideLocationsState,
            pendingFinishUploadError = pendingFinishUploadErrorState,
            trackMessage = trackMessageState,
            rideMediaQueue = mediaQueue,
            rideSyncProgress = rideSyncProgressState,
            rideRecordUploadClient = recordUploadClient,
            rideMediaUploadClient = mediaUploadClient,
            pendingMediaCount = pendingMediaCountState,
            routeNavigationEngine = navigationEngine,
            trackRepository = trackRepository,
            simulationJob = simulationJobState,
            simulationRunId = simulationRunIdState,
            simulatedLocation = simulatedLocationState,
            trackMotionSnapshot = trackMotionSnapshotState,
            rejoinTrackMotionSnapshot = rejoinTrackMotionSnapshotState,
            activeRejoinTrack = activeRejoinTrackState,
            previousNavigationLocation = previousNavigationLocationState,
            navigationBearingDegrees = navigationBearingDegreesState,
            lastNavigationMovementAtMillis = lastNavigationMovementAtMillisState,
            rejoinRouteJob = rejoinRouteJobState,
            routeBuildModeActive = routeBuildModeActiveState,
            routeBuildTarget = routeBuildTargetState,
            routeBuildAddress = routeBuildAddressState,
        )
    }
    // Both capture launchers are passed in, along with pendingMediaPermissionTypeState and
    // pendingMediaCaptureState. These two states let a capture request started here be matched
    // with a result that arrives later through a launcher callback.
    val onCapturePhoto = remember(context, captureStore, mediaPermissionLauncher, videoLauncher, photoLauncher) {
        CaptureRidePhotoAction(
            context = context,
            mediaCameraPermissionLauncher = mediaPermissionLauncher,
            rideMediaCaptureStore = captureStore,
            selectedTrack = selectedTrackState,
            locationStatus = locationStatusState,
            trackMessage = trackMessageState,
            pendingMediaCapture = pendingMediaCaptureState,
            videoCaptureLauncher = videoLauncher,
            photoCaptureLauncher = photoLauncher,
            pendingMediaPermissionType = pendingMediaPermissionTypeState,
        )
    }
    // Takes exactly the same arguments and keys as the start action, so both actions work on the
    // same capture store and capture states.
    val onCaptureVideo = remember(context, captureStore, mediaPermissionLauncher, videoLauncher, photoLauncher) {
        CaptureRideVideoAction(
            context = context,
            mediaCameraPermissionLauncher = mediaPermissionLauncher,
            rideMediaCaptureStore = captureStore,
            selectedTrack = selectedTrackState,
            locationStatus = locationStatusState,
            trackMessage = trackMessageState,
            pendingMediaCapture = pendingMediaCaptureState,
            videoCaptureLauncher = videoLauncher,
            photoCaptureLauncher = photoLauncher,
            pendingMediaPermissionType = pendingMediaPermissionTypeState,
        )
    }
    // Keys and arguments match the build action. Each is a separate remembered object, so one
    // being rebuilt does not affect the other.
    val onSyncRide = remember(context, routeImporter, scope, mediaQueue, navigationEngine, trackRepository) {
        SyncCurrentRideNowAction(
            context = context,
            serverRouteImporter = routeImporter,
            scope = scope,
            selectedTrack = selectedTrackState,
            rideRecordUploadInProgress = rideRecordUploadInProgressState,
            rideRecordingActive = rideRecordingActiveState,
            recordedRideLocations = recordedRideLocationsState,
            pendingFinishUploadError = pendingFinishUploadErrorState,
            trackMessage = trackMessageState,
            rideMediaQueue = mediaQueue,
            rideSyncProgress = rideSyncProgressState,
            rideRecordUploadClient = recordUploadClient,
            rideMediaUploadClient = mediaUploadClient,
            pendingMediaCount = pendingMediaCountState,
            routeNavigationEngine = navigationEngine,
            trackRepository = trackRepository,
            simulationJob = simulationJobState,
            simulationRunId = simulationRunIdState,
            simulatedLocation = simulatedLocationState,
            trackMotionSnapshot = trackMotionSnapshotState,
            rejoinTrackMotionSnapshot = rejoinTrackMotionSnapshotState,
            activeRejoinTrack = activeRejoinTrackState,
            previousNavigationLocation = previousNavigationLocationState,
            navigationBearingDegrees = navigationBearingDegreesState,
            lastNavigationMovementAtMillis = lastNavigationMovementAtMillisState,
            rejoinRouteJob = rejoinRouteJobState,
            routeBuildModeActive = routeBuildModeActiveState,
            routeBuildTarget = routeBuildTargetState,
            routeBuildAddress = routeBuildAddressState,
        )
    }
    // Not remembered. It only writes the query, and because routeBuildAddress is read above, each
    // keystroke recomposes this function and sends the new text to the sheet; typing "a" and then
    // "ab" produces two recompositions.
    val onRouteBuildAddressChange: (String) -> Unit = { query ->
        routeBuildAddressState.value = query
    }
    // Keyed only on context. Besides context, it is given just the route-build mode, target,
    // address and track-message states.
    val onStartRouteBuild = remember(context) {
        StartRouteBuildAction(
            context = context,
            routeBuildModeActive = routeBuildModeActiveState,
            routeBuildTarget = routeBuildTargetState,
            routeBuildAddress = routeBuildAddressState,
            trackMessage = trackMessageState,
        )
    }
    // Has no keys, so a single instance is kept for as long as this composable stays at this
    // position. It uses only state holders, so it never needs to be rebuilt.
    val onCancelRouteBuild = remember {
        CancelRouteBuildAction(
            routeBuildModeActive = routeBuildModeActiveState,
            routeBuildTarget = routeBuildTargetState,
            routeBuildAddress = routeBuildAddressState,
            trackMessage = trackMessageState,
        )
    }
    // Gets both graphHopperClient and routeBuildClient along with the route-build target, so a
    // route can be built toward it. It also gets trackRepository, selectedTrackState and
    // navigationEngine, which the route it builds can be written into.
    val onBuildRouteToTarget = remember(context, scope, trackRepository, navigationEngine) {
        BuildRouteToTargetAction(
            context = context,
            simulatedLocation = simulatedLocationState,
            locationStatus = locationStatusState,
            routeBuildTarget = routeBuildTargetState,
            trackMessage = trackMessageState,
            scope = scope,
            routeClient = graphHopperClient,
            routeBuildClient = routeBuildClient,
            trackRepository = trackRepository,
            routeNavigationEngine = navigationEngine,
            selectedTrack = selectedTrackState,
            rideRecordingActive = rideRecordingActiveState,
            recordedRideLocations = recordedRideLocationsState,
            routeBuildModeActive = routeBuildModeActiveState,
            routeBuildAddress = routeBuildAddressState,
        )
    }
    // Has the same route dependencies as the target action, plus addressSearchClient and
    // routeBuildAddressState, so it can run a search from the query text before building a route.
    val onBuildRouteToAddress = remember(context, scope, trackRepository, navigationEngine) {
        BuildRouteToAddressAction(
            context = context,
            scope = scope,
            simulatedLocation = simulatedLocationState,
            locationStatus = locationStatusState,
            routeBuildAddress = routeBuildAddressState,
            trackMessage = trackMessageState,
            addressSearchClient = addressSearchClient,
            routeBuildTarget = routeBuildTargetState,
            routeClient = graphHopperClient,
            routeBuildClient = routeBuildClient,
            trackRepository = trackRepository,
            routeNavigationEngine = navigationEngine,
            selectedTrack = selectedTrackState,
            rideRecordingActive = rideRecordingActiveState,
            recordedRideLocations = recordedRideLocationsState,
            routeBuildModeActive = routeBuildModeActiveState,
        )
    }

    // Only plain values and callbacks reach the sheet, so every change to screen state goes
    // through the actions above. pointCount comes from the list size, which is 0 when the list is
    // empty. canBuildRoute reduces the nullable target to a Boolean, and the sheet gets
    // rideSyncProgress as its note.
    GpxTrackSheetContent(
        track = selectedTrack,
        subtitle = trackMessage,
        onImportTrack = onImportTrack,
        onScanQr = onScanQr,
        onPasteLink = onPasteLink,
        showPasteLink = isDebugBuild,
        onStartNavigation = onStartNavigation,
        onFinishRoute = onFinishRoute,
        pointCount = recordedRideLocations.size,
        syncCount = pendingMediaCount,
        isUploading = rideRecordUploadInProgress,
        note = rideSyncProgress,
        onCapturePhoto = onCapturePhoto,
        onCaptureVideo = onCaptureVideo,
        onSyncRide = onSyncRide,
        showRouteBuilder = routeBuildModeActive,
        canBuildRoute = routeBuildTarget != null,
        routeBuildAddress = routeBuildAddress,
        onRouteBuildAddressChange = onRouteBuildAddressChange,
        onStartRouteBuild = onStartRouteBuild,
        onCancelRouteBuild = onCancelRouteBuild,
        onBuildRouteToTarget = onBuildRouteToTarget,
        onBuildRouteToAddress = onBuildRouteToAddress,
    )
}

/*
 * Composes the main navigation screen. While a ride is active and both a track and a motion
 * snapshot are supplied, it shows the battery-saver ride view; otherwise it shows a full-screen
 * map with overlay controls. Location status and fixes come from a DeviceLocationController, whose
 * flows are collected as Compose state. All other screen state lives in remembered MutableState
 * holders, which are passed by reference into top-level helper functions so those helpers can read
 * and write the same values the UI observes. The permission launcher starts the controller once
 * access is granted, and a QR scanner overlay and an alert dialog are layered on top whenever
 * their holders call for them.
 */

/**
 * The ride view needs all three of isRideActive, activeTrack and motion. If isRideActive is true
 * but either value is null, the map is drawn instead, and the overlay controls below stay hidden
 * because they check only isRideActive.
 */
@Composable
private fun NavigatorMapStage(
    isRideActive: Boolean = false,
    activeTrack: GpxTrack? = null,
    motion: TrackMotionSnapshot? = null,
    modifier: Modifier = Modifier,
    locationStatus: LocationStatus,
    location: DeviceLocation?,
    directionDegrees: Float?,
    navigationModeActive: Boolean,
    simulationRunning: Boolean,
    darkTheme: Boolean,
    onToggleTheme: () -> Unit,
    isRecording: Boolean,
    recordedRidePoints: List<DeviceLocation>,
    onRevealMap: () -> Unit,
    onLocateMe: () -> Unit,
    controller: DeviceLocationController,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    scope: CoroutineScope,
    importer: ServerRouteImporter,
    repository: GpxTrackRepository,
    routeClient: GraphHopperRouteClient,
    routeEngine: MapLibreRouteNavigationEngine,
    // Each holder below is passed as the MutableState object itself, not its value. Helpers that
    // assign to .value therefore trigger recomposition of whatever reads it here.
    selectedTrackState: MutableState<GpxTrack?>,
    activeRejoinTrackState: MutableState<GpxTrack?>,
    routeBuildTargetState: MutableState<GpxTrackPoint?>,
    routeBuildModeActiveState: MutableState<Boolean>,
    trackMessageState: MutableState<String?>,
    // Each press of the center button bumps this counter, which the map reads as a center request.
    centerRequestState: MutableIntState,
    navigationBearingDegreesState: MutableState<Float?>,
    trackMotionSnapshotState: MutableState<TrackMotionSnapshot?>,
    simulationJobState: MutableState<Job?>,
    simulationRunIdState: MutableIntState,
    simulatedLocationState: MutableState<DeviceLocation?>,
    qrScannerOpenState: MutableState<Boolean>,
    pendingFinishUploadErrorState: MutableState<String?>,
    rideRecordingActiveState: MutableState<Boolean>,
    recordedRideLocationsState: MutableState<List<DeviceLocation>>,
    rideRecordUploadInProgressState: MutableState<Boolean>,
    rejoinTrackMotionSnapshotState: MutableState<TrackMotionSnapshot?>,
    previousNavigationLocationState: MutableState<DeviceLocation?>,
    lastNavigationMovementAtMillisState: MutableState<Long?>,
    rejoinRouteJobState: MutableState<Job?>,
    routeBuildAddressState: MutableState<String>,
) {
    val context = LocalContext.current
    // A simulation can start only when a track is selected.
    val routeEnabled = selectedTrackState.value != null
    // The button also stays visible when only a route track exists.
    val showRouteButton = routeEnabled || activeRejoinTrackState.value != null

    // The Scaffold's content padding is ignored, so content fills the whole window. The overlay
    // column applies the status-bar inset itself.
    Scaffold(modifier = modifier) { _ ->
        Box(
            modifier = Modifier
                .fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            if (isRideActive && activeTrack != null && motion != null) {
                BatterySaverRideScreen(
                    track = activeTrack,
                    speedMetersPerSecond = location?.speedMetersPerSecond,
                    snapshot = motion,
                    onRevealMap = onRevealMap,
                    modifier = Modifier.fillMaxSize(),
                )
            } else {
                // The map reads the selected track, the rejoin track, the route-build target and
                // mode from the holders, so any helper that writes them redraws the map.
                MapLibreMap(
                    location = location,
                    track = selectedTrackState.value,
                    rejoinTrack = activeRejoinTrackState.value,
                    routeBuildTarget = routeBuildTargetState.value,
                    routeBuildModeActive = routeBuildModeActiveState.value,
                    onRouteBuildTargetSelected = remember(context) {
                        SelectRouteBuildTargetAction(context, routeBuildTargetState, trackMessageState)
                    },
                    centerRequest = centerRequestState.intValue,
                    navigationModeActive = navigationModeActive,
                    navigationBearingDegrees = navigationBearingDegreesState.value,
                    darkTheme = darkTheme,
                    modifier = Modifier.fillMaxSize(),
                )
            }

            // The controls are hidden during a ride. The 78 dp bottom padding keeps the lower
            // button group clear of that edge.
            if (!isRideActive) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .windowInsetsPadding(WindowInsets.statusBars)
                        .padding(start = 12.dp, top = 12.dp, end = 12.dp, bottom = 78.dp),
                    verticalArrangement = Arrangement.SpaceBetween,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Inside this block, it is the current non-null location fix, used for the
                        // speed readouts.
                        location?.let {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.Top,
                            ) {
                                // A null bearing is shown as 0 degrees.
                                MiniCompass(
                                    angle = navigationBearingDegreesState.value ?: 0f,
                                )

                                // Copied into a local val so the null check below smart-casts it.
                                val selectedTrack = selectedTrackState.value
                                // There are three layouts. Elevation on with a track shows the
                                // track name, grade, speed, ascent and descent. A track without
                                // elevation shows speed, ascent and descent. No track shows speed
                                // only. With no motion snapshot, ascent and descent both read 0.
                                if (navigationModeActive && selectedTrack != null) {
                                    Column(
                                        verticalArrangement = Arrangement.spacedBy(8.dp),
                                        horizontalAlignment = Alignment.End,
                                    ) {
                                        RideTrackStatus(
                                            trackName = selectedTrack.name,
                                        )
                                        Row(
                                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                                            verticalAlignment = Alignment.Top,
                                        ) {
                                            GradeIndicator(
                                                grade = trackMotionSnapshotState.value?.gradeDegrees,
                                            )
                                            SpeedWithElevationIndicators(
                                                speedMetersPerSecond = it.speedMetersPerSecond,
                                                ascentMeters = trackMotionSnapshotState.value?.ascentMeters ?: 0,
                                                descentMeters = trackMotionSnapshotState.value?.descentMeters ?: 0,
                                            )
                                        }
                                    }
                                } else if (selectedTrack != null) {
                                    SpeedWithElevationIndicators(
                                        speedMetersPerSecond = it.speedMetersPerSecond,
                                        ascentMeters = trackMotionSnapshotState.value?.ascentMeters ?: 0,
                                        descentMeters = trackMotionSnapshotState.value?.descentMeters ?: 0,
                                    )
                                } else {
                                    SpeedIndicator(
                                        speedMetersPerSecond = it.speedMetersPerSecond,
                                    )
                                }
                            }
                        }
                        // Each callback is remembered with the values it captures as keys, so the
                        // card receives new lambdas only when those values change.
                        LocationStatusCard(
                            status = locationStatus,
                            onRequestPermission = remember(permissionLauncher) {
                                { requestLocationPermission(permissionLauncher) }
                            },
                            onOpenSettings = remember(context) {
                                { openAppSettings(context) }
                            },
                            onOpenLocationSettings = remember(context) {
                                { openLocationSettings(context) }
                            },
                            onRetry = remember(controller, context) {
                                { retryLocation(controller, context) }
                            },
                        )
                    }

                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.End,
                    ) {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            horizontalAlignment = Alignment.End,
                        ) {
                            if (showRouteButton) {
                                // Keyed on simulationRunning and scope, because the lambda captures
                                // simulationRunning by value. The holders it uses are stable
                                // remembered objects.
                                FilledTonalButton(
                                    onClick = remember(simulationRunning, scope) {
                                        {
                                            // The holders are handed over so the simulation job,
                                            // its run id and the simulated fix can be written back
                                            // into this screen's state.
                                            toggleTrackSimulation(
                                                simulationRunning,
                                                simulationJobState,
                                                simulationRunIdState,
                                                scope,
                                                selectedTrackState,
                                                routeClient,
                                                simulatedLocationState,
                                            )
                                        }
                                    },
                                ) {
                                    SimulateButtonLabel(simulationRunning)
                                }
                            }
                            // Switches the theme, and ThemeIcon picks its icon from the same
                            // darkTheme value.
                            FilledTonalIconButton(
                                onClick = onToggleTheme,
                                modifier = Modifier.size(48.dp),
                            ) {
                                ThemeIcon(darkTheme)
                            }
                            // Enabled only once a location fix exists. Locate-me runs, and the
                            // center request is bumped by incrementCounter on the shared holder.
                            FilledTonalIconButton(
                                onClick = { onLocateMe(); incrementCounter(centerRequestState) },
                                modifier = Modifier.size(48.dp),
                                enabled = location != null,
                            ) {
                                NavigatorScreenSlots.centerOnLocationIcon()
                            }
                        }
                        // The moving profile needs both the elevation view and a motion snapshot.
                        // Without a snapshot nothing is drawn here.
                        if (navigationModeActive) {
                            trackMotionSnapshotState.value?.let { snapshot ->
                                MovingElevationProfile(
                                    snapshot = snapshot,
                                )
                            }
                        }
                    }
                }
            }

            // Reading the holder during composition subscribes this block, so the overlay appears
            // or disappears as the value changes.
            if (scannerOpen(qrScannerOpenState)) {
                // Scanned text is passed with the context, scope, importer, repository and the
                // scanner, status and selected-track holders, so onScanResult can close the
                // scanner, report status and set the selected track.
                QrScannerOverlay(
                    onResult = remember(context, scope, importer, repository) {
                        { text ->
                            onScanResult(
                                context,
                                qrScannerOpenState,
                                trackMessageState,
                                scope,
                                importer,
                                repository,
                                selectedTrackState,
                                text,
                            )
                        }
                    },
                    onClose = remember { { closeScanner(qrScannerOpenState) } },
                )
            }

            // The dialog is shown whenever a message is set. Clearing pendingFinishUploadErrorState
            // removes it on the next recomposition.
            dialogMessage(pendingFinishUploadErrorState)?.let { message ->
                AlertDialog(
                    onDismissRequest = remember(context) {
                        { onRideFinished(context, pendingFinishUploadErrorState, rideRecordingActiveState, trackMessageState) }
                    },
                    confirmButton = {
                        FinishRideButton(
                            context,
                            routeEngine,
                            repository,
                            rideRecordingActiveState,
                            recordedRideLocationsState,
                            rideRecordUploadInProgressState,
                            pendingFinishUploadErrorState,
                            simulationJobState,
                            simulationRunIdState,
                            simulatedLocationState,
                            trackMotionSnapshotState,
                            rejoinTrackMotionSnapshotState,
                            activeRejoinTrackState,
                            previousNavigationLocationState,
                            navigationBearingDegreesState,
                            lastNavigationMovementAtMillisState,
                            rejoinRouteJobState,
                            selectedTrackState,
                            routeBuildModeActiveState,
                            routeBuildTargetState,
                            routeBuildAddressState,
                            trackMessageState,
                        )
                    },
                    dismissButton = {
                        UploadRideButton(context, pendingFinishUploadErrorState, rideRecordingActiveState, trackMessageState)
                    },
                    title = NavigatorScreenSlots.uploadFailedTitle,
                    text = { StatusText(message) },
                )
            }
        }
    }
}

/**
 * Stop runs before start, so the controller goes through a full restart instead of a start call on
 * an already running instance.
 */
private fun retryLocation(controller: DeviceLocationController, context: Context) {
    controller.stop()
    startLocation(controller, context)
}

/**
 * These thin accessors read or write .value. When called during composition, reading subscribes
 * the caller to later changes.
 */
private fun scannerOpen(state: MutableState<Boolean>): Boolean = state.value
private fun closeScanner(state: MutableState<Boolean>) { state.value = false }
private fun dialogMessage(state: MutableState<String?>): String? = state.value
private fun isRideRecordingActive(state: MutableState<Boolean>): Boolean = state.value
private fun setRideRecordingActive(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readLocationStatus(state: MutableState<LocationStatus>): LocationStatus = state.value
private fun setRecordedRideLocations(state: MutableState<List<DeviceLocation>>, value: List<DeviceLocation>) { state.value = value }
private fun setTrackMessage(state: MutableState<String?>, value: String?) { state.value = value }
private fun readDeviceLocation(state: MutableState<DeviceLocation?>): DeviceLocation? = state.value
private fun setSelectedTrack(state: MutableState<GpxTrack?>, value: GpxTrack?) { state.value = value }
private fun setRouteBuildModeActive(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readRouteBuildTarget(state: MutableState<GpxTrackPoint?>): GpxTrackPoint? = state.value
private fun setRouteBuildTarget(state: MutableState<GpxTrackPoint?>, value: GpxTrackPoint?) { state.value = value }
private fun readRouteBuildAddress(state: MutableState<String>): String = state.value
private fun setRouteBuildAddress(state: MutableState<String>, value: String) { state.value = value }
private fun setQrScannerOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setPendingFinishUploadError(state: MutableState<String?>, value: String?) { state.value = value }
private fun readCounter(state: MutableIntState): Int = state.intValue
private fun writeCounter(state: MutableIntState, value: Int) { state.intValue = value }

/*
 * Helpers and small composables for the navigator screen: they request location permission, open
 * system settings, toggle a track simulation, draw the simulate and theme icons, handle a scanned
 * QR code, and finish or upload a ride. None of them keep their own state. They read and change
 * `MutableState` holders that the caller owns, so each change is seen by the rest of the screen.
 * The scan handler shuts the scanner and then either shows an error or starts a route import. The
 * two button composables wrap their handlers in `remember`, so the click lambda stays the same
 * across recompositions.
 */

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

/**
 * Opens the system-wide location source settings rather than this app's own settings.
 */
private fun openLocationSettings(context: Context) {
    // The intent has no `FLAG_ACTIVITY_NEW_TASK`, so `context` has to be an Activity context.
    // Starting an activity this way from a non-Activity context throws on Android.
    context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
}

/**
 * Builds a package: URI from this app's package name, so the system opens this app's details page.
 */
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
    // The word under the icon names that theme too; the icon keeps its own colour.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(
            painter = painterResource(
                if (isDarkModeOn) R.drawable.ic_light_mode
                else R.drawable.ic_dark_mode,
            ),
            contentDescription = stringResource(
                if (isDarkModeOn) R.string.switch_to_light_theme
                else R.string.switch_to_dark_theme,
            ),
            modifier = Modifier.size(20.dp),
            tint = Color.Unspecified,
        )
        Text(
            stringResource(
                if (isDarkModeOn) R.string.switch_to_light_theme_short
                else R.string.switch_to_dark_theme_short,
            ),
            fontSize = 10.sp,
            lineHeight = 12.sp,
        )
    }
}

private fun incrementCounter(state: MutableIntState) {
    // Reads the current value and writes back one more, so 3 becomes 4. Every call gives a new
    // value that anything watching the counter will see.
    writeCounter(state, readCounter(state) + 1)
}

private fun onScanResult(
    context: Context,
    qrScannerOpenState: MutableState<Boolean>,
    trackMessageState: MutableState<String?>,
    scope: CoroutineScope,
    importer: ServerRouteImporter,
    repository: GpxTrackRepository,
    selectedTrackState: MutableState<GpxTrack?>,
    scanned: String,
) {
    // The scanner is shut before the result is checked, so the dialog closes whether or not the
    // scan is valid.
    setQrScannerOpen(qrScannerOpenState, false)
    val url = scanned.routeImportBundleUrl()
    // A null URL means the scanned text was not a route bundle link. The invalid-scan message is
    // shown and nothing is imported.
    if (url == null) {
        setTrackMessage(trackMessageState, context.getString(R.string.qr_scan_invalid))
        return
    }
    // The import runs in the given scope. Its results reach the screen through `selectedTrackState`
    // and `trackMessageState`.
    importServerRouteBundle(
        scope,
        context,
        { trackMessageState.value = it },
        importer,
        repository,
        { selectedTrackState.value = it },
        url,
    )
}

@Composable
private fun FinishRideButton(
    context: Context,
    navigationEngine: MapLibreRouteNavigationEngine,
    trackRepository: GpxTrackRepository,
    rideRecordingActiveState: MutableState<Boolean>,
    recordedRideLocationsState: MutableState<List<DeviceLocation>>,
    rideRecordUploadInProgressState: MutableState<Boolean>,
    pendingFinishUploadErrorState: MutableState<String?>,
    simulationJobState: MutableState<Job?>,
    simulationRunIdState: MutableIntState,
    simulatedLocationState: MutableState<DeviceLocation?>,
    trackMotionSnapshotState: MutableState<TrackMotionSnapshot?>,
    rejoinTrackMotionSnapshotState: MutableState<TrackMotionSnapshot?>,
    activeRejoinTrackState: MutableState<GpxTrack?>,
    previousNavigationLocationState: MutableState<DeviceLocation?>,
    navigationBearingDegreesState: MutableState<Float?>,
    lastNavigationMovementAtMillisState: MutableState<Long?>,
    rejoinRouteJobState: MutableState<Job?>,
    selectedTrackState: MutableState<GpxTrack?>,
    routeBuildModeActiveState: MutableState<Boolean>,
    routeBuildTargetState: MutableState<GpxTrackPoint?>,
    routeBuildAddressState: MutableState<String>,
    trackMessageState: MutableState<String?>,
) {
    // The keys are only `context`, `navigationEngine` and `trackRepository`. The state holders are
    // captured from the composition that built the lambda, so if a holder is swapped without a key
    // changing, the old holder stays in use.
    val onClick = remember(context, navigationEngine, trackRepository) {
        {
            // Every route, simulation, upload, export, distance, preview and map-theme holder is
            // passed along, so finishing a ride can reset them all in one call.
            completeActiveRoute(
                context = context,
                mapLibreRouteNavigationEngine = navigationEngine,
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
            )
        }
    }
    TextButton(onClick = onClick) {
        Text(stringResource(R.string.ride_finish_anyway))
    }
}

@Composable
private fun StatusText(errorMessage: String) {
    Text(errorMessage)
}

private fun onRideFinished(
    context: Context,
    pendingFinishUploadErrorState: MutableState<String?>,
    rideRecordingActiveState: MutableState<Boolean>,
    trackMessageState: MutableState<String?>,
) {
    // Clears the pending finish error, turns ride recording back on, then shows the wait message.
    // The dialog closes, and the ride goes on.
    setPendingFinishUploadError(pendingFinishUploadErrorState, null)
    setRideRecordingActive(rideRecordingActiveState, true)
    setTrackMessage(trackMessageState, context.getString(R.string.ride_finish_wait_upload))
}

@Composable
private fun UploadRideButton(
    context: Context,
    pendingFinishUploadErrorState: MutableState<String?>,
    rideRecordingActiveState: MutableState<Boolean>,
    trackMessageState: MutableState<String?>,
) {
    // Keyed only on `context`, so the three state holders are captured once, as in
    // `FinishRideButton`.
    val onClick = remember(context) {
        {
            onUploadRideFinished(
                context = context,
                pendingFinishUploadErrorState = pendingFinishUploadErrorState,
                rideRecordingActiveState = rideRecordingActiveState,
                trackMessageState = trackMessageState,
            )
        }
    }
    TextButton(onClick = onClick) {
        Text(stringResource(R.string.ride_finish_wait))
    }
}

private fun onUploadRideFinished(
    context: Context,
    pendingFinishUploadErrorState: MutableState<String?>,
    rideRecordingActiveState: MutableState<Boolean>,
    trackMessageState: MutableState<String?>,
) {
    // Same three steps as `onRideFinished`: clear the pending finish error, turn ride recording
    // back on, then show the wait-for-upload message.
    setPendingFinishUploadError(pendingFinishUploadErrorState, null)
    setRideRecordingActive(rideRecordingActiveState, true)
    setTrackMessage(trackMessageState, context.getString(R.string.ride_finish_wait_upload))
}
