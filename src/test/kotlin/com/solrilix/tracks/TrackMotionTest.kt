/*
 * Checks GpxTrack's motion queries on a three-point track parsed from inline GPX. It covers
 * motionSnapshotAt with and against the track's direction, how it chooses between a projected and
 * a preferred progress, and rejoinPointForLocation near the distance at which snapshots stop.
 * Expected values are worked out from the track's geometry.
 */
package com.solrilix.tracks

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

/**
 * The track runs about 1,000.75 m north from (0, 0), climbing 100 -> 150 m, then as far east,
 * dropping to 120 m.
 */
class TrackMotionTest {
    private val track = GpxParser.parse(
        """<gpx version="1.1"><trk><name>Hill</name><trkseg>
            <trkpt lat="0.0" lon="0.0"><ele>100</ele></trkpt>
            <trkpt lat="0.009" lon="0.0"><ele>150</ele></trkpt>
            <trkpt lat="0.009" lon="0.009"><ele>120</ele></trkpt>
        </trkseg></trk></gpx>""".byteInputStream(),
        "hill.gpx",
    )

    @Test
    fun forwardSnapshotGivesProgressGradeGainAndNextTurn() {
        // 0.006° north is 667.2 m along the first leg, two thirds of it. Elevation is therefore
        // 100 + 50 × 0.667 = 133.3 m, the grade is atan(50 / 1000.75) = 2.86°, and the climb so
        // far rounds to 33 m.
        val snapshot = track.motionSnapshotAt(0.006, 0.0)!!
        assertEquals(667.2, snapshot.progressMeters, 0.5)
        assertEquals(2001.5, snapshot.trackLengthMeters, 0.5)
        assertEquals(133.3, snapshot.elevationMeters, 0.1)
        assertEquals(2.86, snapshot.gradeDegrees, 0.01)
        assertEquals(listOf(33, 0), listOf(snapshot.ascentMeters, snapshot.descentMeters))
        // Here the window spans the whole track, from the start 667.2 m behind to the end 2001.5 −
        // 667.2 = 1334.3 m ahead.
        assertEquals(-667.2, snapshot.elevationWindow.first().relativeDistanceMeters, 0.5)
        assertEquals(1334.3, snapshot.elevationWindow.last().relativeDistanceMeters, 0.5)
        val turn = snapshot.upcomingTurn!!
        assertEquals(TurnDirection.Right, turn.direction)
        // The corner is 1000.75 − 667.2 = 333.6 m ahead, and going from north to east is a 90°
        // right turn.
        assertEquals(333.6, turn.distanceMeters, 0.5)
        assertEquals(90.0, turn.angleDegrees, 0.5)
    }

    @Test
    fun reverseTravelFlipsGradeAndTurnButCountsGainFromTheStart() {
        // 0.004° east of the corner is 444.8 m into the second leg, so progress is 1445.5 m.
        // Heading west climbs the leg's 30 m drop at atan(30 / 1000.75) = 1.72°. The totals are
        // still counted from the start: 50 m up and 30 × 0.444 = 13 m down.
        val snapshot = track.motionSnapshotAt(0.009, 0.004, movementBearingDegrees = 270f)!!
        assertEquals(1445.5, snapshot.progressMeters, 0.5)
        assertEquals(1.72, snapshot.gradeDegrees, 0.01)
        assertEquals(listOf(50, 13), listOf(snapshot.ascentMeters, snapshot.descentMeters))
        // Facing west, the corner turns south, which is to the left.
        assertEquals(TurnDirection.Left, snapshot.upcomingTurn!!.direction)
        assertEquals(444.8, snapshot.upcomingTurn!!.distanceMeters, 0.5)
        // Heading north on the first leg the corner is behind: no turn ahead.
        assertNull(track.motionSnapshotAt(0.006, 0.0, movementBearingDegrees = 180f)!!.upcomingTurn)
    }

    @Test
    fun smallStepBackIsJitterAndKeepsThePreviousProgress() {
        val projected = track.motionSnapshotAt(0.006, 0.0)!!.progressMeters
        // A preferred progress 20 m beyond the projection is kept, while one 40 m beyond gives way
        // to the projection.
        val keep = track.motionSnapshotAt(0.006, 0.0, preferredProgressMeters = projected + 20.0)!!
        assertEquals(projected + 20.0, keep.progressMeters, 1e-9)
        val accept = track.motionSnapshotAt(0.006, 0.0, preferredProgressMeters = projected + 40.0)!!
        assertEquals(projected, accept.progressMeters, 1e-9)
    }

    @Test
    fun rejoinPointIsOfferedOnlyBeyondOneHundredMeters() {
        // About 150 m off the first leg is too far for a snapshot. The rejoin point is the foot on
        // that leg, 0.003° north or 333.6 m along.
        val rejoin = track.rejoinPointForLocation(0.003, 0.00135)!!
        assertEquals(150.3, rejoin.distanceFromTrackMeters, 0.5)
        assertEquals(333.6, rejoin.progressMeters, 0.5)
        assertEquals(listOf(0.003, 0.0), listOf(rejoin.point.latitude, rejoin.point.longitude).map { Math.round(it * 1e6) / 1e6 })
        assertNull(track.motionSnapshotAt(0.003, 0.00135))

        // About 50 m off, the point still counts as on track, so there is no rejoin point but
        // there is a snapshot.
        assertNull(track.rejoinPointForLocation(0.003, 0.00045))
        assertNotNull(track.motionSnapshotAt(0.003, 0.00045))
    }
}
