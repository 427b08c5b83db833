/*
 * Runs the app's HTTP clients against a RouteServer on loopback. It covers bundle import and
 * route-link parsing, address search, GraphHopper routing with the MapLibre navigation engine,
 * polyline decoding, and ride and media uploads. startServer must run before any client is made,
 * since it publishes the server's address through the system property that
 * GraphHopperNavigationConfig names; stopServer clears it again. Upload tests first import route 1
 * to obtain a ServerRouteSession, whose authorization header the server checks on each upload.
 */
package com.solrilix.net

import androidx.test.core.app.ApplicationProvider
import com.solrilix.location.DeviceLocation
import com.solrilix.navigation.AddressSearchClient
import com.solrilix.navigation.GraphHopperNavigationConfig
import com.solrilix.navigation.GraphHopperRouteClient
import com.solrilix.navigation.MapLibreRouteNavigationEngine
import com.solrilix.navigation.RouteBuildClient
import com.solrilix.navigation.toGpxTrack
import com.solrilix.server.RouteServer
import com.solrilix.tracks.GpxTrack
import com.solrilix.tracks.GpxTrackPoint
import com.solrilix.tracks.GpxTrackRepository
import com.solrilix.tracks.QueuedRideMedia
import com.solrilix.tracks.RideMediaUploadClient
import com.solrilix.tracks.RideRecordUploadClient
import com.solrilix.tracks.ServerRouteImporter
import com.solrilix.tracks.ServerRouteSession
import com.solrilix.tracks.routeImportBundleUrl
import java.io.File
import java.net.URLEncoder
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.navigation.core.models.DirectionsResponse
import org.robolectric.RobolectricTestRunner

/**
 * The route server clients against the server stand-in on loopback, serving stubs/server-data
 * (route 1: 8 points, asphalt/gravel/dirt/asphalt stretches, 6 m up and 6 m down).
 */
@RunWith(RobolectricTestRunner::class)
class RouteServerClientsTest {
    /**
     * Serves files from stubs/server-data relative to the working directory; JUnit builds a new
     * instance per test, so media stored in one test is not seen by another.
     */
    private val server = RouteServer(File("stubs/server-data"))
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val importer by lazy { ServerRouteImporter(context, GpxTrackRepository(context)) }

    @Before
    fun startServer() {
        server.start()
        // Set after start(), so the property carries the address of the running server.
        System.setProperty(GraphHopperNavigationConfig.BASE_URL_PROPERTY, server.baseUrl)
    }

    @After
    fun stopServer() {
        // Cleared so no later test inherits this server's address.
        System.clearProperty(GraphHopperNavigationConfig.BASE_URL_PROPERTY)
        server.stop()
    }

    private fun bundleUrl(routeId: Long) = "${server.baseUrl}/routes/$routeId/mobile-bundle/"

    /**
     * Imports route 1 and returns the session stored for the new track; requireNotNull fails the
     * test if the import stored none.
     */
    private fun importedSession(): ServerRouteSession =
        requireNotNull(importer.routeSessionForTrack(importer.importRouteBundle(bundleUrl(1)).id))

    /**
     * Every sample sits at longitude 4.0; the fourth value is seconds times 1000, for example 60
     * gives 60,000.
     */
    private fun location(latitude: Double, seconds: Long) =
        DeviceLocation(latitude, 4.0, 5f, seconds * 1000, null, null)

    @Test
    fun importsRouteBundleWithDetailsAndServerSession() {
        val track = importer.importRouteBundle(bundleUrl(1))

        assertEquals("Canal & Park Loop", track.name)
        assertEquals(8, track.points.size)
        with(track.details) {
            assertEquals(8, elevationProfile.size)
            assertEquals(listOf("asphalt", "gravel", "dirt", "asphalt"), surfaceSegments.map { it.category })
            // The counts sum to 11 against 8 track points, three more, one per join between the
            // four segments, so neighbouring segments share their boundary point.
            assertEquals(listOf(4, 3, 2, 2), surfaceSegments.map { it.points.size })
            assertEquals(6, ascentMeters)
            assertEquals(6, descentMeters)
            val quality = requireNotNull(roadQuality)
            assertTrue(quality.asphaltPercent > 0 && quality.dirtPercent > 0 && quality.unknownPercent == 0)
        }
        val session = importer.routeSessionForTrack(track.id)
        assertEquals(1L, session?.routeId)
        assertEquals(server.baseUrl, session?.baseUrl)
        assertTrue(session!!.authorizationHeader.isNotBlank())
    }

