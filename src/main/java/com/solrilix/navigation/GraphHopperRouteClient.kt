/*
 * Fetches a route between two points from a GraphHopper directions endpoint and returns it as a
 * MapLibre DirectionsRoute. routeForTrack reduces a GPX track to its first and last points and
 * hands them to routeForPoints. routeForPoints builds the request URL, reads the body through
 * useResponse, parses it, and attaches RouteOptions matching the request. Any failure is logged
 * and rethrown.
 */
package com.solrilix.navigation

import android.util.Log
import com.solrilix.tracks.GpxTrack
import com.solrilix.tracks.GpxTrackPoint
import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import org.maplibre.navigation.core.models.DirectionsResponse
import org.maplibre.navigation.core.models.DirectionsRoute
import org.maplibre.navigation.core.models.RouteOptions
import org.maplibre.spatialk.geojson.Position

class GraphHopperRouteClient {

    /**
     * first() throws NoSuchElementException on an empty track; intermediate points are ignored.
     */
    fun routeForTrack(track: GpxTrack): DirectionsRoute =
        routeForPoints(
            start = track.points.first(),
            finish = track.points.last(),
        )

    fun routeForPoints(
        start: GpxTrackPoint,
        finish: GpxTrackPoint,
        profile: String = GraphHopperNavigationConfig.profile,
    ): DirectionsRoute {
        // Longitude comes before latitude and the points are separated by a semicolon, so start
        // lat 52.5, lon 13.4 gives "13.4,52.5;…".
        val coordinates = "${start.longitude},${start.latitude};${finish.longitude},${finish.latitude}"
        val url =
            URL(
                "${GraphHopperNavigationConfig.directionsBaseUrl}/$profile/$coordinates" +
                    "?overview=full" +
                    "&steps=true" +
                    "&geometries=$GEOMETRIES_POLYLINE6" +
                    "&roundabout_exits=true" +
                    "&voice_instructions=true" +
                    "&banner_instructions=true",
            )
        // The request goes out only when useResponse first reads responseCode.
        val connection =
            (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = CONNECT_TIMEOUT_MILLIS
                readTimeout = READ_TIMEOUT_MILLIS
                requestMethod = "GET"
            }

        // The same exception is rethrown after logging, including the IllegalStateException from
        // the checks below.
        return try {
            connection.useResponse { responseJson ->
                val response = DirectionsResponse.fromJson(responseJson)
                // The body code must equal "Ok"; otherwise the server message, or the code itself,
                // becomes the exception text.
                check(response.code == OK_CODE) {
                    response.message ?: "GraphHopper returned ${response.code}"
                }
                // Only the first route is kept; any alternatives are dropped.
                val route = response.routes.firstOrNull() ?: error("GraphHopper returned no routes")
                route.withGraphHopperRouteOptions(
                    start = start,
                    finish = finish,
                    profile = profile,
                )
            }
        } catch (error: Exception) {
            Log.e(TAG, "GraphHopper route request failed. baseUrl=${GraphHopperNavigationConfig.baseUrl}, profile=$profile", error)
            throw error
        }
    }

    /**
     * The base URL, profile, coordinates and flags mirror the query in routeForPoints, so a change
     * to one should be made in both.
     */
    private fun DirectionsRoute.withGraphHopperRouteOptions(
        start: GpxTrackPoint,
        finish: GpxTrackPoint,
        profile: String,
    ): DirectionsRoute {
        val options =
            RouteOptions.Builder(
                baseUrl = GraphHopperNavigationConfig.directionsBaseUrl,
                user = GRAPH_HOPPER_DIRECTIONS_USER,
                profile = profile,
                coordinates =
                    listOf(
                        Position(start.longitude, start.latitude),
                        Position(finish.longitude, finish.latitude),
                    ),
            )
                .withOverview(OVERVIEW_FULL)
                .withSteps(true)
                .withGeometries(GEOMETRIES_POLYLINE6)
                .withRoundaboutExits(true)
                .withVoiceInstructions(true)
                .withBannerInstructions(true)
                .build()
        return toBuilder().withRouteOptions(options).build()
    }

    // Reads the body (error stream on non-2xx), fails on non-2xx status, and always disconnects.
    private fun HttpURLConnection.useResponse(block: (String) -> DirectionsRoute): DirectionsRoute =
        try {
            val response =
                if (responseCode in HTTP_SUCCESS_RANGE) {
                    inputStream.bufferedReader().use(BufferedReader::readText)
                } else {
                    // errorStream can be null, which leaves an empty body for the error message.
                    errorStream?.bufferedReader()?.use(BufferedReader::readText).orEmpty()
                }
            // The check runs after the read, so a failure message carries the server's error body.
            check(responseCode in HTTP_SUCCESS_RANGE) { "GraphHopper HTTP $responseCode: $response" }
            block(response)
        } finally {
            // This runs in finally, so the connection is closed even when block throws.
            disconnect()
        }

    private companion object {
        const val TAG = "GraphHopperRouteClient"
        /**
         * Connect timeout is 10 s and read timeout is 20 s.
         */
        const val CONNECT_TIMEOUT_MILLIS = 10_000
        const val READ_TIMEOUT_MILLIS = 20_000
        const val OK_CODE = "Ok"
        const val OVERVIEW_FULL = "full"
        const val GRAPH_HOPPER_DIRECTIONS_USER = "gh"
        const val GEOMETRIES_POLYLINE6 = "polyline6"
        val HTTP_SUCCESS_RANGE = 200..299
    }
}
