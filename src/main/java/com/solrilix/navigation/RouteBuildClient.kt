/*
 * Gets a route between two points from GraphHopperRouteClient and turns the reply into a GpxTrack
 * in one call.
 */
package com.solrilix.navigation

import com.solrilix.tracks.GpxTrack
import com.solrilix.tracks.GpxTrackPoint

/**
 * Builds a track from the routing server's route between two points.
 */
class RouteBuildClient {
    private val routeClient = GraphHopperRouteClient()

    /**
     * Only the two points go to the routing call; id, name and import time go unchanged to the
     * track.
     */
    fun buildRouteTrack(
        startPoint: GpxTrackPoint,
        endPoint: GpxTrackPoint,
        id: String,
        name: String,
        importedAtMillis: Long,
    ): GpxTrack =
        routeClient.routeForPoints(start = startPoint, finish = endPoint)
            .toGpxTrack(id = id, name = name, importedAtMillis = importedAtMillis)
}
