/*
 * Drives MainActivity through Robolectric and Compose, one user flow per test. Each test launches
 * the activity through start, optionally with a VIEW intent carrying a route link, and waits for
 * the UI with waitUntil or waitFor. It then checks sheet text, map style URIs and GeoJSON sources
 * read straight from the MapLibre map. A new RouteServer is started before every test and stopped
 * after it, and every controller start builds is kept so teardown can destroy whatever the test
 * left alive. Permission dialogs, the document picker and the camera are answered through
 * Robolectric shadows, so a test first clicks the button that asks and then answers the request it
 * left behind.
 */
package com.solrilix.jobs

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.LocationManager
import android.net.Uri
import android.provider.Settings
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.solrilix.BuildConfig
import com.solrilix.MainActivity
import com.solrilix.host.Host
import com.solrilix.server.RouteServer
import com.solrilix.tracks.GpxTrackRepository
import com.solrilix.tracks.ServerRouteImporter
import com.solrilix.ui.components.QrCameraScanner
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.sources.GeoJsonSource
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/**
 * The start screen and theme, location, GPX import and restore, route bundles by link and by QR code, and the
 * selected track on the map and in the sheet, driven from MainActivity against the route server stand-in and the
 * host's devices.
 */
@RunWith(RobolectricTestRunner::class)
class TrackJobsTest {
    /**
     * createEmptyComposeRule launches no activity of its own; it attaches to the Compose content
     * that the Robolectric-built activities set.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var server: RouteServer
    /**
     * A getter rather than a stored value, so it always uses the current test's server address; it
     * points at route 1, which the tests expect to import as Canal & Park Loop with 8 points.
     */
    private val bundleUrl get() = "${server.baseUrl}/routes/1/mobile-bundle/"
    /**
     * A new instance on every access, so assertions read what was persisted rather than what one
     * long-lived instance holds.
     */
    private val repository get() = GpxTrackRepository(Host.context)
    /**
     * Every controller built by start; stop destroys those still alive, since
     * newStartRestoresActiveTrack destroys its first one itself.
     */
    private val started = mutableListOf<ActivityController<MainActivity>>()

    @Before
    fun startServer() {
        server = Host.startRouteServer()
    }

    @After
    fun stop() {
        // The isDestroyed check keeps a controller that a test already tore down from being paused
        // and destroyed a second time.
        started.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        server.stop()
    }

    /**
     * setup() runs create, start and resume; a non-null link becomes an ACTION_VIEW intent with
     * that URI as data, which is how tests feed route links at launch.
     */
    private fun start(link: String? = null): ActivityController<MainActivity> = Robolectric.buildActivity(
        MainActivity::class.java,
        Intent(Host.context, MainActivity::class.java).apply { link?.let { action = Intent.ACTION_VIEW; data = Uri.parse(it) } },
    ).setup().also { started += it }

