/*
 * Result of a successful media upload, carrying the uploaded item's queue id.
 */
package com.solrilix.tracks

data class RideMediaUploadResult(
    val mediaId: String,
)
