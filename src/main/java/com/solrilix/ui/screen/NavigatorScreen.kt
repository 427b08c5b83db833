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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.solrilix.R
import com.solrilix.location.DeviceLocation
import com.solrilix.location.DeviceLocationController
import com.solrilix.location.LocationStatus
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
private const val MIN_RECORDED_RIDE_POINTS = 2
private const val MIN_SIMULATED_TRACK_POINTS = 2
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
    val rejoinRouteBuildClient = remember { RouteBuildClient() }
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
        onGpxPicked(scope, context, { trackMessage = it }, trackRepository, { selectedTrack = it }, uri)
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
        routeNavigationEngine.isReady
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
        val movedSinceLastLocation = previous != null && previous.distanceMetersTo(location) >= 1.5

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
                previousProgressMeters = trackMotionSnapshot?.progressMeters,
                directionDegrees = navigationBearingDegrees,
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
                previousProgressMeters = rejoinTrackMotionSnapshot?.progressMeters,
                directionDegrees = navigationBearingDegrees,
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
                    val featureCollection = graphHopperRouteClient.routeForPoints(
                        start = GpxTrackPoint(location.latitude, location.longitude),
                        finish = rejoinPoint.point,
                        profile = REJOIN_GRAPH_HOPPER_PROFILE,
                    )
                    featureCollection.toGpxTrack("rejoin-$now", track.name, now)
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
                    forceReload = BuildConfig.DEBUG,
                    navigationEngine = routeNavigationEngine,
                    mediaQueue = rideMediaQueue,
                    captureStore = rideMediaCaptureStore,
                    mediaPermissionLauncher = mediaPermissionLauncher,
                    videoLauncher = takeVideoLauncher,
                    photoLauncher = takePhotoLauncher,
                    selectedTrackState = selectedTrackState,
                    fileNameState = trackMessageState,
                    deviceLocationsState = recordedRideLocationsState,
                    selectedIndexState = pendingMediaCountState,
                    showRouteState = rideRecordUploadInProgressState,
                    statusTextState = rideSyncProgressState,
                    showSheetState = routeBuildModeActiveState,
                    selectedPointState = routeBuildTargetState,
                    searchQueryState = routeBuildAddressState,
                    cameraPermittedState = qrScannerOpenState,
                    rideRecordingActiveState = rideRecordingActiveState,
                    locationStatusState = locationStatusState,
                    graphHopperClient = graphHopperRouteClient,
                    pendingFinishUploadErrorState = pendingFinishUploadErrorState,
                    recordUploadClient = rideRecordUploadClient,
                    mediaUploadClient = rideMediaUploadClient,
                    simulationJobState = simulationJobState,
                    uploadProgressState = simulationRunIdState,
                    simulatedLocationState = simulatedLocationState,
                    trackMotionSnapshotState = trackMotionSnapshotState,
                    rejoinTrackMotionSnapshotState = rejoinTrackMotionSnapshotState,
                    activeRejoinTrackState = activeRejoinTrackState,
                    previousNavigationLocationState = previousNavigationLocationState,
                    navigationBearingDegreesState = navigationBearingDegreesState,
                    lastNavigationMovementAtMillisState = lastNavigationMovementAtMillisState,
                    rejoinRouteJobState = rejoinRouteJobState,
                    pendingMediaCaptureState = pendingMediaCaptureState,
                    captureRequestState = pendingMediaPermissionTypeState,
                    routeBuildClient = rejoinRouteBuildClient,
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
                routeTrackState = activeRejoinTrackState,
                nearestPointState = routeBuildTargetState,
                offRouteState = routeBuildModeActiveState,
                statusMessageState = trackMessageState,
                mapModeState = centerRequestState,
                stepState = simulationJobState,
                stepIndexState = simulationRunIdState,
                routeOptionsState = simulatedLocationState,
                scannerOpenState = qrScannerOpenState,
                dialogMessageState = pendingFinishUploadErrorState,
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
        "photo",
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
        "video",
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
    mapRevealUntil.value = now + 20_000L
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
    forceReload: Boolean,
    navigationEngine: MapLibreRouteNavigationEngine,
    mediaQueue: RideMediaQueue,
    captureStore: RideMediaCaptureStore,
    mediaPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    videoLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    photoLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    selectedTrackState: MutableState<GpxTrack?>,
    fileNameState: MutableState<String?>,
    deviceLocationsState: MutableState<List<DeviceLocation>>,
    selectedIndexState: MutableIntState,
    showRouteState: MutableState<Boolean>,
    statusTextState: MutableState<String?>,
    showSheetState: MutableState<Boolean>,
    selectedPointState: MutableState<GpxTrackPoint?>,
    searchQueryState: MutableState<String>,
    cameraPermittedState: MutableState<Boolean>,
    rideRecordingActiveState: MutableState<Boolean>,
    locationStatusState: MutableState<LocationStatus>,
    graphHopperClient: GraphHopperRouteClient,
    pendingFinishUploadErrorState: MutableState<String?>,
    recordUploadClient: RideRecordUploadClient,
    mediaUploadClient: RideMediaUploadClient,
    simulationJobState: MutableState<Job?>,
    uploadProgressState: MutableIntState,
    simulatedLocationState: MutableState<DeviceLocation?>,
    trackMotionSnapshotState: MutableState<TrackMotionSnapshot?>,
    rejoinTrackMotionSnapshotState: MutableState<TrackMotionSnapshot?>,
    activeRejoinTrackState: MutableState<GpxTrack?>,
    previousNavigationLocationState: MutableState<DeviceLocation?>,
    navigationBearingDegreesState: MutableState<Float?>,
    lastNavigationMovementAtMillisState: MutableState<Long?>,
    rejoinRouteJobState: MutableState<Job?>,
    pendingMediaCaptureState: MutableState<PendingRideMediaCapture?>,
    captureRequestState: MutableState<String?>,
    routeBuildClient: RouteBuildClient,
    addressSearchClient: AddressSearchClient,
) {
    // These states are read with .value during composition, so Compose tracks them and recomposes
    // this function when any of them changes. The other holders are only passed on to the actions,
    // which read them when invoked, so changes to them do not recompose this function.
    val selectedTrack = selectedTrackState.value
    val selectedFileName = fileNameState.value
    val deviceLocations = deviceLocationsState.value
    val selectedTrackIndex = selectedIndexState.intValue
    val showRoute = showRouteState.value
    val statusText = statusTextState.value
    val showBottomSheet = showSheetState.value
    val selectedPoint = selectedPointState.value
    val searchQuery = searchQueryState.value

    val onPickGpx = {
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
    val onCameraClick = {
        val hasCameraPermission = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.CAMERA,
        ) == PackageManager.PERMISSION_GRANTED
        if (hasCameraPermission) {
            // Already granted: the flag is set right away and no dialog is shown. Code that
            // observes cameraPermittedState responds to this write.
            cameraPermittedState.value = true
        } else {
            // Not granted: the system dialog is shown, and the answer only arrives in the result
            // callback registered with cameraPermissionLauncher, not here.
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }
    // The action is rebuilt only when one of these keys changes. The state holders are not keys
    // because the same MutableState objects persist across recompositions, and the action reads
    // their current values whenever it runs.
    val onPasteRoute = remember(clipboardManager, context, scope, routeImporter, trackRepository) {
        ImportServerRouteBundleFromClipboardAction(
            isDebugBuild = forceReload,
            clipboardManager = clipboardManager,
            context = context,
            trackMessage = fileNameState,
            scope = scope,
            serverRouteImporter = routeImporter,
            trackRepository = trackRepository,
            selectedTrack = selectedTrackState,
        )
    }
    // Keyed only on scope, context and navigationEngine. The clients and state holders given below
    // are captured from the composition in which one of those keys last changed.
    val onSearchRoute = remember(scope, context, navigationEngine) {
        StartSelectedTrackNavigationAction(
            scope = scope,
            selectedTrack = selectedTrackState,
            context = context,
            trackMessage = fileNameState,
            routeClient = graphHopperClient,
            routeNavigationEngine = navigationEngine,
            rideRecordingActive = rideRecordingActiveState,
            locationStatus = locationStatusState,
            recordedRideLocations = deviceLocationsState,
        )
    }
    val onBuildRoute = remember(context, routeImporter, scope, mediaQueue, navigationEngine, trackRepository) {
        FinishActiveRouteAction(
            context = context,
            serverRouteImporter = routeImporter,
            scope = scope,
            selectedTrack = selectedTrackState,
            rideRecordUploadInProgress = showRouteState,
            rideRecordingActive = rideRecordingActiveState,
            recordedRideLocations = deviceLocationsState,
            pendingFinishUploadError = pendingFinishUploadErrorState,
            trackMessage = fileNameState,
            rideMediaQueue = mediaQueue,
            rideSyncProgress = statusTextState,
            rideRecordUploadClient = recordUploadClient,
            rideMediaUploadClient = mediaUploadClient,
            pendingMediaCount = selectedIndexState,
            routeNavigationEngine = navigationEngine,
            trackRepository = trackRepository,
            simulationJob = simulationJobState,
            simulationRunId = uploadProgressState,
            simulatedLocation = simulatedLocationState,
            trackMotionSnapshot = trackMotionSnapshotState,
            rejoinTrackMotionSnapshot = rejoinTrackMotionSnapshotState,
            activeRejoinTrack = activeRejoinTrackState,
            previousNavigationLocation = previousNavigationLocationState,
            navigationBearingDegrees = navigationBearingDegreesState,
            lastNavigationMovementAtMillis = lastNavigationMovementAtMillisState,
            rejoinRouteJob = rejoinRouteJobState,
            routeBuildModeActive = showSheetState,
            routeBuildTarget = selectedPointState,
            routeBuildAddress = searchQueryState,
        )
    }
    // Both capture launchers and the gallery picker are passed in, along with captureRequestState
    // and captureResultState. These two states let a capture request started here be matched with
    // a result that arrives later through a launcher callback.
    val onRecordStart = remember(context, captureStore, mediaPermissionLauncher, videoLauncher, photoLauncher) {
        CaptureRidePhotoAction(
            context = context,
            mediaCameraPermissionLauncher = mediaPermissionLauncher,
            rideMediaCaptureStore = captureStore,
            selectedTrack = selectedTrackState,
            locationStatus = locationStatusState,
            trackMessage = fileNameState,
            pendingMediaCapture = pendingMediaCaptureState,
            videoCaptureLauncher = videoLauncher,
            photoCaptureLauncher = photoLauncher,
            pendingMediaPermissionType = captureRequestState,
        )
    }
    // Takes exactly the same arguments and keys as the start action, so both actions work on the
    // same capture store and capture states.
    val onRecordStop = remember(context, captureStore, mediaPermissionLauncher, videoLauncher, photoLauncher) {
        CaptureRideVideoAction(
            context = context,
            mediaCameraPermissionLauncher = mediaPermissionLauncher,
            rideMediaCaptureStore = captureStore,
            selectedTrack = selectedTrackState,
            locationStatus = locationStatusState,
            trackMessage = fileNameState,
            pendingMediaCapture = pendingMediaCaptureState,
            videoCaptureLauncher = videoLauncher,
            photoCaptureLauncher = photoLauncher,
            pendingMediaPermissionType = captureRequestState,
        )
    }
    // Keys and arguments match the build action. Each is a separate remembered object, so one
    // being rebuilt does not affect the other.
    val onUploadRecord = remember(context, routeImporter, scope, mediaQueue, navigationEngine, trackRepository) {
        SyncCurrentRideNowAction(
            context = context,
            serverRouteImporter = routeImporter,
            scope = scope,
            selectedTrack = selectedTrackState,
            rideRecordUploadInProgress = showRouteState,
            rideRecordingActive = rideRecordingActiveState,
            recordedRideLocations = deviceLocationsState,
            pendingFinishUploadError = pendingFinishUploadErrorState,
            trackMessage = fileNameState,
            rideMediaQueue = mediaQueue,
            rideSyncProgress = statusTextState,
            rideRecordUploadClient = recordUploadClient,
            rideMediaUploadClient = mediaUploadClient,
            pendingMediaCount = selectedIndexState,
            routeNavigationEngine = navigationEngine,
            trackRepository = trackRepository,
            simulationJob = simulationJobState,
            simulationRunId = uploadProgressState,
            simulatedLocation = simulatedLocationState,
            trackMotionSnapshot = trackMotionSnapshotState,
            rejoinTrackMotionSnapshot = rejoinTrackMotionSnapshotState,
            activeRejoinTrack = activeRejoinTrackState,
            previousNavigationLocation = previousNavigationLocationState,
            navigationBearingDegrees = navigationBearingDegreesState,
            lastNavigationMovementAtMillis = lastNavigationMovementAtMillisState,
            rejoinRouteJob = rejoinRouteJobState,
            routeBuildModeActive = showSheetState,
            routeBuildTarget = selectedPointState,
            routeBuildAddress = searchQueryState,
        )
    }
    // Not remembered. It only writes the query, and because searchQuery is read above, each
    // keystroke recomposes this function and sends the new text to the sheet; typing "a" and then
    // "ab" produces two recompositions.
    val onSearchChanged: (String) -> Unit = { query ->
        searchQueryState.value = query
    }
    // Keyed only on context. Besides context, it is given just the sheet, selection, query and
    // file-name states.
    val onSelectDevice = remember(context) {
        StartRouteBuildAction(
            context = context,
            routeBuildModeActive = showSheetState,
            routeBuildTarget = selectedPointState,
            routeBuildAddress = searchQueryState,
            trackMessage = fileNameState,
        )
    }
    // Has no keys, so a single instance is kept for as long as this composable stays at this
    // position. It uses only state holders, so it never needs to be rebuilt.
    val onClearSelection = remember {
        CancelRouteBuildAction(
            routeBuildModeActive = showSheetState,
            routeBuildTarget = selectedPointState,
            routeBuildAddress = searchQueryState,
            trackMessage = fileNameState,
        )
    }
    // Gets both graphHopperClient and routeBuildClient along with the address results and the
    // selected point, so a route can be built toward the selected point. It also gets routeState,
    // selectedTrackState and navigationEngine, which the route it builds can be written into.
    val onNavigate = remember(context, scope, trackRepository, navigationEngine) {
        BuildRouteToTargetAction(
            context = context,
            simulatedLocation = simulatedLocationState,
            locationStatus = locationStatusState,
            routeBuildTarget = selectedPointState,
            trackMessage = fileNameState,
            scope = scope,
            routeClient = graphHopperClient,
            routeBuildClient = routeBuildClient,
            trackRepository = trackRepository,
            routeNavigationEngine = navigationEngine,
            selectedTrack = selectedTrackState,
            rideRecordingActive = rideRecordingActiveState,
            recordedRideLocations = deviceLocationsState,
            routeBuildModeActive = showSheetState,
            routeBuildAddress = searchQueryState,
        )
    }
    // Has the same route dependencies as the navigate action, plus addressSearchClient and
    // searchQueryState, so it can run a search from the query text before building a route.
    val onLocate = remember(context, scope, trackRepository, navigationEngine) {
        BuildRouteToAddressAction(
            context = context,
            scope = scope,
            simulatedLocation = simulatedLocationState,
            locationStatus = locationStatusState,
            routeBuildAddress = searchQueryState,
            trackMessage = fileNameState,
            addressSearchClient = addressSearchClient,
            routeBuildTarget = selectedPointState,
            routeClient = graphHopperClient,
            routeBuildClient = routeBuildClient,
            trackRepository = trackRepository,
            routeNavigationEngine = navigationEngine,
            selectedTrack = selectedTrackState,
            rideRecordingActive = rideRecordingActiveState,
            recordedRideLocations = deviceLocationsState,
            routeBuildModeActive = showSheetState,
        )
    }

    // Only plain values and callbacks reach the sheet, so every change to screen state goes
    // through the actions above. deviceLocationCount comes from the list size, which is 0 when the
    // list is empty. hasSelectedPoint reduces the nullable point to a Boolean, and the sheet gets
    // statusText as its warningText.
    GpxTrackSheetContent(
        track = selectedTrack,
        subtitle = selectedFileName,
        onImportTrack = onPickGpx,
        onScanQr = onCameraClick,
        onPasteLink = onPasteRoute,
        showPasteLink = forceReload,
        onStartNavigation = onSearchRoute,
        onFinishRoute = onBuildRoute,
        pointCount = deviceLocations.size,
        syncCount = selectedTrackIndex,
        isUploading = showRoute,
        note = statusText,
        onCapturePhoto = onRecordStart,
        onCaptureVideo = onRecordStop,
        onSyncRide = onUploadRecord,
        showRouteBuilder = showBottomSheet,
        canBuildRoute = selectedPoint != null,
        routeBuildAddress = searchQuery,
        onRouteBuildAddressChange = onSearchChanged,
        onStartRouteBuild = onSelectDevice,
        onCancelRouteBuild = onClearSelection,
        onBuildRouteToTarget = onNavigate,
        onBuildRouteToAddress = onLocate,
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
fun NavigatorScreen(
    isRideActive: Boolean = false,
    activeTrack: GpxTrack? = null,
    motion: TrackMotionSnapshot? = null,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on context, so a new controller is built only when the composition's context changes.
    // The controller itself receives the application context rather than the composition's
    // context.
    val controller = remember(context) { DeviceLocationController(context.applicationContext) }
    // collectAsState recomposes this screen on every emission. It is used to pick the status
    // card's content and is passed to the ride view.
    val status by controller.status.collectAsState()
    // Stays null until the first fix arrives. While it is null, the speed row is not drawn and the
    // map-mode button is disabled.
    val location by controller.location.collectAsState()
    // The repository and the route client share the application context, and the client is handed
    // this same repository instance.
    val repository = remember(context) { GpxTrackRepository(context.applicationContext) }
    // Remembered without keys, so the instance is kept across recompositions for as long as this
    // call stays in the composition.
    val importer = remember { ServerRouteImporter() }
    val routeClient = remember(context) { GraphHopperRouteClient(repository, context.applicationContext) }
    val routeEngine = remember { MapLibreRouteNavigationEngine() }
    // Each holder below is remembered once and passed as the MutableState object itself, not its
    // value. Helpers that assign to .value therefore trigger recomposition of whatever reads it
    // here.
    val trackState = remember { mutableStateOf<GpxTrack?>(null) }
    val selectedTrackState = remember { mutableStateOf<GpxTrack?>(null) }
    val routeTrackState = remember { mutableStateOf<GpxTrack?>(null) }
    val lastRouteState = remember { mutableStateOf<GeneratedGpxFile?>(null) }
    val nearestPointState = remember { mutableStateOf<GpxTrackPoint?>(null) }
    val offRouteState = remember { mutableStateOf(false) }
    val statusMessageState = remember { mutableStateOf<String?>(null) }
    // An integer mode is passed straight to the map as followMode. Only the value 1 is treated as
    // following by this screen.
    val mapModeState = remember { mutableIntStateOf(0) }
    val compassState = remember { mutableStateOf<Float?>(null) }
    val motionState = remember { mutableStateOf<TrackMotionSnapshot?>(null) }
    val stepState = remember { mutableStateOf<NavigationStep?>(null) }
    // Starts at -1, before any step index has been assigned.
    val stepIndexState = remember { mutableIntStateOf(-1) }
    val routeOptionsState = remember { mutableStateOf<List<RouteAlternative>>(emptyList()) }
    val scannerOpenState = remember { mutableStateOf(false) }
    val dialogMessageState = remember { mutableStateOf<String?>(null) }
    val dialogExtraState = remember { mutableStateOf<String?>(null) }
    val dialogLocationState = remember { mutableStateOf(false) }
    val dialogRouteState = remember { mutableStateOf(false) }
    val dialogTrackState = remember { mutableStateOf(false) }
    val dialogSpeedState = remember { mutableStateOf(false) }
    val dialogAscentState = remember { mutableStateOf(false) }
    val dialogDescentState = remember { mutableStateOf(false) }
    val dialogOffRouteState = remember { mutableStateOf(false) }
    var showElevation by remember { mutableStateOf(false) }
    // Recomputed on every recomposition from the current mode value.
    val isFollowing = mapModeState.intValue == 1
    // Flips between 0 and 1. Any mode other than 1 counts as not following, so a mode of 2, for
    // example, becomes 1 on the next tap.
    val onToggleFollowing: () -> Unit = { mapModeState.intValue = if (isFollowing) 0 else 1 }
    // A route request is enabled only when a track is selected.
    val routeEnabled = selectedTrackState.value != null
    // The button also stays visible when only a route track exists. In that case startRoute and
    // routeButtonLabel receive routeEnabled = false.
    val showRouteButton = routeEnabled || routeTrackState.value != null

    // The callback runs with the user's answer. Only a grant starts the controller; a denial
    // leaves it as it was.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { isGranted ->
        if (isGranted) controller.start()
    }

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
                    deviceSpeedMetersPerSecond = location?.speedMetersPerSecond,
                    motion = motion,
                    onStop = remember { {
                        lastRouteState.value = null
                        trackState.value = null
                    } },
                    modifier = Modifier.fillMaxSize(),
                )
            } else {
                // The map reads the selected track, the route track, the nearest point and the
                // off-route flag from the holders, so any helper that writes them redraws the map.
                MapLibreMap(
                    deviceLocation = location,
                    selectedTrack = selectedTrackState.value,
                    routeTrack = routeTrackState.value,
                    nearestPoint = nearestPointState.value,
                    isOffRoute = offRouteState.value,
                    onLocationSelected = remember(context) {
                        { point ->
                            nearestPointState.value = point
                        }
                    },
                    followMode = mapModeState.intValue,
                    showElevation = showElevation,
                    compassBearing = compassState.value,
                    isFollowing = isFollowing,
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
                                    bearing = compassState.value ?: 0f,
                                )

                                // Copied into a local val so the null check below smart-casts it.
                                val selectedTrack = selectedTrackState.value
                                // There are three layouts. Elevation on with a track shows the
                                // track name, grade, speed, ascent and descent. A track without
                                // elevation shows speed, ascent and descent. No track shows speed
                                // only. With no motion snapshot, ascent and descent both read 0.
                                if (showElevation && selectedTrack != null) {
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
                                                gradeDegrees = motionState.value?.gradeDegrees,
                                            )
                                            SpeedWithElevationIndicators(
                                                speedMetersPerSecond = it.speedMetersPerSecond,
                                                ascentMeters = motionState.value?.ascentMeters ?: 0,
                                                descentMeters = motionState.value?.descentMeters ?: 0,
                                            )
                                        }
                                    }
                                } else if (selectedTrack != null) {
                                    SpeedWithElevationIndicators(
                                        speedMetersPerSecond = it.speedMetersPerSecond,
                                        ascentMeters = motionState.value?.ascentMeters ?: 0,
                                        descentMeters = motionState.value?.descentMeters ?: 0,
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
                            status = status,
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
                                // Keyed on routeEnabled and scope, because the lambda captures
                                // routeEnabled by value. The holders it uses are stable remembered
                                // objects.
                                FilledTonalButton(
                                    onClick = remember(routeEnabled, scope) {
                                        {
                                            // The holders are handed over so route results, steps
                                            // and alternatives can be written back into this
                                            // screen's state.
                                            startRoute(
                                                routeEnabled,
                                                stepState,
                                                stepIndexState,
                                                scope,
                                                selectedTrackState,
                                                routeClient,
                                                routeOptionsState,
                                            )
                                        }
                                    },
                                ) {
                                    Text(routeButtonLabel(routeEnabled))
                                }
                            }
                            // Switches between follow mode 1 and mode 0, and recenterIcon picks
                            // its icon from the same isFollowing value.
                            FilledTonalIconButton(
                                onClick = onToggleFollowing,
                                modifier = Modifier.size(48.dp),
                            ) {
                                recenterIcon(isFollowing)
                            }
                            // Enabled only once a location fix exists. The mode change is done by
                            // toggleMapMode on the shared mode holder.
                            FilledTonalIconButton(
                                onClick = remember { { toggleMapMode(mapModeState) } },
                                modifier = Modifier.size(48.dp),
                                enabled = location != null,
                            ) {
                                Icon(Icons.Filled.LocationOn, contentDescription = null)
                            }
                        }
                        // The moving profile needs both the elevation view and a motion snapshot.
                        // Without a snapshot nothing is drawn here.
                        if (showElevation) {
                            motionState.value?.let { snapshot ->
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
            if (scannerOpen(scannerOpenState)) {
                // Scanned text is passed with the context, scope, importer, repository and the
                // scanner, status and selected-track holders, so onQrScanned can close the
                // scanner, report status and set the selected track.
                QrScannerOverlay(
                    onResult = remember(context, scope, importer, repository) {
                        { text ->
                            onQrScanned(
                                context,
                                scannerOpenState,
                                statusMessageState,
                                scope,
                                importer,
                                repository,
                                selectedTrackState,
                                text,
                            )
                        }
                    },
                    onClose = remember { { closeScanner(scannerOpenState) } },
                )
            }

            // The dialog is shown whenever a message is set. Clearing dialogMessageState removes
            // it on the next recomposition.
            dialogMessage(dialogMessageState)?.let { message ->
                AlertDialog(
                    onDismissRequest = remember(context) {
                        { dismissDialog(context, dialogMessageState, dialogExtraState, statusMessageState) }
                    },
                    confirmButton = {
                        dialogConfirmButton(
                            context,
                            routeEngine,
                            repository,
                            dialogExtraState,
                            dialogLocationState,
                            dialogRouteState,
                            dialogMessageState,
                            stepState,
                            stepIndexState,
                            routeOptionsState,
                            motionState,
                            dialogTrackState,
                            routeTrackState,
                            dialogSpeedState,
                            compassState,
                            dialogAscentState,
                            dialogDescentState,
                            selectedTrackState,
                            offRouteState,
                            nearestPointState,
                            dialogOffRouteState,
                            statusMessageState,
                        )
                    },
                    dismissButton = {
                        dialogDismissButton(context, dialogMessageState, dialogExtraState, statusMessageState)
                    },
                    title = { Text("Route") },
                    text = { dialogText(message) },
                )
            }
        }
    }
}

