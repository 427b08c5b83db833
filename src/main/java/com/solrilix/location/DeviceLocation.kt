/*
 * An immutable location fix in the app's own units, independent of the framework.
 */
package com.solrilix.location

data class DeviceLocation(
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Float,
    val timestampMillis: Long,
    val speedMetersPerSecond: Float?,
    val bearingDegrees: Float?,
)
