/*
 * Builds debug tracks by calling the routing client on the IO dispatcher and converting each route
 * into a GpxTrack. The return helper routes from a given start to this track's rejoin point and
 * keeps the rejoin progress. The detour helper starts 100 m along the track and tries each
 * candidate bearing in order. It keeps the first 600 m route that strays at least 130 m from the
 * track. A routing or conversion failure becomes null instead of propagating.
 */
package com.solrilix.ui.screen

import com.solrilix.navigation.GraphHopperRouteClient
import com.solrilix.navigation.toGpxTrack
import com.solrilix.tracks.GpxTrack
import com.solrilix.tracks.GpxTrackPoint
import com.solrilix.tracks.rejoinPointForLocation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Debug helpers that build a return track and an off-route detour from the loaded GPX track.

private suspend fun GpxTrack.buildDebugReturnTrack(
    routeClient: GraphHopperRouteClient,
    start: GpxTrackPoint
): DebugReturnTrack? {
    // If there is no rejoin point for the start, no routing request is made.
    val joinPoint = rejoinPointForLocation(start.latitude, start.longitude) ?: return null
    // One timestamp feeds both the track id and its import time, so the two always match.
    val importedAtMillis = System.currentTimeMillis()
    // Any exception from routing or conversion becomes null through getOrNull.
    val returnTrack = runCatching {
        withContext(Dispatchers.IO) {
            val route = routeClient.routeForPoints(
                start = start.copy(elevationMeters = 0.0),
                end = joinPoint.point,
                vehicleProfile = "gravel"
            )
            route.toGpxTrack(
                id = "debug-return-$importedAtMillis",
                name = "Debug return",
                importedAtMillis = importedAtMillis
            )
        }
    }.getOrNull() ?: return null
    return DebugReturnTrack(
        track = returnTrack,
        rejoinDistanceMeters = joinPoint.progressMeters
    )
}

private suspend fun GpxTrack.buildDebugOffRouteDetourAfterStart(
    routeClient: GraphHopperRouteClient
): DebugOffRouteDetour? {
    val startPosition = points.positionAtDistance(distanceMeters = 100.0) ?: return null
    // firstNotNullOfOrNull stops at the first bearing that yields a detour, so later bearings are
    // only routed after earlier ones fail.
    return startPosition.detourBearings().firstNotNullOfOrNull { bearingDegrees ->
        buildDebugOffRouteDetourForBearing(
            routeClient = routeClient,
            start = startPosition.point,
            bearingDegrees = bearingDegrees
        )
    }
}

private suspend fun GpxTrack.buildDebugOffRouteDetourForBearing(
    routeClient: GraphHopperRouteClient,
    start: GpxTrackPoint,
    bearingDegrees: Float
): DebugOffRouteDetour? {
    val endPoint = start.movedBy(
        distanceMeters = 600.0,
        bearingDegrees = bearingDegrees
    )
    val importedAtMillis = System.currentTimeMillis()
    val offTrackTrack = runCatching {
        withContext(Dispatchers.IO) {
            val route = routeClient.routeForPoints(
                start = start,
                end = endPoint,
                vehicleProfile = "gravel"
            )
            route.toGpxTrack(
                id = "debug-off-route-$importedAtMillis",
                name = "Debug off-route",
                importedAtMillis = importedAtMillis
            )
        }
    }.getOrNull() ?: return null
    // At least two points are needed because the first route point is dropped and replaced by
    // start.
    if (offTrackTrack.points.size < 2) return null
    // Farthest distance of the detour from this track; too close detours are rejected.
    val maxDistanceFromTrack = offTrackTrack.points.maxOf { point ->
        rejoinPointForLocation(point.latitude, point.longitude)?.distanceFromTrackMeters ?: 0.0
    }
    // Points with no rejoin point count as 0 m. If the farthest point is 90 m away, the detour is
    // rejected and the next bearing is tried.
    if (maxDistanceFromTrack < 130.0) return null
    // The 100 m start distance matches the position chosen by the caller. Prepending start makes
    // the detour begin exactly on the track.
    return DebugOffRouteDetour(
        startDistanceMeters = 100.0,
        points = listOf(start) + offTrackTrack.points.drop(1)
    )
}