    /**
     * True when at least one semantics node matches; unlike onNodeWithText it neither fails on
     * zero matches nor on several. substring = true is used where a message ends in variable error
     * text.
     */
    private fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    /** Waits while the app's background work (network, files) completes on the main looper. */
    private fun waitUntil(condition: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); condition() }

    /**
     * Fails the test if the text has not appeared within the 10 seconds waitUntil allows.
     */
    private fun waitFor(text: String, substring: Boolean = false) = waitUntil { shows(text, substring) }

    /**
     * onNodeWithText requires exactly one match, so the label must be unique on screen at the
     * moment of the click.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * Depth-first list of this view and all its descendants, parent before children; used to find
     * the MapView and the scanner's SurfaceView in the window.
     */
    private fun View.tree(): List<View> =
        listOf(this) + (this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).tree() } }.orEmpty()

    /**
     * The map is read right after getMapAsync, so the callback must run synchronously here; map!!
     * throws if it has not, and single() fails unless the window holds exactly one MapView.
     */
    private fun Activity.map(): MapLibreMap {
        var map: MapLibreMap? = null
        window.decorView.tree().filterIsInstance<MapView>().single().getMapAsync { map = it }
        return map!!
    }

    /**
     * Returns a source's raw GeoJSON text; tests search it for coordinate text such as
     * [4.89,52.37], where longitude comes first.
     */
    private fun Activity.geoJson(sourceId: String) = (map().style!!.getSource(sourceId) as GeoJsonSource).geoJson!!

    /** The document picker answering the sheet's import with [file]. */
    private fun pickGpx(activity: Activity, file: File) {
        click("Import GPX")
        val picker = shadowOf(activity).nextStartedActivityForResult
        // Confirms the sheet asks for an open-document picker and not some other chooser.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /** The camera under the scanner overlay delivering a 640x480 NV21 frame that shows a QR code of [text]. */
    private fun cameraFrame(activity: Activity, text: String) {
        // Idles first so the scanner overlay and its surface exist before the view tree is
        // searched.
        compose.waitForIdle()
        // The QrCameraScanner is found as a callback registered on a SurfaceView's fake holder;
        // single() requires exactly one across all surfaces.
        val scanner = activity.window.decorView.tree().filterIsInstance<SurfaceView>()
            .flatMap { shadowOf(it).fakeSurfaceHolder.callbacks }.filterIsInstance<QrCameraScanner>().single()
        // The bit matrix is sized 640x480, so each matrix cell maps to exactly one luminance pixel
        // of the frame.
        val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 640, 480)
        // NV21 holds width*height luminance bytes followed by width*height/2 chroma bytes:
        // 640*480*3/2 = 460,800. The value 128 leaves the chroma neutral.
        val frame = ByteArray(640 * 480 * 3 / 2) { 128.toByte() }
        // Fills only the luminance plane, at index y*640+x: dark modules become 0 and light ones
        // 255; for example pixel (10, 2) lands at index 1290.
        for (y in 0 until 480) for (x in 0 until 640) frame[y * 640 + x] = (if (code[x, y]) 0 else 255).toByte()
        // Delivers the frame through the preview callback set on the scanner's camera, the same
        // path a live preview takes.
        shadowOf(scanner.camera).invokePreviewCallback(frame)
        compose.waitForIdle()
    }

    /**
     * Answers only the most recent request, with the same result for each permission it listed;
     * tests that grant also grant the permission itself through Host or the shadow application
     * beforehand.
     */
    private fun answerPermissions(activity: Activity, result: Int) {
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
        compose.waitForIdle()
    }

    /**
     * The night qualifier makes the system theme dark, so the map opens with the dark style and
     * the theme button offers Light; one tap flips both the button and the map style.
     */
    @Test
    @Config(qualifiers = "night")
    fun startsOnSheetOverMapInSystemThemeAndThemeButtonToggles() {
        val activity = start().get()
        compose.waitForIdle()
        assertTrue(shows("Tracks") && shows("Import GPX"))
        assertEquals(BuildConfig.MAP_DARK_STYLE_URL, activity.map().style!!.uri)

        assertTrue(shows("Light") && shows("Locate"))
        compose.onNodeWithContentDescription("Switch to light theme").performClick()
        compose.waitForIdle()
        compose.onNodeWithContentDescription("Switch to dark theme").assertExists()
        assertTrue(shows("Dark"))
        assertEquals(BuildConfig.MAP_STYLE_URL, activity.map().style!!.uri)
    }

    @Test
    fun grantedLocationFixReachesMapAndLocateMeAndFollowMoveCamera() {
        val activity = start().get()
        compose.waitForIdle()
        assertTrue(shows("Location access is needed to show your position and guide you along the track."))
        click("Allow location")
        // Fine and coarse location are requested together, in that order.
        assertEquals(
            listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList(),
        )
        Host.grantLocation()
        answerPermissions(activity, PackageManager.PERMISSION_GRANTED)
        waitFor("Finding your location…")

        // After this fix the waiting text is gone and both the device dot and the camera target
        // sit at 52.37, 4.89.
        Host.gpsFix(52.37, 4.89, 1_000)
        compose.waitForIdle()
        assertFalse(shows("Finding your location…"))
        assertTrue(activity.geoJson("device-location-source").contains("[4.89,52.37]"))
        val map = activity.map()
        assertEquals(LatLng(52.37, 4.89), map.cameraPosition.target)

        // The rider pans the map away; locate-me brings it back to the fix.
        map.animateCamera { current, _, _ -> current.copy(target = LatLng(52.0, 4.0)) }
        compose.onNodeWithContentDescription("Center on my location").performClick()
        // waitUntil rather than an immediate check, because the camera move back to the fix needs
        // idle passes to land.
        waitUntil { map.cameraPosition.target == LatLng(52.37, 4.89) }

        // Moving on: the camera follows the rider, tilted.
        Host.gpsFix(52.371, 4.891, 4_000, 5f)
        compose.waitForIdle()
        // After the second, moving fix the camera follows: its target is the new position and the
        // tilt is exactly 45 degrees.
        assertEquals(LatLng(52.371, 4.891), map.cameraPosition.target)
        assertEquals(45.0, map.cameraPosition.tilt, 0.0)
    }

    @Test
    fun deniedLocationShowsTextWithSettingsAction() {
        val activity = start().get()
        compose.waitForIdle()
        click("Allow location")
        answerPermissions(activity, PackageManager.PERMISSION_DENIED)
        assertTrue(shows("Location permission was denied. Allow it in the app settings."))
        click("Open settings")
        val settings = shadowOf(activity).nextStartedActivity
        // The settings intent opens this app's details page through a package: URI.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:com.solrilix", settings.dataString)
    }

    @Test
    fun locationServicesOffShowsText() {
        Host.grantLocation()
        // Permission is granted but the shadow LocationManager reports location off before launch,
        // so the services-off text appears on start without any click.
        shadowOf(Host.context.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        val activity = start().get()
        waitFor("Location services are turned off.")
        click("Turn on")
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    /**
     * A valid GPX becomes the active track; a text file fails with a "GPX import failed: " message
     * but leaves the earlier track active; a GPX with a single point is still accepted.
     */
    @Test
    fun pickedGpxIsImportedAndSelectedAndNonGpxKeepsSelection() {
        val activity = start().get()
        compose.waitForIdle()
        pickGpx(activity, File("stubs/server-data/routes/1.gpx"))
        waitFor("Imported Canal & Park Loop (8 points)")
        assertTrue(shows("Start navigation"))

        pickGpx(activity, File(Host.context.cacheDir, "notes.txt").apply { writeText("no track here") })
        // Matched as a substring because the failure detail after the prefix is not fixed.
        waitFor("GPX import failed: ", substring = true)
        assertTrue(shows("Start navigation"))
        // Checks the persisted active track, not just what the sheet shows.
        assertEquals("Canal & Park Loop", repository.loadActiveTrack()?.name)

        pickGpx(activity, File(Host.context.cacheDir, "spot.gpx").apply { writeText("<gpx><trk><name>Spot</name><trkseg><trkpt lat=\"52.5\" lon=\"13.4\"/></trkseg></trk></gpx>") })
        waitFor("Imported Spot (1 points)")
        // The single trkpt at lat 52.5, lon 13.4 appears in the track source as [13.4,52.5].
        assertTrue(activity.geoJson("gpx-track-source").contains("[13.4,52.5]"))
    }

    @Test
    fun newStartRestoresActiveTrack() {
        val first = start()
        compose.waitForIdle()
        pickGpx(first.get(), File("stubs/server-data/routes/1.gpx"))
        waitFor("Imported Canal & Park Loop (8 points)")
        // The first activity is fully destroyed, so the restore message in the second one can only
        // come from stored state.
        first.pause().stop().destroy()

        start()
        waitFor("Active route restored: Canal & Park Loop")
        assertTrue(shows("Start navigation"))
    }

    @Test
    fun bundleLinkAtStartAndOnNewIntentImportsRouteWithSession() {
        // The bundle URL is percent-encoded inside a solrilix import link; the later new intent
        // passes the bare bundle URL, which must be accepted as well.
        val activity = start("solrilix://route/import?bundle=${Uri.encode(bundleUrl)}")
        waitFor("Imported route Canal & Park Loop (8 points)")
        val track = repository.loadActiveTrack()!!
        assertNotNull(track.details.roadQuality)
        assertNotNull(ServerRouteImporter(Host.context, repository).routeSessionForTrack(track.id))

        activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(bundleUrl)))
        // Waits on history size first because the first import's success text is still on screen
        // and would satisfy waitFor at once; two entries also show that a repeat import creates a
        // new track id.
        waitUntil { repository.loadHistory().size == 2 }
        waitFor("Imported route Canal & Park Loop (8 points)")
        assertNotEquals(track.id, repository.loadActiveTrack()!!.id)
    }

    @Test
    fun bundleLinkServerLacksGivesMessageAndPasteLinkFollowsBuild() {
        // The clipboard already holds a valid link at launch; only the paste button's visibility
        // is checked.
        Host.clipboard(bundleUrl)
        start("${server.baseUrl}/routes/99/mobile-bundle/")
        // Route 99 does not exist, so the server's 404 status and body text are carried into the
        // message and no track becomes navigable.
        waitFor("Route import failed: Server returned HTTP 404: Route not found")
        assertFalse(shows("Start navigation"))
        // The paste-link button shows only in debug builds.
        assertEquals(BuildConfig.DEBUG, shows("Paste route link"))
    }

    /**
     * Scan QR requests the camera permission, and after it is granted the scanner overlay opens. A
     * code without a route link closes the overlay with an error, while a second scan with a route
     * link closes it and imports.
     */
    @Test
    fun scannedBundleQrImportsRouteAndOtherCodeGivesInvalidText() {
        val activity = start().get()
        compose.waitForIdle()
        click("Scan QR")
        assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        // Granted on the shadow application so the app's own permission check agrees with the
        // result delivered below.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        answerPermissions(activity, PackageManager.PERMISSION_GRANTED)
        assertTrue(shows("Scan route QR code"))

        cameraFrame(activity, "https://example.com/hello")
        assertTrue(shows("This QR code holds no route link") && !shows("Scan route QR code"))

        click("Scan QR")
        cameraFrame(activity, "solrilix://route/import?bundle=${Uri.encode(bundleUrl)}")
        assertFalse(shows("Scan route QR code"))
        waitFor("Imported route Canal & Park Loop (8 points)")
    }

    /**
     * After a denial the overlay stays shut; once the permission is held, Scan QR opens the
     * overlay directly without a new request, and Close shuts it.
     */
    @Test
    fun deniedCameraGivesTextAndCloseShutsScanner() {
        val activity = start().get()
        compose.waitForIdle()
        click("Scan QR")
        answerPermissions(activity, PackageManager.PERMISSION_DENIED)
        assertTrue(shows("Camera permission is needed to scan a QR code") && !shows("Scan route QR code"))

        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        click("Scan QR")
        assertTrue(shows("Scan route QR code"))
        click("Close")
        assertFalse(shows("Scan route QR code"))
    }

    @Test
    fun selectedTrackDetailsShowOnSheetAndLineBySurfaceOnMap() {
        // Route 1's sheet figures and surface split; the map holds one GeoJSON source per surface
        // category, so a gravel coordinate shows up in the gravel source but not in asphalt, and
        // unknown is empty.
        val activity = start("solrilix://route/import?bundle=${Uri.encode(bundleUrl)}").get()
        waitFor("Imported route Canal & Park Loop (8 points)")
        listOf("Distance: 5.1 km", "Ascent: 6 m", "Descent: 6 m", "Asphalt: 62%", "Gravel: 28%", "Dirt: 11%", "Unknown: 0%", "Elevation profile", "1–6 m")
            .forEach { assertTrue(it, shows(it)) }

        // Reserializes only the features array, so a source without features compares equal to
        // "[]".
        fun lines(surface: String) = JSONObject(activity.geoJson("gpx-track-surface-source-$surface")).getJSONArray("features").toString()
        assertTrue(lines("gravel").contains("[4.88,52.362]") && lines("dirt").contains("[4.872,52.358]"))
        assertFalse(lines("asphalt").contains("[4.88,52.362]"))
        assertEquals("[]", lines("unknown"))
        // The gravel layer's line-color property is compared with the packed int from Color.rgb.
        assertEquals(Color.rgb(124, 58, 237), activity.map().style!!.getLayer("gpx-track-surface-layer-gravel")!!.properties["line-color"])
    }
}