    @Test
    fun rejectsUnsupportedBundleAndReportsHttpError() {
        // A non-bundle URL on the same server fails the content check with
        // IllegalArgumentException, while a missing route fails at the HTTP level with
        // IllegalStateException carrying the status and server text.
        val unsupported = assertThrows(IllegalArgumentException::class.java) {
            importer.importRouteBundle("${server.baseUrl}/mobile/geocode/?q=Vondelpark")
        }
        assertEquals("Unsupported route bundle", unsupported.message)
        val missing = assertThrows(IllegalStateException::class.java) { importer.importRouteBundle(bundleUrl(99)) }
        assertEquals("Server returned HTTP 404: Route not found", missing.message)
    }

    @Test
    fun readsBundleUrlFromRouteLinks() {
        // The bundle URL carries its own query, so it must be percent-encoded inside the bundle
        // parameter and come back unchanged.
        val bundle = "https://routes.example/routes/7/mobile-bundle/?k=a&v=2"
        val encoded = URLEncoder.encode(bundle, "UTF-8")

        // Accepted: a solrilix import link with bundle in any query position, or a bare http or
        // https bundle URL, which is returned as is.
        assertEquals(bundle, "solrilix://route/import?bundle=$encoded".routeImportBundleUrl())
        assertEquals(bundle, "solrilix://route/import?from=qr&bundle=$encoded".routeImportBundleUrl())
        assertEquals(bundle, bundle.routeImportBundleUrl())
        assertEquals("http://h.example/mobile-bundle/", "http://h.example/mobile-bundle/".routeImportBundleUrl())
    }

    @Test
    fun rejectsOtherLinks() {
        // Rejected: a route page without the bundle path, a non-http scheme, a solrilix link with
        // another action or no bundle parameter, and plain text; each link doubles as its
        // assertion message.
        listOf(
            "https://routes.example/routes/7/",
            "ftp://routes.example/routes/7/mobile-bundle/",
            "solrilix://route/export?bundle=x",
            "solrilix://route/import?other=x",
            "not a link",
        ).forEach { link -> assertNull(link, link.routeImportBundleUrl()) }
    }

    @Test
    fun geocodesKnownPlaceAndReportsUnknownOne() {
        // A lowercase query still returns the capitalised label and the place's coordinates.
        val result = AddressSearchClient().searchAddress("vondelpark")
        assertEquals("Vondelpark", result.label)
        assertEquals(52.358, result.point.latitude, 1e-9)

        val failure = assertThrows(IllegalStateException::class.java) {
            AddressSearchClient().searchAddress("Nowhere street 1")
        }
        // An unknown address surfaces the HTTP status and the server text in the exception
        // message.
        assertEquals("Address search HTTP 404: Address not found", failure.message)
    }

    @Test
    fun routesBetweenTwoPointsAndNavigates() {
        val start = GpxTrackPoint(52.0, 4.0)
        val finish = GpxTrackPoint(52.01, 4.01)

        // The route must use the road profile, hold more than the two end points and end at the
        // finish.
        val route = GraphHopperRouteClient().routeForPoints(start, finish)
        val track = route.toGpxTrack(id = "r", name = "Route", importedAtMillis = 1L)
        assertEquals("road", route.routeOptions?.profile)
        assertTrue(track.points.size > 2)
        assertEquals(52.01, track.points.last().latitude, 1e-6)
        // 1.31 km matches the straight distance between the points: 0.01° of latitude is about
        // 1.11 km and 0.01° of longitude at 52° about 0.69 km, and sqrt(1.11² + 0.69²) ≈ 1.31.
        assertEquals(1.31, track.details.elevationProfile.last().distanceKm, 0.01)
        // The engine is taken through ready, start, stop and destroy, in that order, on one route.
        MapLibreRouteNavigationEngine(context).run {
            assertTrue(isReady)
            start(route)
            stop()
            destroy()
        }

        // buildRouteTrack must return a track carrying the id passed in and ending at the finish
        // longitude.
        val built = RouteBuildClient().buildRouteTrack(start, finish, "built-1", "Built", 1L)
        assertEquals("built-1", built.id)
        assertEquals(4.01, built.points.last().longitude, 1e-6)
    }

