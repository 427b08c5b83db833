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
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.MediaStore
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.BottomSheetScaffold
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.rememberBottomSheetScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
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
import com.solrilix.location.distanceMetersTo
import com.solrilix.navigation.AddressSearchClient
import com.solrilix.navigation.GraphHopperRouteClient
import com.solrilix.navigation.MapLibreRouteNavigationEngine
import com.solrilix.navigation.RouteBuildClient
import com.solrilix.tracks.GpxTrack
import com.solrilix.tracks.GpxTrackRepository
import com.solrilix.tracks.RideMediaCaptureStore
import com.solrilix.tracks.RideMediaQueue
import com.solrilix.tracks.RideMediaUploadClient
import com.solrilix.tracks.RideRecordUploadClient
import com.solrilix.tracks.ServerRouteImporter
import com.solrilix.tracks.TrackMotionSnapshot
import com.solrilix.tracks.motionSnapshotAt
import com.solrilix.tracks.rejoinPointForLocation
import com.solrilix.util.hasLocationPermission
import kotlinx.coroutines.CancellationException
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
    var locationStatus by remember {
        mutableStateOf<LocationStatus>(
            if (context.hasLocationPermission()) {
                LocationStatus.Locating
            } else {
                LocationStatus.PermissionRequired
            },
        )
    }
    var locationPermissionVersion by remember { mutableIntStateOf(0) }
    var selectedTrack by remember { mutableStateOf<GpxTrack?>(null) }
    var overrideLocation by remember { mutableStateOf(false) }
    var overrideReason by remember { mutableStateOf<String?>(null) }
    var pendingTrackImportType by remember { mutableStateOf("") }
    var trackMessage by remember { mutableStateOf<String?>(null) }
    var trackMotionSnapshot by remember { mutableStateOf<TrackMotionSnapshot?>(null) }
    var rejoinTrackMotionSnapshot by remember { mutableStateOf<TrackMotionSnapshot?>(null) }
    var activeRejoinTrack by remember { mutableStateOf<GpxTrack?>(null) }
    // The last fix seen by the bearing effect, used to compute a bearing between consecutive fixes
    // when GPS gives none.
    var previousNavigationLocation by remember { mutableStateOf<DeviceLocation?>(null) }
    var navigationBearingDegrees by remember { mutableStateOf<Float?>(null) }
    var lastNavigationMovementAtMillis by remember { mutableStateOf<Long?>(null) }
    var rejoinRouteJob by remember { mutableStateOf<Job?>(null) }
    // Starting at zero makes the first rejoin pass the cooldown check, because a real location
    // timestamp minus zero far exceeds 30 s.
    var lastRejoinRouteStartedAtMillis by remember { mutableStateOf(0L) }
    // Battery saver compares these two values. The clock is state, so each tick recomposes and
    // re-evaluates whether the reveal window has ended.
    var mapRevealUntilMillis by remember { mutableStateOf(0L) }
    var mapRevealClockMillis by remember { mutableStateOf(System.currentTimeMillis()) }
    var simulatedLocation by remember { mutableStateOf<DeviceLocation?>(null) }
    var simulationJob by remember { mutableStateOf<Job?>(null) }
    var simulationRunId by remember { mutableIntStateOf(0) }
    var rideRecordingActive by remember { mutableStateOf(false) }
    var recordedRideLocations by remember { mutableStateOf<List<DeviceLocation>>(emptyList()) }
    var rideRecordUploadInProgress by remember { mutableStateOf(false) }
    var pendingMediaCount by remember { mutableIntStateOf(0) }
    var rideMediaTransientMessage by remember { mutableStateOf<String?>(null) }
    // Holds the capture target between launching the camera and receiving its result, because the
    // result callback reads it.
    var pendingMediaCapture by remember { mutableStateOf<PendingRideMediaCapture?>(null) }
    // Camera permission handshake: the requested type is parked here before the request, then
    // moved into the granted value, which an effect consumes.
    var pendingMediaPermissionType by remember { mutableStateOf<String?>(null) }
    var grantedMediaPermissionType by remember { mutableStateOf<String?>(null) }
    var pendingFinishUploadError by remember { mutableStateOf<String?>(null) }
    var notificationPermissionRequested by remember { mutableStateOf(false) }
    // Created once. Its callback writes every status change into locationStatus, which drives the
    // rest of the screen.
    val controller = remember {
        DeviceLocationController(context) { status ->
            locationStatus = status
        }
    }

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { grants ->
        val granted = grants[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            grants[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        // Either fine or coarse location counts as granted. The controller starts only after a
        // grant.
        locationStatus = if (granted) LocationStatus.Locating else LocationStatus.PermissionRequired
        if (granted) {
            controller.start()
        }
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
        val mediaType = pendingMediaPermissionType
        pendingMediaPermissionType = null
        if (granted && mediaType != null) {
            // Capture is not started here. The granted type is handed to the effect keyed on it,
            // which starts the capture.
            grantedMediaPermissionType = mediaType
        } else if (mediaType != null) {
            trackMessage = context.getString(R.string.ride_media_notification_permission_denied)
        }
    }

    // Completes the photo with the capture parked before launch and the currently selected track.
    // The result code tells it whether the camera succeeded.
    val takePhotoLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        completeRideMediaCapture(
            context = context,
            rideMediaQueue = rideMediaQueue,
            capture = pendingMediaCapture,
            track = selectedTrack,
            resultCode = result.resultCode,
            successMessageRes = R.string.photo_saved,
            onTrackMessage = { trackMessage = it },
            onPendingMediaCountChanged = { pendingMediaCount = it },
        )
        // Cleared after every result, success or cancel, so a later capture never reuses this
        // target.
        pendingMediaCapture = null
    }

    // Same completion as for photos, with the video success message.
    val takeVideoLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        completeRideMediaCapture(
            context = context,
            rideMediaQueue = rideMediaQueue,
            capture = pendingMediaCapture,
            track = selectedTrack,
            resultCode = result.resultCode,
            successMessageRes = R.string.video_saved,
            onTrackMessage = { trackMessage = it },
            onPendingMediaCountChanged = { pendingMediaCount = it },
        )
        pendingMediaCapture = null
    }

    // A null uri means the picker was cancelled, and nothing happens.
    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri != null) {
            scope.launch {
                // The old message is cleared before the import so a stale error does not linger.
                trackMessage = null
                runCatching {
                    // The file is read on the IO dispatcher. The result is assigned back in the
                    // screen's own scope.
                    withContext(Dispatchers.IO) {
                        trackRepository.importGpx(uri)
                    }
                }.onSuccess { track ->
                    selectedTrack = track
                }.onFailure { failure ->
                    trackMessage = failure.message ?: context.getString(R.string.unknown_error)
                }
            }
        }
    }

    // Opens the camera for a photo or a short video tied to the selected track and current position.
    fun startMediaCapture(mediaType: String) {
        val track = selectedTrack
        // Uses the real device fix from locationStatus, never the simulated one, so media is
        // tagged only with an actual position.
        val location = (locationStatus as? LocationStatus.Available)?.location
        if (track == null || location == null) {
            trackMessage = context.getString(R.string.ride_media_location_required)
            return
        }
        // The output target is created before launch so its uri can go both into the camera intent
        // and into the pending capture.
        val target = rideMediaCaptureStore.createCaptureTarget(mediaType)
        // Stored before launching because the result callback reads pendingMediaCapture to
        // complete the capture.
        pendingMediaCapture = PendingRideMediaCapture(
            trackId = track.id,
            mediaType = mediaType,
            uri = target.uri,
            location = location,
        )
        // Only the video type opens the video recorder. Any other type, including photo, takes the
        // still-image branch.
        if (mediaType == RIDE_MEDIA_TYPE_VIDEO) {
            takeVideoLauncher.launch(
                Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, target.uri)
                    .putExtra(MediaStore.EXTRA_DURATION_LIMIT, RIDE_VIDEO_DURATION_LIMIT_SECONDS)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION),
            )
        } else {
            takePhotoLauncher.launch(
                Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, target.uri)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION),
            )
        }
    }

    // Shows an in-progress message, then selects the imported track or shows the failure message,
    // with a fallback when the exception has none.
    fun importServerRouteBundle(bundleUrl: String) {
        scope.launch {
            trackMessage = context.getString(R.string.server_route_import_inProgress)
            runCatching {
                serverRouteImporter.importBundle(bundleUrl)
            }.onSuccess { importedTrack ->
                selectedTrack = importedTrack
            }.onFailure { failure ->
                trackMessage = failure.message ?: context.getString(R.string.server_route_import_failed)
            }
        }
    }

    // Resetting the key to null after use means a later grant of the same type changes the key
    // again and restarts capture.
    LaunchedEffect(grantedMediaPermissionType) {
        val mediaType = grantedMediaPermissionType ?: return@LaunchedEffect
        grantedMediaPermissionType = null
        startMediaCapture(mediaType)
    }

    // Location updates follow the lifecycle: they start on ON_START only when permission is held
    // and stop on ON_STOP. Disposal also stops them, so leaving the screen never leaves updates
    // running.
    DisposableEffect(lifecycle, controller) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> if (context.hasLocationPermission()) controller.start()
                Lifecycle.Event.ON_STOP -> controller.stop()
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            controller.stop()
        }
    }

    // Stops the navigation engine when the screen leaves composition.
    DisposableEffect(routeNavigationEngine) {
        onDispose {
            routeNavigationEngine.stop()
        }
    }

    // Runs once. selectedTrack is checked after the IO read, so a track picked during the read is
    // not replaced by the stored one.
    LaunchedEffect(Unit) {
        val storedTrack = withContext(Dispatchers.IO) {
            trackRepository.getActiveTrack()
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
        importServerRouteBundle(bundleUrl)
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
                    val featureCollection = graphHopperRouteClient.route(
                        start = location,
                        destination = rejoinPoint,
                        profile = REJOIN_GRAPH_HOPPER_PROFILE,
                    )
                    routeNavigationEngine.toGpxTrack(featureCollection)
                }
                activeRejoinTrack = rejoinTrack
                trackMessage = context.getString(R.string.route_source_rejoin_enabled)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (failure: Exception) {
                trackMessage = failure.message ?: context.getString(R.string.unknown_error)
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
                NavigatorSheetContent(
                    track = selectedTrack,
                    locationStatus = locationStatus,
                    trackMessage = trackMessage,
                    isRecording = rideRecordingActive,
                    recordedRideLocations = recordedRideLocations,
                    rideRecordUploadInProgress = rideRecordUploadInProgress,
                    pendingMediaCount = pendingMediaCount,
                    pendingFinishUploadError = pendingFinishUploadError,
                    onImportGpx = { importLauncher.launch(arrayOf("*/*")) },
                    onImportRouteFromClipboard = {
                        val bundleUrl = clipboardManager.getText()?.text?.trim()
                        if (!bundleUrl.isNullOrEmpty()) {
                            // Clipboard text is trimmed, and empty or missing text is ignored.
                            importServerRouteBundle(bundleUrl)
                        }
                    },
                    onStartRecording = {
                        recordedRideLocations = emptyList()
                        pendingFinishUploadError = null
                        rideRecordingActive = true
                    },
                    onStopRecording = {
                        rideRecordingActive = false
                    },
                    onCaptureMedia = { mediaType ->
                        val permission = Manifest.permission.CAMERA
                        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                            // With camera permission already granted, capture starts at once.
                            // Otherwise the type waits for the permission result.
                            startMediaCapture(mediaType)
                        } else {
                            pendingMediaPermissionType = mediaType
                            mediaPermissionLauncher.launch(permission)
                        }
                    },
                    onRequestNotificationPermission = {
                        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    },
                )
            },
            modifier = Modifier.fillMaxSize(),
            scaffoldState = sheetState,
            sheetPeekHeight = 70.dp,
        ) { innerPadding ->
            NavigatorMapStage(
                modifier = Modifier.padding(innerPadding),
                track = displayTrack,
                trackMotion = displayMotion,
                locationStatus = displayLocationStatus,
                location = currentLocation,
                directionDegrees = navigationBearingDegrees,
                navigationModeActive = navigationModeActive,
                isMapZoomedOut = batterySaverActive,
                simulationRunning = simulationRunning,
                darkTheme = darkTheme,
                onToggleTheme = onToggleTheme,
                isRecording = rideRecordingActive,
                recordedRidePoints = recordedRideLocations,
                onRevealMap = {
                    val now = System.currentTimeMillis()
                    mapRevealClockMillis = now
                    mapRevealUntilMillis = now + MAP_REVEAL_DURATION_MILLIS
                },
                onLocateMe = {
                    if (context.hasLocationPermission()) {
                        controller.start()
                    } else {
                        permissionLauncher.launch(
                            arrayOf(
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                            ),
                        )
                    }
                },
            )
        }
    }
}
