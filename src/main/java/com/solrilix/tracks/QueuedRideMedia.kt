/*
 * A queued media file of a track, with path, position, epoch-millisecond capture time and upload
 * metadata; id defaults to a random UUID.
 */
package com.solrilix.tracks

import java.util.UUID

data class QueuedRideMedia(
    val id: String = UUID.randomUUID().toString(),
    val trackId: String,
    val localPath: String,
    val mediaType: String,
    val latitude: Double,
    val longitude: Double,
    val recordedAtMillis: Long,
    val mimeType: String,
    val fileName: String,
)
