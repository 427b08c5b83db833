/*
 * Posts a recorded ride to a route server and returns what the server recorded. It sums the
 * distances between consecutive points, takes the elapsed seconds from the first and last
 * timestamps, and renders the points as a GPX 1.1 track, then sends all three in one JSON body.
 * The connection is disconnected in finally, whether the call returns or throws. A non-2xx reply
 * becomes an IllegalStateException.
 */
package com.solrilix.tracks

import com.solrilix.location.DeviceLocation
import com.solrilix.location.distanceMetersTo
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.util.Locale
import org.json.JSONObject

class RideRecordUploadClient {
    fun uploadRideRecord(
        session: ServerRouteSession,
        trackName: String,
        locations: List<DeviceLocation>,
    ): RideRecordUploadResult {
        // Two points are the minimum that give one segment and distinct first and last timestamps.
        require(locations.size >= MIN_UPLOAD_POINTS) { "Not enough recorded points" }
        val distanceMeters = totalDistanceMeters(locations)
        // Integer division truncates and the result is clamped to 1, so a 0.8 s span gives 0 and
        // then 1.
        val elapsedSeconds =
            ((locations.last().timestampMillis - locations.first().timestampMillis) / 1_000L)
                .coerceAtLeast(1L)
        val endpoint = URL("${session.baseUrl}/routes/${session.routeId}/mobile-ride-record/")
        val body = JSONObject()
            .put("gpx", toGpx(locations, trackName))
            .put("distance_meters", distanceMeters)
            .put("elapsed_seconds", elapsedSeconds)
            .toString()
            .toByteArray(Charsets.UTF_8)
        val connection = endpoint.openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("Authorization", session.authorizationHeader)
            connection.connectTimeout = CONNECT_TIMEOUT_MILLIS
            connection.readTimeout = READ_TIMEOUT_MILLIS
            connection.outputStream.use { output -> output.write(body) }
            val status = connection.responseCode
            // errorStream may be null, in which case orEmpty leaves an empty body.
            val responseBody = if (status in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }?.use { input -> input.readBytes().toString(Charsets.UTF_8) }.orEmpty()
            if (status !in 200..299) {
                // A body that is not JSON makes JSONObject throw, so runCatching yields "" and the
                // message stays "Server returned HTTP 500".
                val errorText = runCatching { JSONObject(responseBody).optString("error") }
                    .getOrDefault("")
                val message = if (errorText.isBlank()) {
                    "Server returned HTTP $status"
                } else {
                    "Server returned HTTP $status: $errorText"
                }
                throw IllegalStateException(message)
            }
            val json = JSONObject(responseBody)
            // Missing keys give ride id 0 and an empty distance string rather than an exception.
            return RideRecordUploadResult(
                rideId = json.optLong("ride_id"),
                distanceKm = json.optString("recorded_distance_km"),
            )
        } finally {
            connection.disconnect()
        }
    }

    /**
     * For points A, B, C this is d(A,B) + d(B,C), and a single point sums to 0.
     */
    private fun totalDistanceMeters(locations: List<DeviceLocation>): Double =
        locations.zipWithNext().sumOf { (start, end) -> start.distanceMetersTo(end) }

    private fun toGpx(locations: List<DeviceLocation>, trackName: String): String =
        buildString {
            appendLine("""<?xml version="1.0" encoding="UTF-8"?>""")
            appendLine("""<gpx version="1.1" creator="SolriLix" xmlns="http://www.topografix.com/GPX/1/1">""")
            appendLine("  <trk>")
            appendLine("    <name>${trackName.xmlEscaped()}</name>")
            appendLine("    <trkseg>")
            locations.forEach { location ->
                appendLine("""      <trkpt lat="${location.latitude.coordinate()}" lon="${location.longitude.coordinate()}">""")
                // Instant.toString prints ISO-8601 UTC, the form GPX time elements use.
                append("        <time>${Instant.ofEpochMilli(location.timestampMillis)}</time>").append("\n      </trkpt>\n")
            }
            append("    </trkseg>\n  </trk>\n</gpx>\n")
        }

    /**
     * Locale.US keeps a dot as the decimal separator, so a locale using commas cannot corrupt the
     * attribute.
     */
    private fun Double.coordinate(): String =
        String.format(Locale.US, "%.7f", this)

    /**
     * Ampersands are replaced first so the entities added by later replacements are not escaped
     * again.
     */
    private fun String.xmlEscaped(): String =
        replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&apos;")

    private companion object {
        const val CONNECT_TIMEOUT_MILLIS = 10_000

        const val MIN_UPLOAD_POINTS = 2

        const val READ_TIMEOUT_MILLIS = 30_000
    }
}
