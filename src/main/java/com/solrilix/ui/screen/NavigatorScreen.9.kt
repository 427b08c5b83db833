/*
 * Drives a debug location feed by walking along a GPX track's polyline at a speed re-read every
 * tick, and reporting an interpolated position and heading through the callback. Progress is held
 * as a segment index plus metres into that segment, and is turned into distance along the track
 * through the cumulative distances so it can be compared with the detour start. When the detour
 * fires, playback is handed to simulatePointsMovement for the detour and then the return route,
 * and the main loop resumes from the rejoin position. A null result from any step of that hand-off
 * ends the replay.
 */
package com.solrilix.ui.screen

import com.solrilix.location.DeviceLocation
import com.solrilix.navigation.GraphHopperRouteClient
import com.solrilix.tracks.GpxTrack
import com.solrilix.tracks.GpxTrackPoint
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Replays a GPX track as simulated movement, once per second. When the simulated progress reaches the
// start of the debug off-route detour, the detour and the route back to the track are played, and the
// replay then continues from the point where the return route rejoins the track.
private suspend fun simulateTrackMovement(
    track: GpxTrack,
    routeClient: GraphHopperRouteClient,
    onLocation: (DeviceLocation) -> Unit,
) {
    val points = track.points
    // A track with fewer than two points has no segment to move along, so nothing is emitted.
    if (points.size < 2) return
    val cumulative = points.cumulativeDistances()
    val detour = track.buildDebugOffRouteDetourAfterStart(routeClient)
    var speedMetersPerSecond = debugSimulationSpeedMetersPerSecond()
    // The first fix is sent at once at the start point, facing the second point, before the first
    // one-second wait.
    onLocation(
        points.first().toDeviceLocation(
            speedMetersPerSecond.toFloat(),
            points.first().bearingDegreesTo(points[1]),
        ),
    )
    var detourDone = false
    var distanceIntoSegment = 0.0
    var segmentIndex = 0
    while (segmentIndex < points.lastIndex && coroutineContext.isActive) {
        delay(1000L)
        speedMetersPerSecond = debugSimulationSpeedMetersPerSecond()
        // Distance to advance during this one-second tick.
        var remaining = 1.0 * speedMetersPerSecond
        // Spends the tick's distance across as many segments as needed. For example, at 5 m/s with
        // 3 m left in the current segment, the walk moves to the next segment with 2 m still to
        // spend. Zero-length segments are skipped without using any distance.
        while (remaining > 0.0 && segmentIndex < points.lastIndex) {
            val segmentLength = points[segmentIndex].distanceMetersTo(points[segmentIndex + 1])
            if (segmentLength > 0.0) {
                val remainingInSegment = segmentLength - distanceIntoSegment
                if (remaining < remainingInSegment) {
                    distanceIntoSegment += remaining
                    remaining = 0.0
                    continue
                }
                remaining -= remainingInSegment
            }
            segmentIndex++
            distanceIntoSegment = 0.0
        }
        // Once the walk passes the final segment, the position is clamped to the last point.
        val point = if (segmentIndex >= points.lastIndex) {
            points.last()
        } else {
            val segmentLength = points[segmentIndex].distanceMetersTo(points[segmentIndex + 1])
            val fraction = if (segmentLength > 0.0) distanceIntoSegment / segmentLength else 0.0
            points[segmentIndex].interpolateTo(points[segmentIndex + 1], fraction)
        }
        val bearing = when {
            segmentIndex < points.lastIndex -> point.bearingDegreesTo(points[segmentIndex + 1])
            points.lastIndex > 0 -> points[points.lastIndex - 1].bearingDegreesTo(points.last())
            else -> null
        }
        // This is distance along the track in metres. For example, a cumulative 120 at this
        // segment plus 7 into it gives 127.
        val progress = if (segmentIndex < cumulative.size) {
            cumulative[segmentIndex] + distanceIntoSegment
        } else {
            cumulative.lastOrNull() ?: 0.0
        }
        // The detour runs at most once, on the first tick whose progress reaches its start. The
        // position computed for that tick is never reported.
        if (!detourDone && detour != null && progress >= detour.startDistanceMeters) {
            detourDone = true
            // Each sub-replay returns its end point and final speed, and these are passed into the
            // next stage.
            val detourEnd = simulatePointsMovement(detour.points, speedMetersPerSecond, onLocation) ?: return
            val returnTrack = track.buildDebugReturnTrack(routeClient, detourEnd.point) ?: return
            val returnEnd = simulatePointsMovement(
                returnTrack.track.points,
                detourEnd.speedMetersPerSecond,
                onLocation,
            ) ?: return
            // Moves the main replay to where the return route rejoins the track. The continue
            // skips reporting the point computed before the detour.
            val rejoin = points.positionAtDistance(returnTrack.rejoinProgressMeters) ?: return
            segmentIndex = rejoin.segmentIndex
            distanceIntoSegment = rejoin.distanceIntoSegmentMeters
            speedMetersPerSecond = returnEnd.speedMetersPerSecond
            continue
        }
        onLocation(point.toDeviceLocation(speedMetersPerSecond.toFloat(), bearing))
    }
}