/**
 * Asks for fine location only. The answer arrives in the launcher's callback in NavigatorScreen.
 */
private fun requestLocationPermission(
    launcher: ManagedActivityResultLauncher<String, Boolean>,
) {
    launcher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
}

/**
 * Builds a package: URI from this app's package name, so the system opens this app's details page.
 */
private fun openAppSettings(context: Context) {
    val intent = Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.fromParts("package", context.packageName, null),
    )
    context.startActivity(intent)
}

/**
 * Opens the system-wide location source settings rather than this app's own settings.
 */
private fun openLocationSettings(context: Context) {
    context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
}

/**
 * Stop runs before start, so the controller goes through a full restart instead of a start call on
 * an already running instance.
 */
private fun retryLocation(controller: DeviceLocationController, context: Context) {
    controller.stop()
    controller.start()
}

/**
 * These thin accessors read or write .value. When called during composition, reading subscribes
 * the caller to later changes.
 */
private fun scannerOpen(state: MutableState<Boolean>): Boolean = state.value
private fun closeScanner(state: MutableState<Boolean>) { state.value = false }
private fun dialogMessage(state: MutableState<String?>): String? = state.value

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

private fun openLocationSettings(context: Context) {
    // The intent has no `FLAG_ACTIVITY_NEW_TASK`, so `context` has to be an Activity context.
    // Starting an activity this way from a non-Activity context throws on Android.
    context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
}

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
    Icon(
        painter = painterResource(
            if (isDarkModeOn) R.drawable.ic_light_mode
            else R.drawable.ic_dark_mode,
        ),
        contentDescription = stringResource(
            if (isDarkModeOn) R.string.switch_to_light_theme
            else R.string.switch_to_dark_theme,
        ),
    )
}

