/*
 * Geocodes a free-text query by sending a GET to the configured routing server's geocode path and
 * turning the JSON reply into a point and a label. searchAddress builds the connection and parses
 * the body. useResponse reads the body from the input or error stream and throws
 * IllegalStateException for non-2xx codes. The connection is disconnected in finally whether
 * parsing succeeds or throws.
 */
package com.solrilix.navigation

import com.solrilix.tracks.GpxTrackPoint
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class AddressSearchClient {
    fun searchAddress(query: String): AddressSearchResult {
        // Encoding keeps the whole query in the one q parameter; for example "Main St 5" is sent
        // as Main+St+5.
        val encodedQuery = URLEncoder.encode(query, Charsets.UTF_8.name())
        val url = URL("${GraphHopperNavigationConfig.baseUrl}/mobile/geocode/?q=$encodedQuery")
        val connection = url.openConnection() as HttpURLConnection
        connection.connectTimeout = CONNECT_TIMEOUT_MILLIS
        connection.readTimeout = READ_TIMEOUT_MILLIS
        connection.requestMethod = "GET"
        connection.setRequestProperty("Accept", "application/json")

        return try {
            connection.useResponse { responseBody ->
                val root = JSONObject(responseBody)
                val point = GpxTrackPoint(
                    latitude = root.getDouble("lat"),
                    longitude = root.getDouble("lng"),
                )
                // A missing or blank label falls back to the query, so the result always has text.
                val label = root.optString("label").ifBlank { query }
                AddressSearchResult(point = point, label = label)
            }
        } finally {
            connection.disconnect()
        }
    }

    private fun HttpURLConnection.useResponse(
        block: (String) -> AddressSearchResult,
    ): AddressSearchResult {
        val responseBody =
            if (responseCode in HTTP_SUCCESS_RANGE) {
                inputStream.bufferedReader().use { reader -> reader.readText() }
            } else {
                // errorStream can be null, which yields an empty body instead of a crash.
                errorStream?.bufferedReader()?.use { reader -> reader.readText() }.orEmpty()
            }

        if (responseCode !in HTTP_SUCCESS_RANGE) {
            // The error field is appended only when the body parses as JSON; otherwise the message
            // is just "Address search HTTP 404" or similar.
            val message = runCatching { JSONObject(responseBody).optString("error") }
                .getOrDefault("")
            throw IllegalStateException(
                buildString {
                    append("Address search HTTP ")
                    append(responseCode)
                    if (message.isNotBlank()) {
                        append(": ")
                        append(message)
                    }
                },
            )
        }

        return block(responseBody)
    }

    private companion object {
        const val CONNECT_TIMEOUT_MILLIS = 10_000
        const val READ_TIMEOUT_MILLIS = 20_000
        val HTTP_SUCCESS_RANGE = 200..299
    }
}