    @Test
    fun routesTrackFromFirstToLastPointAndReportsBadInput() {
        // The middle point at 52.3 lies far north of both ends; every routed point staying below
        // 52.01 shows that only the first and last points are routed between.
        val points = listOf(GpxTrackPoint(52.0, 4.0), GpxTrackPoint(52.3, 4.2), GpxTrackPoint(52.002, 4.003))
        val route = GraphHopperRouteClient().routeForTrack(GpxTrack("t", "T", 1L, points))
        val routed = route.toGpxTrack("r", "R", 1L).points
        assertEquals(52.0, routed.first().latitude, 1e-6)
        assertEquals(4.003, routed.last().longitude, 1e-6)
        assertTrue(routed.all { it.latitude < 52.01 })

        val failure = assertThrows(IllegalStateException::class.java) {
            // Latitude 95 is out of range; the server's 400 becomes an IllegalStateException whose
            // message begins with "GraphHopper HTTP 400".
            GraphHopperRouteClient().routeForPoints(GpxTrackPoint(95.0, 4.0), GpxTrackPoint(52.0, 4.0))
        }
        assertTrue(failure.message!!.startsWith("GraphHopper HTTP 400"))
    }

    @Test
    fun decodesPolyline6GeometryIntoTrack() {
        // The full geometry string must yield exactly the three listed points with elevation 0.0,
        // and the cut-off string must throw IllegalArgumentException instead of yielding a partial
        // track.
        val response = DirectionsResponse.fromJson("""{"code":"Ok","routes":[{"geometry":"_cqdcBosdqXn}@gbCwcAvzL"}]}""")
        val track = response.routes.single().toGpxTrack("p", "P", 5L)

        assertEquals(
            listOf(GpxTrackPoint(52.52, 13.405, 0.0), GpxTrackPoint(52.519, 13.4071, 0.0), GpxTrackPoint(52.5201, 13.4, 0.0)),
            track.points,
        )
        val truncated = DirectionsResponse.fromJson("""{"routes":[{"geometry":"_cqdcB"}]}""").routes.single()
        assertThrows(IllegalArgumentException::class.java) { truncated.toGpxTrack("p", "P", 5L) }
    }

    @Test
    fun uploadsRideWithDistanceFromItsGpxAndRefusesWrongAuthorization() {
        val session = importedSession()
        // Three samples one minute apart, each 0.01° of latitude further north, roughly 1.11 km
        // per step.
        val locations = listOf(location(52.0, 0), location(52.01, 60), location(52.02, 120))

        // The name contains <, & and >, which must not break the upload.
        val result = RideRecordUploadClient().uploadRideRecord(session, "Ride <A & B>", locations)
        assertEquals(1L, result.rideId)
        // Two steps of about 1.11 km give the 2.22 km the server reports from the uploaded GPX.
        assertEquals("2.22", result.distanceKm)

        val refused = assertThrows(IllegalStateException::class.java) {
            // The same session with a wrong header is refused with 401 and the server's text.
            RideRecordUploadClient().uploadRideRecord(session.copy(authorizationHeader = "Bearer x"), "Ride", locations)
        }
        assertEquals("Server returned HTTP 401: Invalid or missing authorization", refused.message)
    }

    @Test
    fun uploadsRideMedia() {
        val session = importedSession()
        val rideId = RideRecordUploadClient()
            .uploadRideRecord(session, "Ride", listOf(location(52.0, 0), location(52.001, 10))).rideId
        // Arbitrary bytes, only compared byte for byte after the upload.
        val bytes = byteArrayOf(-1, -40, 0, 13, 10, 45, 45, 127)
        val file = File(context.cacheDir, "photo.jpg").apply { writeBytes(bytes) }
        val media = QueuedRideMedia(
            trackId = "t", localPath = file.path, mediaType = "photo", latitude = 52.0, longitude = 4.0,
            recordedAtMillis = 0L, mimeType = "image/jpeg", fileName = "photo.jpg",
        )

        // The returned media id must equal the queued item's own id.
        assertEquals(media.id, RideMediaUploadClient().uploadMedia(session, rideId, media).mediaId)
        val stored = server.media.single()
        assertArrayEquals(bytes, stored.bytes)
        assertEquals("photo", stored.fields["media_type"])
        // recordedAtMillis 0 is sent as the Unix epoch in ISO-8601 UTC form.
        assertEquals("1970-01-01T00:00:00Z", stored.fields["recorded_at"])
    }
}
