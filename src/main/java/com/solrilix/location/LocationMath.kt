/*
 * Great-circle helpers on a spherical Earth: haversine distance in metres and the initial bearing
 * between two fixes.
 */
package com.solrilix.location

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.ranges.coerceIn

internal fun DeviceLocation.distanceMetersTo(other: DeviceLocation): Double {
    val earthRadiusMeters = 6_371_000.0
    val startLatitude = Math.toRadians(latitude)
    val endLatitude = Math.toRadians(other.latitude)
    val deltaLatitude = Math.toRadians(other.latitude - latitude)
    val deltaLongitude = Math.toRadians(other.longitude - longitude)

    val a =
        sin(deltaLatitude / 2).pow(2.0) +
            cos(startLatitude) * cos(endLatitude) * sin(deltaLongitude / 2).pow(2.0)
    // Clamping keeps both square roots real when rounding pushes a just outside 0..1. Example: a
    // one-degree latitude change gives c ≈ 0.01745 rad, about 111,195 m.
    val c = 2 * atan2(sqrt(a.coerceIn(0.0, 1.0)), sqrt(1 - a.coerceIn(0.0, 1.0)))

    return earthRadiusMeters * c
}

internal fun DeviceLocation.bearingDegreesTo(other: DeviceLocation): Float {
    val startLatitude = Math.toRadians(latitude)
    val endLatitude = Math.toRadians(other.latitude)
    val deltaLongitude = Math.toRadians(other.longitude - longitude)
    val y = sin(deltaLongitude) * cos(endLatitude)
    val x =
        cos(startLatitude) * sin(endLatitude) -
            sin(startLatitude) * cos(endLatitude) * cos(deltaLongitude)
    // atan2 returns −180..180, so adding 360 and taking the remainder maps the result to 0..360.
    // For example, −90 becomes 270, due west, and identical points give 0.
    return ((Math.toDegrees(atan2(y, x)) + 360.0) % 360.0).toFloat()
}

internal const val MIN_NAVIGATION_MOVEMENT_METERS = 1.5