private fun incrementCounter(state: MutableIntState) {
    // Reads the current value and writes back one more, so 3 becomes 4. Every call gives a new
    // value that anything watching the counter will see.
    writeCounter(state, readCounter(state) + 1)
}

private fun onScanResult(
    context: Context,
    showScannerState: MutableState<Boolean>,
    errorMessageState: MutableState<String>,
    scope: CoroutineScope,
    importer: ServerRouteImporter,
    repository: GpxTrackRepository,
    routePathState: MutableState<GpxTrack?>,
    scanned: String,
) {
    // The scanner is shut before the result is checked, so the dialog closes whether or not the
    // scan is valid.
    setDialogOpen(showScannerState, false)
    val url = routeImportBundleUrl(scanned)
    // A null URL means the scanned text was not a route bundle link. The invalid-scan message is
    // shown and nothing is imported.
    if (url == null) {
        setErrorMessage(errorMessageState, context.getString(R.string.qr_scan_invalid))
        return
    }
    // The import runs in the given scope. Its results reach the screen through `routePathState`
    // and `errorMessageState`.
    importServerRouteBundle(
        scope,
        context,
        errorMessageState,
        importer,
        repository,
        routePathState,
        url,
    )
}

private fun closeScanner(showScannerState: MutableState<Boolean>) {
    setDialogOpen(showScannerState, false)
}

