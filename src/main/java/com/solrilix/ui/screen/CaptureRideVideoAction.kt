/*
 * Turns the ride video capture step into a callback with no arguments. It stores the same set of
 * launchers, capture store and state holders as the photo action and forwards them to
 * captureRideVideo each time it runs.
 */
package com.solrilix.ui.screen

import android.content.Context
import android.content.Intent

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState

import com.solrilix.location.LocationStatus
import com.solrilix.tracks.GpxTrack
import com.solrilix.tracks.RideMediaCaptureStore

/**
 * Because it implements () -> Unit, an instance can be handed wherever a plain lambda is accepted.
 * Reads and writes go through the shared MutableState holders, so results appear in the screen
 * state.
 */
internal class CaptureRideVideoAction(
    private val context: Context,
    private val mediaCameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val rideMediaCaptureStore: RideMediaCaptureStore,
    private val selectedTrack: MutableState<GpxTrack?>,
    private val locationStatus: MutableState<LocationStatus>,
    private val trackMessage: MutableState<String?>,
    private val pendingMediaCapture: MutableState<PendingRideMediaCapture?>,
    private val videoCaptureLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val photoCaptureLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val pendingMediaPermissionType: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // photoCaptureLauncher and videoCaptureLauncher have identical types, so the compiler
        // cannot catch it if they are passed in the wrong order.
        captureRideVideo(
            context,
            mediaCameraPermissionLauncher,
            rideMediaCaptureStore,
            selectedTrack,
            locationStatus,
            trackMessage,
            pendingMediaCapture,
            videoCaptureLauncher,
            photoCaptureLauncher,
            pendingMediaPermissionType
        )
    }
}
