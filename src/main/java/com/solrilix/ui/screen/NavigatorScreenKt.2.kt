/*
 * Simulates a ride along a GPX track for debugging and provides the geometry helpers it and nearby
 * track code rely on. simulatePointsMovement advances once per tick by distance at a fixed speed
 * and emits DeviceLocation updates through its callback. Point-to-point distance and bearing are
 * computed by converting GpxTrackPoint values to DeviceLocation and delegating to the location
 * package. positionAtDistance locates a point by distance along the track, and movedBy projects a
 * point off it along a given bearing.
 */
package com.solrilix.ui.screen

import com.solrilix.location.DeviceLocation
import com.solrilix.location.bearingDegreesTo as deviceBearingDegreesTo
import com.solrilix.location.distanceMetersTo as deviceDistanceMetersTo
import com.solrilix.tracks.GpxTrackPoint
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.coroutines.coroutineContext
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

// Steps along the track once per delay interval at the debug simulation speed and
// reports each interpolated position; ends at the last point of the track.
private suspend fun simulatePointsMovement(
    points: List<GpxTrackPoint>,
    initialSpeedMetersPerSecond: Double,
    onLocation: (DeviceLocation) -> Unit
): DebugSimulationPosition? {
    // A single point has no segment to move along, so there is no simulation and no final
    // position.
    if (points.size < 2) return null

    // The cursor is a segment index plus the metres already covered on that segment, and it
    // persists across ticks.
    var segmentIndex = 0
    var segmentTraveledMeters = 0.0
    var lastSpeedMetersPerSecond = initialSpeedMetersPerSecond

    // The loop ends when the cursor reaches the last point or the coroutine is cancelled.
    while (segmentIndex < points.lastIndex && coroutineContext.isActive) {
        delay((DEBUG_SIMULATION_DELAY_SECONDS * 1_000L).toLong())
        val speedMetersPerSecond = debugSimulationSpeedMetersPerSecond()
        // Example: 27.78 m/s over a 1 s tick gives 27.78 m. With segments of 10 m and 50 m, the
        // first is used up with 17.78 m left, and the cursor stops 17.78 m into the second, a
        // fraction of 0.356.
        var remainingDistanceMeters = speedMetersPerSecond * DEBUG_SIMULATION_DELAY_SECONDS
        while (remainingDistanceMeters > 0.0 && segmentIndex < points.lastIndex) {
            val current = points[segmentIndex]
            val next = points[segmentIndex + 1]
            val segmentDistanceMeters = current.distanceMetersTo(next)
            // Zero-length segments, such as duplicate points, are skipped so that no division by
            // zero occurs later.
            if (segmentDistanceMeters <= 0.0) {
                segmentIndex += 1
                segmentTraveledMeters = 0.0
                continue
            }

            val availableDistanceMeters = segmentDistanceMeters - segmentTraveledMeters
            // If the step ends inside this segment, only the offset grows. Otherwise the leftover
            // carries into the next segment.
            if (remainingDistanceMeters < availableDistanceMeters) {
                segmentTraveledMeters += remainingDistanceMeters
                remainingDistanceMeters = 0.0
            } else {
                remainingDistanceMeters -= availableDistanceMeters
                segmentIndex += 1
                segmentTraveledMeters = 0.0
            }
        }

        // Past the end the reported position snaps to the final point.
        val position = if (segmentIndex >= points.lastIndex) {
            points.last()
        } else {
            val current = points[segmentIndex]
            val next = points[segmentIndex + 1]
            val segmentDistanceMeters = current.distanceMetersTo(next)
            val fraction = if (segmentDistanceMeters > 0.0) {
                segmentTraveledMeters / segmentDistanceMeters
            } else {
                0.0
            }
            current.interpolateTo(next, fraction)
        }
        // At the end of the track the bearing is taken from the last segment. Because the track
        // has at least two points here, null is never reached.
        val bearingDegrees = when {
            segmentIndex < points.lastIndex -> position.bearingDegreesTo(points[segmentIndex + 1])
            points.lastIndex > 0 -> points[points.lastIndex - 1].bearingDegreesTo(points.last())
            else -> null
        }
        lastSpeedMetersPerSecond = speedMetersPerSecond
        onLocation(
            position.toDeviceLocation(
                speedMetersPerSecond = speedMetersPerSecond.toFloat(),
                bearingDegrees = bearingDegrees
            )
        )
    }
    // If no tick ran, for example after an early cancellation, the initial speed is returned
    // unchanged.
    return DebugSimulationPosition(points.last(), lastSpeedMetersPerSecond)
}

/**
 * Each entry is the running path length up to that index, and the first entry is always 0.
 */
private fun List<GpxTrackPoint>.cumulativeDistances(): DoubleArray {
    val distances = DoubleArray(size)
    for (index in 1 until size) {
        distances[index] = distances[index - 1] + this[index - 1].distanceMetersTo(this[index])
    }
    return distances
}

/**
 * Distances at or below zero clamp to the start of the first non-empty segment. Distances beyond
 * the track length fall through to the final point.
 */
