package com.solrilix.ui.screen

import com.solrilix.navigation.GraphHopperRouteClient
import com.solrilix.tracks.GpxTrack
import org.maplibre.navigation.core.models.DirectionsRoute

/**
 * Builds a navigation route for a selected track.
 */
internal suspend fun fetchTrackRoute(
    routeClient: GraphHopperRouteClient,
    track: GpxTrack
): DirectionsRoute = routeClient.routeForTrack(track)
