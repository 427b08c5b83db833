/*
 * Uploads one queued media item to a ride record on the server as a multipart/form-data POST.
 * uploadMedia builds the URL from the session and ride id, then writes four text parts and one
 * file part through the two OutputStream helpers and closes the multipart body. Any status outside
 * 200..299 becomes an IllegalStateException. On success it returns the item's own queue id.
 */
package com.solrilix.tracks

import java.io.File
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant

class RideMediaUploadClient {
    fun uploadMedia(
        session: ServerRouteSession,
        rideId: Long,
        media: QueuedRideMedia,
    ): RideMediaUploadResult {
        val url = URL(
            "${session.baseUrl}/routes/${session.routeId}/mobile-ride-record/$rideId/media/",
        )
        // Every part and the closing line reuse this boundary, which the Content-Type header
        // announces to the server.
        val boundary = "----SolriLix${System.currentTimeMillis()}"
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Authorization", session.authorizationHeader)
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            connection.connectTimeout = CONNECT_TIMEOUT_MILLIS
            connection.readTimeout = READ_TIMEOUT_MILLIS

            // use closes the stream after the closing boundary is written, which finishes the body
            // before responseCode is read.
            connection.outputStream.use { output ->
                output.writeTextPart(boundary, "media_type", media.mediaType)
                output.writeTextPart(boundary, "latitude", media.latitude.toString())
                output.writeTextPart(boundary, "longitude", media.longitude.toString())
                // Epoch milliseconds become ISO-8601 UTC text; for example 0 becomes
                // 1970-01-01T00:00:00Z.
                output.writeTextPart(
                    boundary,
                    "recorded_at",
                    Instant.ofEpochMilli(media.recordedAtMillis).toString(),
                )
                // The whole file is read into memory at once, so memory use grows with the size of
                // a video.
                output.writeFilePart(
                    boundary = boundary,
                    name = "file",
                    fileName = media.fileName,
                    mimeType = media.mimeType,
                    bytes = File(media.localPath).readBytes(),
                )
                // The final boundary gets a trailing "--" to mark the end of the multipart body.
                output.write("--$boundary--\r\n".toByteArray(Charsets.UTF_8))
            }

            // Reading responseCode completes the request and can block for up to the read timeout.
            val responseCode = connection.responseCode
            if (responseCode !in 200..299) {
                // errorStream can be null, and a blank body is left out too; either way the
                // message is only the status, e.g. "Server returned HTTP 500".
                val errorText = connection.errorStream?.use { stream ->
                    String(stream.readBytes(), Charsets.UTF_8)
                }
                throw IllegalStateException(
                    "Server returned HTTP $responseCode${errorText?.takeIf(String::isNotBlank)?.let { ": $it" }.orEmpty()}",
                )
            }
            return RideMediaUploadResult(mediaId = media.id)
        } finally {
            // disconnect runs on success, on HTTP errors and on I/O exceptions alike.
            connection.disconnect()
        }
    }

    /**
     * Each part is the dash-prefixed boundary line, its headers, a blank line, the value and a
     * closing CRLF.
     */
    private fun OutputStream.writeTextPart(boundary: String, name: String, value: String) {
        write("--$boundary\r\n".toByteArray(Charsets.UTF_8))
        write("Content-Disposition: form-data; name=\"$name\"\r\n\r\n".toByteArray(Charsets.UTF_8))
        write(value.toByteArray(Charsets.UTF_8))
        write("\r\n".toByteArray(Charsets.UTF_8))
    }

    private fun OutputStream.writeFilePart(
        boundary: String,
        name: String,
        fileName: String,
        mimeType: String,
        bytes: ByteArray,
    ) {
        write("--$boundary\r\n".toByteArray(Charsets.UTF_8))
        write("Content-Disposition: form-data; name=\"$name\"; filename=\"$fileName\"\r\n".toByteArray(Charsets.UTF_8))
        write("Content-Type: $mimeType\r\n\r\n".toByteArray(Charsets.UTF_8))
        write(bytes)
        write("\r\n".toByteArray(Charsets.UTF_8))
    }

    private companion object {
        const val CONNECT_TIMEOUT_MILLIS = 10_000
        const val READ_TIMEOUT_MILLIS = 30_000
    }
}
