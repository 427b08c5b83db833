/*
 * Wraps loading the active track as a suspend call run with a coroutine scope receiver.
 */
package com.solrilix.ui.screen

import com.solrilix.tracks.GpxTrack
import com.solrilix.tracks.GpxTrackRepository
import kotlinx.coroutines.CoroutineScope

internal class LoadActiveTrackAction(
    private val trackRepository: GpxTrackRepository
) {
    /**
     * A null from the repository is returned as is.
     */
    suspend operator fun CoroutineScope.invoke(): GpxTrack? = trackRepository.loadActiveTrack()
}
