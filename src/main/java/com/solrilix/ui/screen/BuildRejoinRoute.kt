package com.solrilix.ui.screen

import android.content.Context

import androidx.compose.runtime.MutableState

import com.solrilix.R
import com.solrilix.location.DeviceLocation
import com.solrilix.navigation.GraphHopperRouteClient
import com.solrilix.navigation.MapLibreRouteNavigationEngine
import com.solrilix.navigation.toGpxTrack
import com.solrilix.tracks.GpxTrack
import com.solrilix.tracks.GpxTrackPoint
import com.solrilix.tracks.TrackRejoinPoint

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Routes from the current device position back to the rejoin point, starts turn-by-turn navigation
 * on that route and publishes it as a temporary track. Failures are turned into a message, not
 * thrown; a cancellation of the caller is passed on.
 */
private suspend fun buildRejoinRoute(
    context: Context,
    rejoinPoint: TrackRejoinPoint,
    trackMessage: MutableState<String?>,
    routeClient: GraphHopperRouteClient,
    location: DeviceLocation,
    routeNavigationEngine: MapLibreRouteNavigationEngine,
    activeRejoinTrack: MutableState<GpxTrack?>
) {
    // The status text is set before the request so the user sees progress. Distance is truncated,
    // so 37.9 m shows as 37.
    trackMessage.value = context.getString(
        R.string.rejoin_route_building,
        rejoinPoint.distanceFromTrackMeters.toInt()
    )
    // Any other exception from the request lands in onFailure, so callers never see it thrown.
    runCatching {
        // The network request runs on the IO dispatcher; the callbacks below run back on the
        // caller's context.
        withContext(Dispatchers.IO) {
            routeClient.routeForPoints(
                start = GpxTrackPoint(
                    latitude = location.latitude,
                    longitude = location.longitude,
                    elevationMeters = 0.0
                ),
                finish = rejoinPoint.point,
                profile = "gravel"
            )
        }
    }.onSuccess { routeResult ->
        routeNavigationEngine.start(routeResult)
        // The id carries the current time so each rejoin track gets a distinct id.
        activeRejoinTrack.value = routeResult.toGpxTrack(
            id = "rejoin-${System.currentTimeMillis()}",
            name = "Return to track",
            importedAtMillis = System.currentTimeMillis()
        )
        trackMessage.value = context.getString(R.string.rejoin_route_started)
    }.onFailure { exception ->
        if (exception is CancellationException) throw exception
        activeRejoinTrack.value = null
        // Any earlier rejoin track is cleared first, so a stale route is never left showing. A
        // generic error text is used when the exception has no message.
        trackMessage.value = context.getString(
            R.string.rejoin_route_failed,
            exception.localizedMessage ?: context.getString(R.string.gpx_unknown_error)
        )
    }
}
