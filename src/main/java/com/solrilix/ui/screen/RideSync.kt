/*
 * Uploads a recorded ride first, then uploads each media item queued for its track against the
 * returned ride id. Before each media upload it posts one-based progress on the main thread. The
 * queue entry and local file are removed only after that item uploads. If an upload throws partway
 * through, the exception propagates and the items not yet sent stay queued.
 */
package com.solrilix.ui.screen

import android.content.Context
import androidx.compose.runtime.MutableState
import com.solrilix.location.DeviceLocation
import com.solrilix.tracks.GpxTrack
import com.solrilix.tracks.RideMediaQueue
import com.solrilix.tracks.RideMediaUploadClient
import com.solrilix.tracks.RideRecordUploadClient
import com.solrilix.tracks.RideRecordUploadResult
import com.solrilix.tracks.ServerRouteSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Uploads a trip's GPS trace and any matching queued media, deleting each local media file after its upload.
 */
internal suspend fun uploadRideAndMedia(
    rideRecordUploadClient: RideRecordUploadClient,
    session: ServerRouteSession,
    track: GpxTrack,
    recordedLocations: List<DeviceLocation>,
    rideMediaQueue: RideMediaQueue,
    rideMediaUploadClient: RideMediaUploadClient,
    context: Context,
    rideSyncProgress: MutableState<String?>
): RideRecordUploadResult {
    // This must run first because its rideId links every media upload to this ride.
    val rideRecord = rideRecordUploadClient.uploadRideRecord(
        session = session,
        trackName = track.name,
        locations = recordedLocations
    )
    val mediaItems = rideMediaQueue.loadForTrack(track.id)
    mediaItems.withIndex().forEach { (index, media) ->
        withContext(Dispatchers.Main) {
            // The progress state drives UI, so it is written on Main. For example, index 0 of 3
            // items shows 1 of 3.
            showRideSyncMediaProgress(context, index, mediaItems, rideSyncProgress)
        }
        rideMediaUploadClient.uploadMedia(
            session = session,
            rideId = rideRecord.rideId,
            media = media
        )
        rideMediaQueue.remove(media.id)
        // The boolean result of delete is not checked, so a missing file does not stop the loop.
        File(media.localPath).delete()
    }
    return rideRecord
}
