package com.solrilix.ui.screen

import android.net.Uri
import java.io.File

/**
 * A capture whose camera app has been launched but has not answered yet: the output file and its
 * uri, and the track, position and time it will be queued with once saved.
 */
internal data class PendingRideMediaCapture(
    val trackId: String,
    val file: File,
    val uri: Uri,
    val mediaType: String,
    val latitude: Double,
    val longitude: Double,
    val recordedAtMillis: Long,
    val mimeType: String,
)
