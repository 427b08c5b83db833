/*
 * Renders BatterySaverRideScreen under Robolectric with a fixed snapshot and checks the labels it
 * formats. These cover speed, remaining distance, grade, elevation, next turn and climb totals.
 * The test then checks that tapping its hint calls onRevealMap exactly once.
 */
package com.solrilix.ui.components

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.solrilix.tracks.GpxTrack
import com.solrilix.tracks.GpxTrackPoint
import com.solrilix.tracks.TrackMotionSnapshot
import com.solrilix.tracks.TurnDirection
import com.solrilix.tracks.UpcomingTrackTurn
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BatterySaverRideScreenTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun showsSnapshotAndTapRevealsMap() {
        // The points span about 3.3 km, yet 2.5 km is expected, so the remaining distance comes
        // from the snapshot's 3,500 m length rather than the geometry.
        val track = GpxTrack(
            id = "t",
            name = "Loop",
            importedAtMillis = 0L,
            points = listOf(GpxTrackPoint(0.0, 0.0), GpxTrackPoint(0.03, 0.0)),
        )
        // A positive grade shows as Climb, and 120.4 m is shown in whole metres.
        val snapshot = TrackMotionSnapshot(
            progressMeters = 1_000.0,
            trackLengthMeters = 3_500.0,
            distanceFromTrackMeters = 0.0,
            elevationMeters = 120.4,
            gradeDegrees = 3.0,
            ascentMeters = 40,
            descentMeters = 5,
            elevationWindow = emptyList(),
            windowRadiusMeters = 500.0,
            upcomingTurn = UpcomingTrackTurn(120.0, TurnDirection.Left, 90.0),
        )
        var reveals = 0
        compose.setContent {
            BatterySaverRideScreen(track, 5f, snapshot, onRevealMap = { reveals++ })
        }

        // 5 m/s is 18 km/h; 3,500 - 1,000 m leaves 2.5 km.
        listOf("18", "2.5 km", "Climb 3.0°", "Elevation 120 m", "Turn left", "120 m", "↑ 40 m", "↓ 5 m")
            .forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("Tap to show the map").performClick()
        assertEquals(1, reveals)
    }
}
