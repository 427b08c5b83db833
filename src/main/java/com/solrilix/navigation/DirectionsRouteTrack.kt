/*
 * Converts a navigation route into a GpxTrack by decoding its geometry as a polyline with six
 * decimal digits of precision. decodePolyline6 reads alternating latitude and longitude deltas
 * through decodeNextValue and sums them. flatElevationProfile then adds up haversine distances
 * between successive points into samples whose elevation is always zero.
 */
package com.solrilix.navigation

import com.solrilix.tracks.GpxTrack
import com.solrilix.tracks.GpxTrackDetails
import com.solrilix.tracks.GpxTrackPoint
import com.solrilix.tracks.TrackElevationSample
import org.maplibre.navigation.core.models.DirectionsRoute
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

fun DirectionsRoute.toGpxTrack(
    id: String,
    name: String,
    importedAtMillis: Long,
): GpxTrack {
    // Null geometry, or geometry with fewer than two points, throws IllegalArgumentException.
    val decodedPoints = decodePolyline6(requireNotNull(geometry) { "Route geometry is empty" })
    require(decodedPoints.size >= 2) { "Route geometry has too few points" }

    return GpxTrack(
        id = id,
        name = name,
        importedAtMillis = importedAtMillis,
        points = decodedPoints,
        details = GpxTrackDetails(flatElevationProfile(decodedPoints)),
    )
}

private fun decodePolyline6(encodedPolyline: String): List<GpxTrackPoint> {
    val decodedPoints = mutableListOf<GpxTrackPoint>()
    var index = 0
    var latitude = 0
    var longitude = 0

    while (index < encodedPolyline.length) {
        val latitudeValue = decodeNextValue(encodedPolyline, index)
        index = latitudeValue.nextIndex
        val longitudeValue = decodeNextValue(encodedPolyline, index)
        index = longitudeValue.nextIndex

        // Each value is a delta from the previous point, so the running sums give absolute
        // micro-degrees; for example 52500000 / 1e6 = 52.5.
        latitude += latitudeValue.value
        longitude += longitudeValue.value

        decodedPoints +=
            GpxTrackPoint(
                latitude / POLYLINE6_PRECISION,
                longitude / POLYLINE6_PRECISION,
                0.0,
            )
    }

    return decodedPoints
}

// Reads one zig-zag encoded value made of 5-bit chunks offset by 63.
private fun decodeNextValue(encodedPolyline: String, startIndex: Int): DecodedPolylineValue {
    var index = startIndex
    var result = 0
    var shift = 0
    var byteValue: Int

    do {
        // A continuation chunk at the end of the string means the geometry is truncated.
        require(index < encodedPolyline.length) { "Invalid route geometry" }
        // Bit 0x20 marks that more chunks follow, and the low five bits are data, least
        // significant first.
        byteValue = encodedPolyline[index++].code - 63
        result = result or ((byteValue and 0x1F) shl shift)
        shift += 5
    } while (byteValue >= 0x20)

    // Odd results are negative; for example 3 shr 1 = 1 inverts to -2, while 4 decodes to 2.
    val value = if (result and 1 != 0) (result shr 1).inv() else result shr 1
    return DecodedPolylineValue(value = value, nextIndex = index)
}

private fun flatElevationProfile(points: List<GpxTrackPoint>): List<TrackElevationSample> {
    // Otherwise there is one sample per point, and the first sample is at 0 km.
    if (points.size < 2) return emptyList()

    var distanceMeters = 0.0
    return points.mapIndexed { index, point ->
        if (index > 0) {
            distanceMeters += points[index - 1].distanceMetersTo(point)
        }
        TrackElevationSample(distanceKm = distanceMeters / METERS_PER_KILOMETER, elevationMeters = 0.0)
    }
}

private fun GpxTrackPoint.distanceMetersTo(other: GpxTrackPoint): Double {
    val startLatitude = Math.toRadians(latitude)
    val endLatitude = Math.toRadians(other.latitude)
    val deltaLatitude = Math.toRadians(other.latitude - latitude)
    val deltaLongitude = Math.toRadians(other.longitude - longitude)
    val a =
        sin(deltaLatitude / 2).let { it * it } +
            cos(startLatitude) *
            cos(endLatitude) *
            sin(deltaLongitude / 2).let { it * it }

    // Clamping keeps rounding from pushing a outside 0..1, which would make sqrt return NaN.
    return 2 * EARTH_RADIUS_METERS * atan2(sqrt(a.coerceIn(0.0, 1.0)), sqrt((1 - a).coerceIn(0.0, 1.0)))
}

private const val EARTH_RADIUS_METERS = 6_371_000.0
private const val METERS_PER_KILOMETER = 1000.0
private const val POLYLINE6_PRECISION = 1_000_000.0
