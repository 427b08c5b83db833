/*
 * Wraps importing a track from a URI as a suspend call run with a coroutine scope receiver.
 */
package com.solrilix.ui.screen

import android.net.Uri
import com.solrilix.tracks.GpxTrack
import com.solrilix.tracks.GpxTrackRepository
import kotlinx.coroutines.CoroutineScope

internal class ImportGpxTrackAction(
    private val trackRepository: GpxTrackRepository,
    private val uri: Uri
) {
    /**
     * Any exception from the repository reaches the caller unchanged.
     */
    suspend operator fun CoroutineScope.invoke(): GpxTrack = trackRepository.importTrack(uri)
}
