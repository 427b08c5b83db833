/*
 * Holds the server-assigned ride id and distance text after upload.
 */
package com.solrilix.tracks

data class RideRecordUploadResult(
    val rideId: Long,
    val distanceKm: String,
)
