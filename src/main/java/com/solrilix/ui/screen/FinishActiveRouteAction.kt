/*
 * Packages the end-of-route step as a callback with no arguments. The constructor collects the
 * upload clients, media queue, navigation engine, repository, coroutine scope and many screen
 * state holders, including recording flags, simulation and rejoin jobs, motion snapshots, bearing
 * and route-building fields. Each invocation forwards all of them to finishActiveRoute. Since
 * state is passed as holders, that function can both read and reset the live screen state.
 */
package com.solrilix.ui.screen

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.solrilix.location.DeviceLocation
import com.solrilix.navigation.MapLibreRouteNavigationEngine
import com.solrilix.tracks.GpxTrack
import com.solrilix.tracks.GpxTrackPoint
import com.solrilix.tracks.GpxTrackRepository
import com.solrilix.tracks.RideMediaQueue
import com.solrilix.tracks.RideMediaUploadClient
import com.solrilix.tracks.RideRecordUploadClient
import com.solrilix.tracks.ServerRouteImporter
import com.solrilix.tracks.TrackMotionSnapshot

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * The scope is kept so that finishActiveRoute can start coroutines that outlive this call. The Job
 * holders let it reach the simulation and rejoin jobs that are running when the route is finished.
 */
internal class FinishActiveRouteAction(
    private val context: Context,
    private val serverRouteImporter: ServerRouteImporter,
    private val scope: CoroutineScope,
    private val selectedTrack: MutableState<GpxTrack?>,
    private val rideRecordUploadInProgress: MutableState<Boolean>,
    private val rideRecordingActive: MutableState<Boolean>,
    private val recordedRideLocations: MutableState<List<DeviceLocation>>,
    private val pendingFinishUploadError: MutableState<String?>,
    private val trackMessage: MutableState<String?>,
    private val rideMediaQueue: RideMediaQueue,
    private val rideSyncProgress: MutableState<String?>,
    private val rideRecordUploadClient: RideRecordUploadClient,
    private val rideMediaUploadClient: RideMediaUploadClient,
    private val pendingMediaCount: MutableIntState,
    private val routeNavigationEngine: MapLibreRouteNavigationEngine,
    private val trackRepository: GpxTrackRepository,
    private val simulationJob: MutableState<Job?>,
    private val simulationRunId: MutableIntState,
    private val simulatedLocation: MutableState<DeviceLocation?>,
    private val trackMotionSnapshot: MutableState<TrackMotionSnapshot?>,
    private val rejoinTrackMotionSnapshot: MutableState<TrackMotionSnapshot?>,
    private val activeRejoinTrack: MutableState<GpxTrack?>,
    private val previousNavigationLocation: MutableState<DeviceLocation?>,
    private val navigationBearingDegrees: MutableState<Float?>,
    private val lastNavigationMovementAtMillis: MutableState<Long?>,
    private val rejoinRouteJob: MutableState<Job?>,
    private val routeBuildModeActive: MutableState<Boolean>,
    private val routeBuildTarget: MutableState<GpxTrackPoint?>,
    private val routeBuildAddress: MutableState<String>
) : () -> Unit {
    // Every call passes the same stored references. The instance keeps no state of its own, so
    // invoking it twice simply runs finishActiveRoute twice on the current state.
    override fun invoke() {
        // Order matters here because many neighbours share a type: three Boolean states, two
        // MutableIntState values, several DeviceLocation? states, two motion snapshots and two Job
        // holders. A transposed pair would compile and quietly write into the wrong state.
        finishActiveRoute(
            context,
            serverRouteImporter,
            scope,
            selectedTrack,
            rideRecordUploadInProgress,
            rideRecordingActive,
            recordedRideLocations,
            pendingFinishUploadError,
            trackMessage,
            rideMediaQueue,
            rideSyncProgress,
            rideRecordUploadClient,
            rideMediaUploadClient,
            pendingMediaCount,
            routeNavigationEngine,
            trackRepository,
            simulationJob,
            simulationRunId,
            simulatedLocation,
            trackMotionSnapshot,
            rejoinTrackMotionSnapshot,
            activeRejoinTrack,
            previousNavigationLocation,
            navigationBearingDegrees,
            lastNavigationMovementAtMillis,
            rejoinRouteJob,
            routeBuildModeActive,
            routeBuildTarget,
            routeBuildAddress
        )
    }
}