private fun List<GpxTrackPoint>.positionAtDistance(distanceMeters: Double): DebugTrackPosition? {
    if (size < 2) return null
    var traveledMeters = 0.0
    for (index in 0 until lastIndex) {
        val current = this[index]
        val next = this[index + 1]
        val segmentDistanceMeters = current.distanceMetersTo(next)
        // Empty segments add no length and cannot hold a position, so they are skipped.
        if (segmentDistanceMeters <= 0.0) continue
        val nextTraveledMeters = traveledMeters + segmentDistanceMeters
        if (nextTraveledMeters >= distanceMeters) {
            val localDistanceMeters = distanceMeters - traveledMeters
            return DebugTrackPosition(
                point = current.interpolateTo(
                    other = next,
                    fraction = localDistanceMeters / segmentDistanceMeters
                ),
                bearingDegrees = current.bearingDegreesTo(next),
                segmentIndex = index,
                segmentTraveledMeters = localDistanceMeters.coerceAtLeast(0.0)
            )
        }
        traveledMeters = nextTraveledMeters
    }
    // Past the end, segmentIndex is lastIndex and the bearing follows the final segment.
    return DebugTrackPosition(
        point = last(),
        bearingDegrees = this[lastIndex - 1].bearingDegreesTo(last()),
        segmentIndex = lastIndex,
        segmentTraveledMeters = 0.0
    )
}

/**
 * Candidates are listed in preference order: perpendicular first, then diagonal, then straight on.
 * distinctBy keeps the first angle within each 10-degree bucket. For example, 91 and 99 both fall
 * in bucket 9, so only 91 is kept.
 */
private fun DebugTrackPosition.detourBearings(): List<Float> {
    return listOf(
        bearingDegrees + 90f,
        bearingDegrees - 90f,
        bearingDegrees + 45f,
        bearingDegrees - 45f,
        bearingDegrees + 135f,
        bearingDegrees - 135f,
        bearingDegrees
    )
        .map { it.normalizedBearingDegrees() }
        .distinctBy { (it / 10f).toInt() }
}

private fun GpxTrackPoint.interpolateTo(
    other: GpxTrackPoint,
    fraction: Double
): GpxTrackPoint {
    // Clamping keeps the result on the segment. Interpolation is linear in degrees, so 0.25 of the
    // way from latitude 10 to 12 gives 10.5. Only latitude and longitude are passed to the new
    // point.
    val clampedFraction = fraction.coerceIn(0.0, 1.0)
    return GpxTrackPoint(
        latitude = latitude + (other.latitude - latitude) * clampedFraction,
        longitude = longitude + (other.longitude - longitude) * clampedFraction
    )
}

private fun GpxTrackPoint.toDeviceLocation(
    speedMetersPerSecond: Float,
    bearingDegrees: Float?
): DeviceLocation {
    // Accuracy is fixed at 5 m, and the timestamp is the wall-clock time of the call.
    return DeviceLocation(
        latitude = latitude,
        longitude = longitude,
        accuracyMeters = 5f,
        timeMillis = System.currentTimeMillis(),
        speedMetersPerSecond = speedMetersPerSecond,
        bearingDegrees = bearingDegrees
    )
}

/**
 * Applies the spherical destination-point formula with a mean Earth radius. Elevation is carried
 * over unchanged.
 */
private fun GpxTrackPoint.movedBy(distanceMeters: Double, bearingDegrees: Float): GpxTrackPoint {
    val earthRadiusMeters = 6_371_000.0
    val angularDistance = distanceMeters / earthRadiusMeters
    val bearingRadians = Math.toRadians(bearingDegrees.toDouble())
    val latitudeRadians = Math.toRadians(latitude)
    val longitudeRadians = Math.toRadians(longitude)

    val nextLatitudeRadians = asin(
        sin(latitudeRadians) * cos(angularDistance) +
            cos(latitudeRadians) * sin(angularDistance) * cos(bearingRadians)
    )
    val nextLongitudeRadians = longitudeRadians + atan2(
        sin(bearingRadians) * sin(angularDistance) * cos(latitudeRadians),
        cos(angularDistance) - sin(latitudeRadians) * sin(nextLatitudeRadians)
    )

    return GpxTrackPoint(
        latitude = Math.toDegrees(nextLatitudeRadians),
        longitude = Math.toDegrees(nextLongitudeRadians),
        elevationMeters = elevationMeters
    )
}

/**
 * Speed and bearing are irrelevant for distance, so zeros and null fill them.
 */
private fun GpxTrackPoint.distanceMetersTo(other: GpxTrackPoint): Double {
    return toDeviceLocation(0f, null).deviceDistanceMetersTo(other.toDeviceLocation(0f, null))
}

private fun GpxTrackPoint.bearingDegreesTo(other: GpxTrackPoint): Float {
    return toDeviceLocation(0f, null).deviceBearingDegreesTo(other.toDeviceLocation(0f, null))
}

/**
 * Used both as the delay between ticks and to turn speed into distance per tick.
 */
private const val DEBUG_SIMULATION_DELAY_SECONDS = 1.0

// 100 km/h
private fun debugSimulationSpeedMetersPerSecond(): Double {
    return 27.77777777777778
}

private fun Float.normalizedBearingDegrees(): Float {
    // The second modulo maps negative results into range. For example, -90 gives 270, and 450
    // gives 90.
    return ((this % 360f) + 360f) % 360f
}
