/*
 * Route id, base URL and authorization header read back from a stored bundle.
 */
package com.solrilix.tracks

data class ServerRouteSession(
    val routeId: Long,
    val baseUrl: String,
    val authorizationHeader: String
)
