// Part of the route server stand-in (see RouteServer.kt): the server's own plain GPX reading and
// the figures it derives from a route (elevation profile, surface shares and segments, polyline6).
package com.solrilix.server

import java.util.Locale
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/**
 * A GPX point; [surface] is the point's <type> (asphalt, gravel, dirt, else unknown) and holds for
 * the stretch to the next point.
 */
internal class RoutePoint(
    val latitude: Double,
    val longitude: Double,
    val elevation: Double? = null,
    val surface: String = "unknown",
)

internal class RouteGpx(val title: String?, val points: List<RoutePoint>)

private val SURFACES = listOf("asphalt", "gravel", "dirt", "unknown")
private val TRACK_POINT = Regex("<trkpt\\b([^>]*?)(?:/>|>(.*?)</trkpt>)", RegexOption.DOT_MATCHES_ALL)
private val TRACK_NAME = Regex("<trk>.*?<name>(.*?)</name>", RegexOption.DOT_MATCHES_ALL)

/**
 * Points are found by regular expression, not an XML parser. lat and lon must be double-quoted,
 * points of every track and segment are joined into one list, and the title is the first name
 * element after a bare trk tag. Only the five named XML entities are unescaped, so numeric
 * character references stay as written.
 */
internal fun parseRouteGpx(gpx: String): RouteGpx {
    val points = TRACK_POINT.findAll(gpx).map { match ->
        val attributes = match.groupValues[1]
        val body = match.groupValues[2]
        RoutePoint(
            latitude = attribute(attributes, "lat").toDouble(),
            longitude = attribute(attributes, "lon").toDouble(),
            elevation = element(body, "ele")?.toDouble(),
            surface = element(body, "type")?.lowercase()?.takeIf { it in SURFACES } ?: "unknown",
        )
    }.toList()
    return RouteGpx(TRACK_NAME.find(gpx)?.groupValues?.get(1)?.let(::xmlUnescaped), points)
}

private fun attribute(attributes: String, name: String): String =
    requireNotNull(Regex("\\b$name\\s*=\\s*\"([^\"]*)\"").find(attributes)) { "trkpt without $name" }.groupValues[1]

private fun element(body: String, name: String): String? =
    Regex("<$name>\\s*(.*?)\\s*</$name>", RegexOption.DOT_MATCHES_ALL).find(body)?.groupValues?.get(1)

private fun xmlUnescaped(text: String): String =
    text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&")

/**
 * The bundle's "route" object without its GPX text: id, title, elevation profile, road quality in
 * percent of the distance, surface segments (runs of one surface) and total ascent and descent.
 */
internal fun RouteGpx.toBundleRoute(id: Long): JSONObject {
    var distanceMeters = 0.0
    val profile = JSONArray()
    points.forEachIndexed { index, point ->
        if (index > 0) distanceMeters += points[index - 1].distanceMetersTo(point)
        point.elevation?.let { profile.put(JSONObject().put("distance_km", distanceMeters / 1000.0).put("elevation_m", it)) }
    }
    val surfaceMeters = SURFACES.associateWith { surface ->
        points.zipWithNext()
            .filter { (start, _) -> start.surface == surface }
            .sumOf { (start, end) -> start.distanceMetersTo(end) }
    }
    val roadQuality = JSONObject()
    SURFACES.forEach { surface ->
        val percent = if (distanceMeters > 0) 100 * surfaceMeters.getValue(surface) / distanceMeters else 0.0
        roadQuality.put(surface, percent.roundToInt())
    }
    val segments = JSONArray()
    var start = 0
    for (end in 1 until points.size) {
        if (end == points.size - 1 || points[end].surface != points[start].surface) {
            segments.put(points.subList(start, end + 1).toSurfaceSegment())
            start = end
        }
    }
    val (ascent, descent) = points.climb()
    return JSONObject()
        .put("id", id)
        .put("title", title ?: "Route $id")
        .put("elevation_profile", profile)
        .put("road_quality", roadQuality)
        .put("surface_segments", segments)
        .put("ascent_m", ascent)
        .put("descent_m", descent)
}

private fun List<RoutePoint>.toSurfaceSegment(): JSONObject {
    val surface = first().surface
    val coordinates = JSONArray()
    forEach { point ->
        coordinates.put(JSONArray().put(point.longitude).put(point.latitude).apply { point.elevation?.let(::put) })
    }
    val (ascent, descent) = climb()
    return JSONObject()
        .put("category", surface)
        .put("label", surface.replaceFirstChar { it.titlecase(Locale.US) })
        .put("distance_km", zipWithNext { start, end -> start.distanceMetersTo(end) }.sum() / 1000.0)
        .put("ascent_m", ascent)
        .put("descent_m", descent)
        .put("geometry", JSONObject().put("type", "LineString").put("coordinates", coordinates))
}

/**
 * Rounded total rise and fall between consecutive points that both have an elevation.
 */
private fun List<RoutePoint>.climb(): Pair<Long, Long> {
    val changes = zipWithNext { start, end ->
        if (start.elevation != null && end.elevation != null) end.elevation - start.elevation else 0.0
    }
    return changes.filter { it > 0 }.sum().roundToLong() to -changes.filter { it < 0 }.sum().roundToLong()
}

internal fun RoutePoint.distanceMetersTo(other: RoutePoint): Double {
    val deltaLatitude = Math.toRadians(other.latitude - latitude)
    val deltaLongitude = Math.toRadians(other.longitude - longitude)
    val a = sin(deltaLatitude / 2) * sin(deltaLatitude / 2) +
        cos(Math.toRadians(latitude)) * cos(Math.toRadians(other.latitude)) * sin(deltaLongitude / 2) * sin(deltaLongitude / 2)
    return 2 * 6_371_000.0 * atan2(sqrt(a.coerceIn(0.0, 1.0)), sqrt((1 - a).coerceIn(0.0, 1.0)))
}

/**
 * Encodes latitude/longitude pairs at 1e-6 degrees as deltas in zig-zag 5-bit chunks offset by 63.
 */
internal fun encodePolyline6(points: List<RoutePoint>): String = buildString {
    var previousLatitude = 0L
    var previousLongitude = 0L
    points.forEach { point ->
        val latitude = (point.latitude * 1e6).roundToLong()
        val longitude = (point.longitude * 1e6).roundToLong()
        for (delta in longArrayOf(latitude - previousLatitude, longitude - previousLongitude)) {
            var value = if (delta < 0) (delta shl 1).inv() else delta shl 1
            while (value >= 0x20) {
                append(((0x20L or (value and 0x1F)) + 63).toInt().toChar())
                value = value shr 5
            }
            append((value + 63).toInt().toChar())
        }
        previousLatitude = latitude
        previousLongitude = longitude
    }
}
