/*
 * Builds the navigator's bottom-sheet content by reading a handful of screen states and creating
 * one action object per sheet button. Each action is handed the mutable state holders it needs, so
 * the sheet only gets plain values and callbacks while the actions write results back into the
 * shared states. Those writes recompose this function, which then passes fresh values to the
 * sheet. Most actions are remembered against the launchers, clients and scope they use, so they
 * stay the same across recompositions until one of those keys changes.
 */
package com.solrilix.ui.screen

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ClipboardManager
import androidx.core.content.ContextCompat
import com.solrilix.navigation.AddressSearchClient
import com.solrilix.navigation.GraphHopperRouteClient
import com.solrilix.navigation.MapLibreRouteNavigationEngine
import com.solrilix.navigation.RouteBuildClient
import com.solrilix.tracks.DeviceLocation
import com.solrilix.tracks.GpxTrack
import com.solrilix.tracks.GpxTrackPoint
import com.solrilix.tracks.GpxTrackRepository
import com.solrilix.tracks.RideMediaCaptureStore
import com.solrilix.tracks.RideMediaQueue
import com.solrilix.tracks.RideMediaUploadClient
import com.solrilix.tracks.RideRecordUploadClient
import com.solrilix.tracks.ServerRouteImporter
import com.solrilix.ui.components.GpxTrackSheetContent
import kotlinx.coroutines.CoroutineScope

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
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    videoLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    galleryLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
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
    routeState: MutableState<Route?>,
    routeBuildingState: MutableState<Boolean>,
    graphHopperClient: GraphHopperRouteClient,
    uploadState: MutableState<UploadState>,
    recordUploadClient: RideRecordUploadClient,
    mediaUploadClient: RideMediaUploadClient,
    pendingUploadState: MutableState<Boolean>,
    uploadProgressState: MutableIntState,
    addressResultsState: MutableState<List<AddressSuggestion>>,
    navigationActiveState: MutableState<Boolean>,
    mediaStatusState: MutableState<MediaUploadStatus?>,
    captureActiveState: MutableState<Boolean>,
    errorMessageState: MutableState<String?>,
    warningState: MutableState<String?>,
    busyState: MutableState<Boolean>,
    sheetExpandedState: MutableState<Boolean>,
    captureResultState: MutableState<MediaCaptureResult?>,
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
        PasteRouteAction(
            forceReload = forceReload,
            clipboardManager = clipboardManager,
            context = context,
            fileNameState = fileNameState,
            scope = scope,
            routeImporter = routeImporter,
            trackRepository = trackRepository,
            selectedTrackState = selectedTrackState,
        )
    }
    // Keyed only on scope, context and navigationEngine. The clients and state holders given below
    // are captured from the composition in which one of those keys last changed.
    val onSearchRoute = remember(scope, context, navigationEngine) {
        SearchRouteAction(
            scope = scope,
            selectedTrackState = selectedTrackState,
            context = context,
            fileNameState = fileNameState,
            graphHopperClient = graphHopperClient,
            navigationEngine = navigationEngine,
            routeState = routeState,
            routeBuildingState = routeBuildingState,
            deviceLocationsState = deviceLocationsState,
        )
    }
    val onBuildRoute = remember(context, routeImporter, scope, mediaQueue, navigationEngine, trackRepository) {
        BuildRouteAction(
            context = context,
            routeImporter = routeImporter,
            scope = scope,
            selectedTrackState = selectedTrackState,
            showRouteState = showRouteState,
            routeState = routeState,
            deviceLocationsState = deviceLocationsState,
            uploadState = uploadState,
            fileNameState = fileNameState,
            mediaQueue = mediaQueue,
            statusTextState = statusTextState,
            recordUploadClient = recordUploadClient,
            mediaUploadClient = mediaUploadClient,
            selectedIndexState = selectedIndexState,
            navigationEngine = navigationEngine,
            trackRepository = trackRepository,
            pendingUploadState = pendingUploadState,
            uploadProgressState = uploadProgressState,
            addressResultsState = addressResultsState,
            navigationActiveState = navigationActiveState,
            mediaStatusState = mediaStatusState,
            captureActiveState = captureActiveState,
            errorMessageState = errorMessageState,
            warningState = warningState,
            busyState = busyState,
            sheetExpandedState = sheetExpandedState,
            showSheetState = showSheetState,
            selectedPointState = selectedPointState,
            searchQueryState = searchQueryState,
        )
    }
    // Both capture launchers and the gallery picker are passed in, along with captureRequestState
    // and captureResultState. These two states let a capture request started here be matched with
    // a result that arrives later through a launcher callback.
    val onRecordStart = remember(context, captureStore, cameraLauncher, videoLauncher, galleryLauncher) {
        RecordStartAction(
            context = context,
            captureStore = captureStore,
            cameraLauncher = cameraLauncher,
            videoLauncher = videoLauncher,
            galleryLauncher = galleryLauncher,
            selectedTrackState = selectedTrackState,
            routeBuildingState = routeBuildingState,
            fileNameState = fileNameState,
            captureResultState = captureResultState,
            captureRequestState = captureRequestState,
        )
    }
    // Takes exactly the same arguments and keys as the start action, so both actions work on the
    // same capture store and capture states.
    val onRecordStop = remember(context, captureStore, cameraLauncher, videoLauncher, galleryLauncher) {
        RecordStopAction(
            context = context,
            captureStore = captureStore,
            cameraLauncher = cameraLauncher,
            videoLauncher = videoLauncher,
            galleryLauncher = galleryLauncher,
            selectedTrackState = selectedTrackState,
            routeBuildingState = routeBuildingState,
            fileNameState = fileNameState,
            captureResultState = captureResultState,
            captureRequestState = captureRequestState,
        )
    }
    // Keys and arguments match the build action. Each is a separate remembered object, so one
    // being rebuilt does not affect the other.
    val onUploadRecord = remember(context, routeImporter, scope, mediaQueue, navigationEngine, trackRepository) {
        UploadRecordAction(
            context = context,
            routeImporter = routeImporter,
            scope = scope,
            selectedTrackState = selectedTrackState,
            showRouteState = showRouteState,
            routeState = routeState,
            deviceLocationsState = deviceLocationsState,
            uploadState = uploadState,
            fileNameState = fileNameState,
            mediaQueue = mediaQueue,
            statusTextState = statusTextState,
            recordUploadClient = recordUploadClient,
            mediaUploadClient = mediaUploadClient,
            selectedIndexState = selectedIndexState,
            navigationEngine = navigationEngine,
            trackRepository = trackRepository,
            pendingUploadState = pendingUploadState,
            uploadProgressState = uploadProgressState,
            addressResultsState = addressResultsState,
            navigationActiveState = navigationActiveState,
            mediaStatusState = mediaStatusState,
            captureActiveState = captureActiveState,
            errorMessageState = errorMessageState,
            warningState = warningState,
            busyState = busyState,
            sheetExpandedState = sheetExpandedState,
            showSheetState = showSheetState,
            selectedPointState = selectedPointState,
            searchQueryState = searchQueryState,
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
        SelectDeviceAction(
            context = context,
            showSheetState = showSheetState,
            selectedPointState = selectedPointState,
            searchQueryState = searchQueryState,
            fileNameState = fileNameState,
        )
    }
    // Has no keys, so a single instance is kept for as long as this composable stays at this
    // position. It uses only state holders, so it never needs to be rebuilt.
    val onClearSelection = remember {
        ClearSelectionAction(
            showSheetState = showSheetState,
            selectedPointState = selectedPointState,
            searchQueryState = searchQueryState,
            fileNameState = fileNameState,
        )
    }
    // Gets both graphHopperClient and routeBuildClient along with the address results and the
    // selected point, so a route can be built toward the selected point. It also gets routeState,
    // selectedTrackState and navigationEngine, which the route it builds can be written into.
    val onNavigate = remember(context, scope, trackRepository, navigationEngine) {
        NavigateAction(
            context = context,
            addressResultsState = addressResultsState,
            routeBuildingState = routeBuildingState,
            selectedPointState = selectedPointState,
            fileNameState = fileNameState,
            scope = scope,
            graphHopperClient = graphHopperClient,
            routeBuildClient = routeBuildClient,
            trackRepository = trackRepository,
            navigationEngine = navigationEngine,
            selectedTrackState = selectedTrackState,
            deviceLocationsState = deviceLocationsState,
            routeState = routeState,
            showSheetState = showSheetState,
            searchQueryState = searchQueryState,
        )
    }
    // Has the same route dependencies as the navigate action, plus addressSearchClient and
    // searchQueryState, so it can run a search from the query text before building a route.
    val onLocate = remember(context, scope, trackRepository, navigationEngine) {
        LocateAction(
            context = context,
            scope = scope,
            addressResultsState = addressResultsState,
            routeBuildingState = routeBuildingState,
            searchQueryState = searchQueryState,
            fileNameState = fileNameState,
            addressSearchClient = addressSearchClient,
            selectedPointState = selectedPointState,
            graphHopperClient = graphHopperClient,
            routeBuildClient = routeBuildClient,
            trackRepository = trackRepository,
            navigationEngine = navigationEngine,
            selectedTrackState = selectedTrackState,
            routeState = routeState,
            deviceLocationsState = deviceLocationsState,
            showSheetState = showSheetState,
        )
    }

    // Only plain values and callbacks reach the sheet, so every change to screen state goes
    // through the actions above. deviceLocationCount comes from the list size, which is 0 when the
    // list is empty. hasSelectedPoint reduces the nullable point to a Boolean, and the sheet gets
    // statusText as its warningText.
    GpxTrackSheetContent(
        track = selectedTrack,
        fileName = selectedFileName,
        onPickGpx = onPickGpx,
        onCameraClick = onCameraClick,
        onPasteRoute = onPasteRoute,
        forceReload = forceReload,
        onSearchRoute = onSearchRoute,
        onBuildRoute = onBuildRoute,
        deviceLocationCount = deviceLocations.size,
        routeCount = selectedTrackIndex,
        isRouteVisible = showRoute,
        warningText = statusText,
        onRecordStart = onRecordStart,
        onRecordStop = onRecordStop,
        onUploadRecord = onUploadRecord,
        showBottomSheet = showBottomSheet,
        hasSelectedPoint = selectedPoint != null,
        searchQuery = searchQuery,
        onSearchChanged = onSearchChanged,
        onSelectDevice = onSelectDevice,
        onClearSelection = onClearSelection,
        onNavigate = onNavigate,
        onLocate = onLocate,
    )
}