@Composable
private fun FinishRideButton(
    context: Context,
    navigationEngine: MapLibreRouteNavigationEngine,
    trackRepository: GpxTrackRepository,
    routePathState: MutableState<GpxTrack?>,
    simulatedTrackState: MutableState<GpxTrack?>,
    simulationJobState: MutableState<Job?>,
    lastDeviceLocationState: MutableState<DeviceLocation?>,
    pendingRouteUrlState: MutableState<String?>,
    clearMapFlag: MutableIntState,
    showScannerState: MutableState<Boolean>,
    uploadInProgressState: MutableState<Boolean>,
    uploadCompletedState: MutableState<Boolean>,
    uploadStatusMessageState: MutableState<String>,
    errorMessageState: MutableState<String>,
    exportCaptureJobState: MutableState<Job?>,
    recordedTrackState: MutableState<GpxTrack?>,
    captureProgressState: MutableState<Float>,
    gpxFileNameState: MutableState<String>,
    distanceToGoalKmState: MutableState<Double?>,
    distanceAlongRouteKmState: MutableState<Double?>,
    hasPreviewTrackState: MutableState<Boolean>,
    primaryMapDarkMapState: MutableState<Boolean>,
) {
    // The keys are only `context`, `navigationEngine` and `trackRepository`. The state holders are
    // captured from the composition that built the lambda, so if a holder is swapped without a key
    // changing, the old holder stays in use.
    val onClick = remember(context, navigationEngine, trackRepository) {
        {
            // Every route, simulation, upload, export, distance, preview and map-theme holder is
            // passed along, so finishing a ride can reset them all in one call.
            completeActiveRoute(
                context,
                navigationEngine,
                trackRepository,
                routePathState,
                simulatedTrackState,
                simulationJobState,
                lastDeviceLocationState,
                pendingRouteUrlState,
                clearMapFlag,
                showScannerState,
                uploadInProgressState,
                uploadCompletedState,
                uploadStatusMessageState,
                errorMessageState,
                exportCaptureJobState,
                recordedTrackState,
                captureProgressState,
                gpxFileNameState,
                distanceToGoalKmState,
                distanceAlongRouteKmState,
                hasPreviewTrackState,
                primaryMapDarkMapState,
            )
        }
    }
    TextButton(onClick = onClick) {
        Text(stringResource(R.string.finish_ride))
    }
}

