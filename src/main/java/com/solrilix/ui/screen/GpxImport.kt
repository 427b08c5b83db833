/*
 * Runs the GPX import action for a content URI on the IO dispatcher. On success it saves the
 * result as the active track and selects it. On failure it reports the error's localized message,
 * or a fallback string when that message is null. The trackMessage state moves from an importing
 * text to a success or failure text.
 */
package com.solrilix.ui.screen

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.solrilix.R
import com.solrilix.tracks.GpxTrack
import com.solrilix.tracks.GpxTrackRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Imports gpx track.
 */
internal suspend fun importGpxTrack(
    context: Context,
    trackMessage: MutableState<String?>,
    trackRepository: GpxTrackRepository,
    uri: Uri,
    selectedTrack: MutableState<GpxTrack?>
) {
    // This is set before the background work starts, so the UI shows a pending state while the
    // import runs.
    trackMessage.value = context.getString(R.string.gpx_importing)
    runCatching {
        withContext(Dispatchers.IO) {
            // Any exception thrown here is captured by runCatching and sent to onFailure instead
            // of propagating.
            with(ImportGpxTrackAction(trackRepository, uri)) { invoke() }
        }
    }.onSuccess { track ->
        trackRepository.saveActiveTrack(track)
        selectedTrack.value = track
        // The message reports the track name and its point count.
        trackMessage.value =
            context.getString(R.string.gpx_import_success, track.name, track.points.size)
    }.onFailure { error ->
        trackMessage.value =
            context.getString(
                R.string.gpx_import_failed,
                error.localizedMessage
                    ?: context.getString(R.string.gpx_unknown_error)
            )
    }
}
