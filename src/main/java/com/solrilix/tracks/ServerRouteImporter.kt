/*
 * Downloads a JSON route bundle over HTTP, checks its type field, and hands the embedded GPX text
 * plus the parsed elevation, road quality and surface data to the track repository. After the
 * import succeeds, the whole bundle and its API and user fields are written to private shared
 * preferences, with the bundle keyed by the track id the repository returned. routeSessionForTrack
 * later reads that per-track entry back, so it finds a session only for tracks imported through
 * importRouteBundle. The download blocks the calling thread.
 */
package com.solrilix.tracks

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

class ServerRouteImporter(
    context: Context,
    private val trackRepository: GpxTrackRepository
) {
    private val appContext = context.applicationContext
    private val preferences =
        appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * Throws IllegalArgumentException on a wrong type, IllegalStateException on a non-2xx status,
     * and JSONException when the route or its gpx field is missing.
     */
    fun importRouteBundle(bundleUrl: String): GpxTrack {
        val bundle = downloadBundle(bundleUrl)
        // optString yields an empty string for a missing type, so such a bundle is rejected here.
        require(bundle.optString("type") == "velobirsk.route_bundle") {
            "Unsupported route bundle"
        }
        val route = bundle.getJSONObject("route")
        val title = route.optString("title").ifBlank { "Velobirsk route" }
        val gpxBytes = route.getString("gpx").toByteArray(Charsets.UTF_8)
        // The repository receives only the slug, for example "Lake Loop 42" becomes
        // "lake-loop-42".
        val track = trackRepository.importTrackBytes(
            bytes = gpxBytes,
            displayName = slug(title),
            details = route.toTrackDetails()
        )

        // Runs after the import so the key uses the repository-assigned id; if the import throws,
        // nothing is saved.
        saveServerState(track.id, bundle)

        // Only the returned copy carries the raw title as its name.
        return track.copy(name = title)
    }

    /**
     * Returns null for a track with no stored bundle, unparsable JSON, a missing route or api
     * object, an id of zero or less, or a blank base URL or header.
     */
    fun routeSessionForTrack(trackId: String): ServerRouteSession? {
        val raw = preferences.getString("$KEY_ROUTE_BUNDLE_PREFIX$trackId", null) ?: return null
        val bundle = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        val route = bundle.optJSONObject("route") ?: return null
        val api = bundle.optJSONObject("api") ?: return null
        val routeId = route.optLong("id", 0L)
        // Trailing slashes are stripped, so "base/api/" becomes "base/api".
        val baseUrl = api.optString("base_url").trimEnd('/')
        val authorizationHeader = api.optString("authorization_header")
        if (routeId <= 0L || baseUrl.isBlank() || authorizationHeader.isBlank()) {
            return null
        }

        return ServerRouteSession(
            routeId = routeId,
            baseUrl = baseUrl,
            authorizationHeader = authorizationHeader
        )
    }

    /**
     * Returns the parsed body for any 2xx status and throws otherwise.
     */
    private fun downloadBundle(bundleUrl: String): JSONObject {
        val connection = URL(bundleUrl).openConnection() as HttpURLConnection
        return try {
            connection.requestMethod = "GET"
            connection.setRequestProperty("Accept", "application/json")
            connection.connectTimeout = CONNECT_TIMEOUT_MILLIS
            connection.readTimeout = READ_TIMEOUT_MILLIS

            // Reading responseCode sends the request and waits for the status.
            val responseCode = connection.responseCode
            val responseText = (
                if (responseCode in 200..299) {
                    connection.inputStream
                } else {
                    // errorStream can be null when there is no body; the safe call and orEmpty
                    // then give an empty text.
                    connection.errorStream
                }
            )?.use { stream -> stream.readBytes().toString(Charsets.UTF_8) }
                .orEmpty()

            if (responseCode !in 200..299) {
                // A body that is not JSON or has no error field gives an empty string, so a 404
                // with {"error":"not found"} reads "Server returned HTTP 404: not found" and a
                // bare 500 reads "Server returned HTTP 500".
                val serverError = runCatching { JSONObject(responseText).optString("error") }
                    .getOrDefault("")
                throw IllegalStateException(
                    if (serverError.isBlank()) {
                        "Server returned HTTP $responseCode"
                    } else {
                        "Server returned HTTP $responseCode: $serverError"
                    }
                )
            }

            // An empty or non-object 2xx body makes this throw JSONException.
            JSONObject(responseText)
        } finally {
            // Runs on both success and failure.
            connection.disconnect()
        }
    }

    /**
     * The "last" keys are overwritten on every import, and a missing api or user object stores
     * empty strings; apply writes asynchronously.
     */
    private fun saveServerState(trackId: String, bundle: JSONObject) {
        val api = bundle.optJSONObject("api")
        val user = bundle.optJSONObject("user")
        preferences.edit()
            .putString(KEY_LAST_API_BASE_URL, api?.optString("base_url") ?: "")
            .putString(KEY_LAST_AUTH_CODE, api?.optString("auth_code") ?: "")
            .putString(KEY_LAST_AUTH_HEADER, api?.optString("authorization_header") ?: "")
            .putString(KEY_LAST_USER_PROFILE, user?.toString() ?: "")
            .putString("$KEY_ROUTE_BUNDLE_PREFIX$trackId", bundle.toString())
            .apply()
    }

    private fun JSONObject.toTrackDetails(): GpxTrackDetails {
        val elevationProfile = optJSONArray("elevation_profile").toObjectList()
            .mapNotNull { point ->
                val distanceKm = point.optDouble("distance_km", Double.NaN)
                val elevationMeters = point.optDouble("elevation_m", Double.NaN)
                if (distanceKm.isFinite() && elevationMeters.isFinite()) {
                    TrackElevationSample(
                        distanceKm = distanceKm,
                        elevationMeters = elevationMeters
                    )
                } else {
                    null
                }
            }
        // Absent road_quality gives null; each missing percentage becomes 0.
        val roadQuality = optJSONObject("road_quality")
            ?.let { roadQuality ->
                TrackRoadQuality(
                    asphaltPercent = roadQuality.optInt("asphalt"),
                    gravelPercent = roadQuality.optInt("gravel"),
                    dirtPercent = roadQuality.optInt("dirt"),
                    unknownPercent = roadQuality.optInt("unknown")
                )
            }
        val surfaceSegments = optJSONArray("surface_segments").toObjectList()
            .mapNotNull { segment ->
                val coordinates = segment
                    .optJSONObject("geometry")
                    ?.optJSONArray("coordinates")
                    ?.toCoordinateList()
                    .orEmpty()
                // Segments with fewer than two usable points are dropped.
                if (coordinates.size < 2) {
                    null
                } else {
                    TrackSurfaceSegment(
                        category = normalizedSurfaceCategory(segment.optString("category", "unknown")),
                        label = segment.optString("label").ifBlank { "Unknown" },
                        distanceKm = segment.optDouble("distance_km", 0.0),
                        ascentMeters = segment.optInt("ascent_m"),
                        descentMeters = segment.optInt("descent_m"),
                        points = coordinates
                    )
                }
            }

        return GpxTrackDetails(
            elevationProfile = elevationProfile,
            roadQuality = roadQuality,
            surfaceSegments = surfaceSegments,
            ascentMeters = optInt("ascent_m"),
            descentMeters = optInt("descent_m")
        )
    }

    // Each coordinate is an array of [longitude, latitude, optional elevation].
    private fun JSONArray.toCoordinateList(): List<GpxTrackPoint> =
        List(length()) { index ->
            val coordinate = optJSONArray(index)
            // Entries that are not arrays are skipped.
            if (coordinate == null) {
                null
            } else {
                val latitude = coordinate.optDouble(1, Double.NaN)
                val longitude = coordinate.optDouble(0, Double.NaN)
                // A point missing either coordinate is dropped, while a missing elevation only
                // becomes null.
                if (!latitude.isFinite() || !longitude.isFinite()) {
                    null
                } else {
                    val elevation = coordinate.optDouble(2, Double.NaN)
                    GpxTrackPoint(
                        latitude = latitude,
                        longitude = longitude,
                        elevationMeters = elevation.takeIf { it.isFinite() }
                    )
                }
            }
        }.filterNotNull()

    /**
     * A null array gives an empty list, and non-object entries are dropped.
     */
    private fun JSONArray?.toObjectList(): List<JSONObject> {
        val array = this ?: return emptyList()

        return List(array.length()) { index -> array.optJSONObject(index) }
            .filterNotNull()
    }

    /**
     * Matching ignores case, so "Gravel" becomes "gravel" and "cobble" becomes "unknown".
     */
    private fun normalizedSurfaceCategory(category: String): String =
        category.lowercase().takeIf { it in SUPPORTED_SURFACE_CATEGORIES } ?: "unknown"

    /**
     * Runs of characters outside a-z and 0-9 collapse to one hyphen, so "Über Loop!" becomes
     * "ber-loop"; a title with none left falls back to the default.
     */
    private fun slug(text: String): String =
        text.lowercase()
            .replace(Regex("[^a-z0-9]+"), "-")
            .trim('-')
            .ifBlank { "velobirsk-route" }

    private companion object {
        const val PREFERENCES_NAME = "server_routes"
        const val KEY_LAST_API_BASE_URL = "lastApiBaseUrl"
        const val KEY_LAST_AUTH_CODE = "lastAuthCode"
        const val KEY_LAST_AUTH_HEADER = "lastAuthHeader"
        const val KEY_LAST_USER_PROFILE = "lastUserProfile"
        /**
         * Followed directly by the track id to form each bundle key.
         */
        const val KEY_ROUTE_BUNDLE_PREFIX = "routeBundle."
        /**
         * Both timeouts are in milliseconds.
         */
        const val CONNECT_TIMEOUT_MILLIS = 10_000
        const val READ_TIMEOUT_MILLIS = 20_000
        val SUPPORTED_SURFACE_CATEGORIES = setOf("asphalt", "gravel", "dirt", "unknown")
    }
}