@Composable
private fun StatusText(errorMessage: String) {
    Text(errorMessage)
}

private fun onRideFinished(
    context: Context,
    pendingRouteUrlState: MutableState<String?>,
    uploadInProgressState: MutableState<Boolean>,
    uploadStatusMessageState: MutableState<String>,
) {
    // Clears the pending route, marks the upload busy, then shows the wait message. The UI then
    // shows the waiting state with no route pending.
    setPendingRoute(pendingRouteUrlState, null)
    setBusy(uploadInProgressState, true)
    setErrorMessage(uploadStatusMessageState, context.getString(R.string.ride_finish_wait_upload))
}

@Composable
private fun UploadRideButton(
    context: Context,
    pendingRouteUrlState: MutableState<String?>,
    uploadInProgressState: MutableState<Boolean>,
    uploadStatusMessageState: MutableState<String>,
) {
    // Keyed only on `context`, so the three state holders are captured once, as in
    // `FinishRideButton`.
    val onClick = remember(context) {
        {
            onUploadRideFinished(
                context = context,
                pendingRouteUrlState = pendingRouteUrlState,
                uploadInProgressState = uploadInProgressState,
                uploadStatusMessageState = uploadStatusMessageState,
            )
        }
    }
    TextButton(onClick = onClick) {
        Text(stringResource(R.string.ride_finish_button))
    }
}

