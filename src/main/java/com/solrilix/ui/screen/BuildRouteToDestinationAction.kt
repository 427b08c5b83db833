/*
 * Builds a route from the device location to a chosen point. It asks one client for a navigation
 * route and another for a track between the same two endpoints. It then saves that track and
 * returns both as a pair.
 */
package com.solrilix.ui.screen

import android.content.Context
import com.solrilix.R
import com.solrilix.location.DeviceLocation
import com.solrilix.navigation.GraphHopperRouteClient
import com.solrilix.navigation.RouteBuildClient
import com.solrilix.tracks.GpxTrack
import com.solrilix.tracks.GpxTrackPoint
import com.solrilix.tracks.GpxTrackRepository
import kotlinx.coroutines.CoroutineScope
import org.maplibre.navigation.core.models.DirectionsRoute

internal class BuildRouteToDestinationAction(
    private val location: DeviceLocation,
    private val target: GpxTrackPoint,
    private val routeClient: GraphHopperRouteClient,
    private val routeBuildClient: RouteBuildClient,
    private val importedAtMillis: Long,
    private val context: Context,
    private val trackRepository: GpxTrackRepository
) {
    suspend operator fun CoroutineScope.invoke(): Pair<DirectionsRoute, GpxTrack> {
        // Both route endpoints are built with a zero elevation.
        val start = GpxTrackPoint(
            latitude = location.latitude,
            longitude = location.longitude,
            elevationMeters = 0.0
        )
        val destination = target.copy(elevationMeters = 0.0)
        // The navigation route is requested first, so if this call throws, no track is built or
        // saved.
        val navigationRoute = routeClient.routeForPoints(start, destination)
        // The id comes from the import time: 42 gives "built-42". Two builds with the same
        // timestamp therefore get the same id.
        val track = routeBuildClient.buildRouteTrack(
            startPoint = start,
            endPoint = destination,
            id = "built-$importedAtMillis",
            name = context.getString(R.string.route_build_route_name),
            importedAtMillis = importedAtMillis
        )
        // The track is saved before returning, so the caller only receives a track the repository
        // already holds.
        trackRepository.saveGeneratedTrack(track)
        return navigationRoute to track
    }
}
