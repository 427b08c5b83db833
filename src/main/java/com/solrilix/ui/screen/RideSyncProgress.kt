/*
 * Writes a one-based media upload counter, such as 3 of 5, into the shared ride sync message.
 */
package com.solrilix.ui.screen

import android.content.Context
import androidx.compose.runtime.MutableState
import com.solrilix.R
import com.solrilix.tracks.QueuedRideMedia

internal suspend fun showRideSyncMediaProgress(
    context: Context,
    index: Int,
    mediaItems: List<QueuedRideMedia>,
    rideSyncProgress: MutableState<String?>
) {
    // Index is zero-based, so index 2 with five items shows 3 of 5.
    rideSyncProgress.value =
        context.getString(R.string.ride_sync_media_progress, index + 1, mediaItems.size)
}