private fun onUploadRideFinished(
    context: Context,
    pendingRouteUrlState: MutableState<String?>,
    uploadInProgressState: MutableState<Boolean>,
    uploadStatusMessageState: MutableState<String>,
) {
    // Same three steps as `onRideFinished`: clear the pending URL, mark the upload busy, then show
    // the wait-for-upload message.
    setPendingRoute(pendingRouteUrlState, null)
    setBusy(uploadInProgressState, true)
    setErrorMessage(uploadStatusMessageState, context.getString(R.string.ride_finish_wait_upload))
}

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
private suspend fun simulateTrackMovement(
    track: GpxTrack,
    routeClient: GraphHopperRouteClient,
    onLocation: (DeviceLocation) -> Unit,
) {
    val points = track.points
    // A track with fewer than two points has no segment to move along, so nothing is emitted.
    if (points.size < 2) return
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
        delay(1000L)
        speedMetersPerSecond = debugSimulationSpeedMetersPerSecond()
        // Distance to advance during this one-second tick.
        var remaining = 1.0 * speedMetersPerSecond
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
    // Any exception from routing or conversion becomes null through getOrNull.
    val returnTrack = runCatching {
        withContext(Dispatchers.IO) {
            val route = routeClient.routeForPoints(
                start = start.copy(elevationMeters = 0.0),
                end = joinPoint.point,
                vehicleProfile = "gravel"
            )
            route.toGpxTrack(
                id = "debug-return-$importedAtMillis",
                name = "Debug return",
                importedAtMillis = importedAtMillis
            )
        }
    }.getOrNull() ?: return null
    return DebugReturnTrack(
        track = returnTrack,
        rejoinDistanceMeters = joinPoint.progressMeters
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
                end = endPoint,
                vehicleProfile = "gravel"
            )
            route.toGpxTrack(
                id = "debug-off-route-$importedAtMillis",
                name = "Debug off-route",
                importedAtMillis = importedAtMillis
            )
        }
    }.getOrNull() ?: return null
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
    if (points.size < 2) return null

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
                segmentTraveledMeters = localDistanceMeters.coerceAtLeast(0.0)
            )
        }
        traveledMeters = nextTraveledMeters
    }
    // Past the end, segmentIndex is lastIndex and the bearing follows the final segment.
    return DebugTrackPosition(
        point = last(),
        bearingDegrees = this[lastIndex - 1].bearingDegreesTo(last()),
        segmentIndex = lastIndex,
        segmentTraveledMeters = 0.0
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
        timeMillis = System.currentTimeMillis(),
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
