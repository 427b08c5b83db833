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
package com.solrilix.ui.screen

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.solrilix.location.DeviceLocationController
import com.solrilix.map.MapLibreMap
import com.solrilix.navigation.GraphHopperRouteClient
import com.solrilix.navigation.MapLibreRouteNavigationEngine
import com.solrilix.tracks.GpxTrack
import com.solrilix.tracks.GpxTrackPoint
import com.solrilix.tracks.GpxTrackRepository
import com.solrilix.tracks.ServerRouteImporter
import com.solrilix.tracks.TrackMotionSnapshot
import com.solrilix.ui.components.BatterySaverRideScreen
import com.solrilix.ui.components.GradeIndicator
import com.solrilix.ui.components.LocationStatusCard
import com.solrilix.ui.components.MiniCompass
import com.solrilix.ui.components.MovingElevationProfile
import com.solrilix.ui.components.QrScannerOverlay
import com.solrilix.ui.components.RideTrackStatus
import com.solrilix.ui.components.SpeedIndicator
import com.solrilix.ui.components.SpeedWithElevationIndicators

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
