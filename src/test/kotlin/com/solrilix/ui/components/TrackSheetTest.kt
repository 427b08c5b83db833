/*
 * Checks what GpxTrackSheetContent shows in its three states: no track, route builder open, and
 * track loaded. It switches between them through one observable state within a single composition.
 * It also checks what TrackDetailsPanel lists for a track whose details hold totals and surface
 * shares but no elevation profile.
 */
package com.solrilix.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.solrilix.tracks.GpxTrack
import com.solrilix.tracks.GpxTrackDetails
import com.solrilix.tracks.GpxTrackPoint
import com.solrilix.tracks.TrackElevationSample
import com.solrilix.tracks.TrackRoadQuality
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrackSheetTest {
    @get:Rule
    val compose = createComposeRule()

    // 0.01° of latitude is about 1.11 km.
    private val track = GpxTrack(
        id = "t",
        name = "Hill",
        importedAtMillis = 0L,
        points = listOf(GpxTrackPoint(0.0, 0.0, 100.0), GpxTrackPoint(0.01, 0.0, 250.0)),
        details = GpxTrackDetails(
            roadQuality = TrackRoadQuality(60, 25, 10, 5),
            ascentMeters = 150,
            descentMeters = 20,
        ),
    )

    private fun assertTexts(vararg texts: String) = texts.forEach { compose.onNodeWithText(it).assertExists() }

    @Test
    fun sheetShowsTheButtonsOfEachState() {
        // Track and route-builder flag live in one snapshot state, so assigning it recomposes the
        // sheet without another setContent.
        var state by mutableStateOf<Pair<GpxTrack?, Boolean>>(null to false)
        compose.setContent {
            GpxTrackSheetContent(
                track = state.first, subtitle = null, onImportTrack = {}, onScanQr = {}, onPasteLink = {},
                showPasteLink = true, onStartNavigation = {}, onFinishRoute = {}, pointCount = 3, syncCount = 2,
                isUploading = false, note = null, onCapturePhoto = {}, onCaptureVideo = {}, onSyncRide = {},
                showRouteBuilder = state.second, canBuildRoute = false, routeBuildAddress = "",
                onRouteBuildAddressChange = {}, onStartRouteBuild = {}, onCancelRouteBuild = {},
                onBuildRouteToTarget = {}, onBuildRouteToAddress = {},
            )
        }
        assertTexts("Tracks", "Import GPX", "Scan QR", "Paste route link", "Build route")

        state = null to true
        assertTexts("Route to address", "Cancel")
        // canBuildRoute is false here, and Route to target must be present but disabled.
        compose.onNodeWithText("Route to target").assertIsNotEnabled()

        state = track to false
        // The counts passed in, 3 points and 2 media, appear in the labels.
        assertTexts("Start navigation", "Finish route", "Recorded points: 3", "Photo", "Video", "Sync ride (2 media)")
        // Once a track is loaded, the route builder entry is gone.
        compose.onNodeWithText("Build route").assertDoesNotExist()
    }

    @Test
    fun detailsPanelShowsTotalsSurfacesAndProfileRange() {
        compose.setContent { TrackDetailsPanel(track) }
        // Distance comes from the points (0.01° ≈ 1.1 km), while ascent and descent come from the
        // details. The points alone would give 0 m of descent, not 20.
        assertTexts(
            "Distance: 1.1 km", "Ascent: 150 m", "Descent: 20 m",
            "Asphalt: 60%", "Gravel: 25%", "Dirt: 10%", "Unknown: 5%",
            // Without an imported profile, the points' elevations make it.
            "100–250 m",
        )
    }
}
