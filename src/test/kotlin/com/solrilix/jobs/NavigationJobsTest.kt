/*
 * End-to-end tests that drive MainActivity under Robolectric through a Compose rule that never
 * sets content itself. Each test calls launch, feeds GPS fixes through Host, clicks nodes by their
 * text and reads the screen back as a flat list of texts. The route server starts when JUnit
 * creates the test instance, so every test has its own server, and stop closes the scenario and
 * that server afterwards. Several tests stop the server early to check the error text the app
 * shows.
 */
package com.solrilix.jobs

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.solrilix.MainActivity
import com.solrilix.host.Host
import com.solrilix.tracks.GpxTrackRepository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.sources.GeoJsonSource
import org.robolectric.RobolectricTestRunner

/**
 * Navigation driven from MainActivity: navigating a track, the route back to it, routes to a map point and
 * to an address, and the debug ride simulation, against the route server stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class NavigationJobsTest {
    /**
     * The empty rule attaches to the Compose content that MainActivity sets itself, which is what
     * lets waitForIdle, waitUntil and the node finders see the activity's screen.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Runs once per test instance and also sets the routing base-URL property, so the app under
     * test talks to this server.
     */
    private val server = Host.startRouteServer()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var activity: MainActivity

    @After
    fun stop() {
        // scenario is lateinit, so stop relies on every test having called launch before it ends.
        scenario.close()
        server.stop()
    }

    /** Starts the app, with route 1 selected through its bundle link when [withRoute]. */
    private fun launch(withRoute: Boolean) {
        Host.grantLocation()
        val intent = Intent(Host.context, MainActivity::class.java)
        // Without a route, the intent is a plain launch with no data.
        if (withRoute) intent.setAction(Intent.ACTION_VIEW).data = Uri.parse("${server.baseUrl}/routes/1/mobile-bundle/")
        // onActivity runs before launch returns and captures the activity that texts() and map()
        // read.
        scenario = ActivityScenario.launch<MainActivity>(intent).onActivity { activity = it }
        // The test waits for the import message, so it goes on with route 1 (eight points) loaded
        // as the track.
        if (withRoute) awaitText("Imported route Canal & Park Loop (8 points)")
    }

    private fun texts(): List<String> {
        // Waiting for idle lets the recompositions from the last fix or click finish before the
        // screen is read.
        compose.waitForIdle()
        return Host.screenTexts(activity)
    }

    /**
     * Each expected string must equal one shown text exactly; a partial match does not count.
     */
    private fun assertShown(vararg expected: String) = texts().let { shown ->
        expected.forEach { assertTrue("$it in $shown", it in shown) }
    }

    /**
     * Matches by prefix and polls for up to 5 s, for messages whose tail varies, such as error
     * details.
     */
    private fun awaitText(prefix: String) = compose.waitUntil(5_000) { texts().any { it.startsWith(prefix) } }

    /**
     * onNodeWithText needs exactly one matching node, and assertIsEnabled makes a click on a
     * disabled button fail the test instead of doing nothing.
     */
    private fun click(text: String) =
        compose.onNodeWithText(text).assertIsEnabled().performSemanticsAction(SemanticsActions.OnClick)

    /**
     * The default speed of 5 m/s is attached to every fix unless a test overrides it.
     */
    private fun fix(latitude: Double, longitude: Double, timeMillis: Long, speed: Float = 5f) {
        Host.gpsFix(latitude, longitude, timeMillis, speed)
        compose.waitForIdle()
    }

    /** The renderer stand-in's map behind the MapView in the activity's view tree. */
    private fun map(): MapLibreMap {
        // Depth-first search of the view tree that returns the first MapView it finds, or null.
        fun find(view: View): MapView? = view as? MapView ?: (view as? ViewGroup)
            ?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        lateinit var map: MapLibreMap
        compose.waitForIdle()
        // The return reads the lateinit map, so this relies on getMapAsync calling back before it
        // returns. If it does not, reading map throws.
        find(activity.window.decorView)!!.getMapAsync { map = it }
        return map
    }

    /**
     * An empty FeatureCollection here means that no route back is drawn.
     */
    private fun rejoinRoute() = (map().style!!.getSource("rejoin-route-source") as GeoJsonSource).geoJson!!

    @Test
    fun navigateTrackUpdatesRideScreenAndRevealsMap() {
        launch(withRoute = true)
        click("Start navigation")
        awaitText("Navigating Canal & Park Loop")
        fix(52.3760, 4.8960, 100_000L)
        assertShown("On track", "4.6 km", "Recorded points: 1")
        // On the segment before the track's sharp bend, 273 m ahead.
        fix(52.35775, 4.8680, 200_000L)
        assertShown("1.7 km", "Turn right", "273 m", "Descent -0.2°", "Elevation 2 m", "↑ 5 m", "↓ 5 m", "Recorded points: 2")
        // Revealing the map swaps the ride status for the elevation view, whose axis spans −2 km
        // to +2 km.
        click("Tap to show the map")
        assertShown("Elevation around you", "−2.0 km", "+2.0 km")
        assertFalse("On track" in texts())

        // With the server gone, starting navigation again must surface the failure message.
        server.stop()
        click("Start navigation")
        awaitText("Could not start navigation: ")
    }

    @Test
    fun rejoinRouteFollowsCooldownAndIsDroppedOnTrack() {
        launch(withRoute = true)
        // The first fix lies on the track and the second about 670 m away from it (0.006° of
        // latitude), which brings up the route back.
        fix(52.3760, 4.8960, 100_000L, speed = 1f)
        fix(52.3700, 4.9000, 110_000L, speed = 1f)
        awaitText("Route back to the track is shown")
        val firstRoute = rejoinRoute()
        // GeoJSON puts longitude first, so the route starts at the off-track fix at 4.9, 52.37.
        assertTrue(firstRoute, "[[4.9,52.37]," in firstRoute)
        fix(52.3690, 4.9010, 120_000L, speed = 1f)
        // Ten seconds later the route is unchanged, so no new route is fetched within that
        // cooldown.
        assertEquals(firstRoute, rejoinRoute())
        fix(52.3680, 4.9020, 140_000L, speed = 1f)
        // Thirty seconds after the first route, a new one starts at the latest fix.
        compose.waitUntil(5_000) { "[[4.902,52.368]," in rejoinRoute() }
        fix(52.3760, 4.8960, 150_000L, speed = 1f)
        // A fix back on the track empties the source.
        assertEquals("""{"type":"FeatureCollection","features":[]}""", rejoinRoute())

        server.stop()
        // Forty seconds on and off the track again, with the server down, the route request fails.
        fix(52.3700, 4.9000, 190_000L, speed = 1f)
        awaitText("Connection refused")
    }

    @Test
    fun routeToMapPointStartsNavigationAndRecording() {
        launch(withRoute = false)
        click("Build route")
        awaitText("Tap the map to pick the target")
        click("Cancel")
        // Cancel leaves target-picking mode.
        assertFalse("Tap the map to pick the target" in texts())
        click("Build route")
        map().performClick(LatLng(52.3580, 4.8686))
        awaitText("Target selected")
        click("Route to target")
        // No fix has arrived yet, so the app refuses to build the route.
        awaitText("Your location is needed to build a route")

        fix(52.3791, 4.9003, 100_000L)
        click("Route to target")
        awaitText("Route built")
        // The built route becomes the active track: recording has started with one point and the
        // repository saves the route under the name "Built route".
        assertShown("Built route", "Recorded points: 1", "Start navigation")
        assertFalse("Route to target" in texts())
        assertEquals("Built route", GpxTrackRepository(Host.context).loadActiveTrack()?.name)
    }

    @Test
    fun routeToAddressGeocodesThenBuilds() {
        launch(withRoute = false)
        fix(52.3791, 4.9003, 100_000L)
        click("Build route")
        // The address button is disabled while the address field is empty.
        compose.onNodeWithText("Route to address").assertIsNotEnabled()
        // The address field is the only node with a set-text action, so onNode finds exactly one
        // node.
        compose.onNode(hasSetTextAction()).performTextReplacement("Nowhere")
        click("Route to address")
        // The server answers 404 for an unknown address, and the app puts its own prefix in front
        // of the server's message.
        awaitText("Address search failed: Address search HTTP 404: Address not found")

        compose.onNode(hasSetTextAction()).performTextReplacement("Vondelpark")
        click("Route to address")
        awaitText("Route built")
        assertShown("Built route", "Recorded points: 1")
    }

    @Test
    fun simulationDetoursRejoinsAndPauses() {
        launch(withRoute = true)
        click("Simulate ride")
        awaitText("5.1 km")
        // Each second of the screen's clock is one simulation tick at 100 km/h.
        fun rideUntil(text: String) = compose.waitUntil(10_000) {
            compose.mainClock.advanceTimeBy(1_000)
            texts().any { it == text }
        }
        rideUntil("5.0 km")
        rideUntil("Route back to the track is shown")
        // The routed return brings the ride back onto the track, where progress goes on.
        rideUntil("4.9 km")
        click("Tap to show the map")
        // Pausing turns the button's label back to "Simulate ride".
        click("Pause simulation")
        awaitText("Simulate ride")
    }
}
