/*
 * Builds a MapViewController from the application context and drives it through two updateContent
 * calls: light theme with route building on, then dark theme with it off. After each call it reads
 * the style URI, the GeoJSON sources, the layer properties and the camera. It then taps the map to
 * see whether the pick callback fires. The map is taken synchronously from getMapAsync, which all
 * later reads rely on.
 */
package com.solrilix.map

import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import com.solrilix.BuildConfig
import com.solrilix.location.DeviceLocation
import com.solrilix.tracks.GpxTrack
import com.solrilix.tracks.GpxTrackDetails
import com.solrilix.tracks.GpxTrackPoint
import com.solrilix.tracks.TrackSurfaceSegment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MapViewControllerTest {
    private val a = GpxTrackPoint(52.50, 13.40)
    private val b = GpxTrackPoint(52.51, 13.41)
    private val c = GpxTrackPoint(52.52, 13.43)
    /**
     * The two surface segments share point b; "cobbles" has no source of its own and must be
     * counted in the unknown source.
     */
    private val track = GpxTrack(
        id = "t1",
        name = "Ride",
        importedAtMillis = 0L,
        points = listOf(a, b, c),
        details = GpxTrackDetails(
            surfaceSegments = listOf(
                TrackSurfaceSegment("gravel", "Gravel", 1.0, 0, 0, listOf(a, b)),
                // An unlisted category is drawn as unknown.
                TrackSurfaceSegment("cobbles", "Cobbles", 1.5, 0, 0, listOf(b, c)),
            ),
        ),
    )
    /**
     * Device location halfway between points a and b.
     */
    private val location = DeviceLocation(52.505, 13.405, 5f, 0L, null, null)
    private val target = GpxTrackPoint(52.53, 13.44)

    private fun Style.json(sourceId: String) = (getSource(sourceId) as GeoJsonSource).geoJson!!

    /**
     * Counts the features in a source's FeatureCollection; each surface segment yields one line
     * feature.
     */
    private fun Style.lineCount(sourceId: String) = FeatureCollection.fromJson(json(sourceId)).features()!!.size

    @Test
    fun drawsTrackLocationAndTargetAndPicksTargetOnlyWhileRouteBuilding() {
        val controller = MapViewController(ApplicationProvider.getApplicationContext(), false)
        lateinit var map: MapLibreMap
        controller.mapView.getMapAsync { map = it }
        val picked = mutableListOf<GpxTrackPoint>()
        val onPicked: (GpxTrackPoint) -> Unit = { picked += it }

        // Positional arguments; the test varies the fifth (route building), keeps the sixth as the
        // pick callback and varies the last (dark theme), per the comment further down.
        controller.updateContent(location, track, null, target, true, onPicked, 0, false, null, false)

        val style = map.style!!
        assertEquals(BuildConfig.MAP_STYLE_URL, style.uri)
        val line = Feature.fromJson(style.json("gpx-track-source")).geometry() as LineString
        assertEquals(listOf(13.40, 13.41, 13.43), line.coordinates().map { it.longitude() })
        assertEquals(1, style.lineCount("gpx-track-surface-source-gravel"))
        assertEquals(1, style.lineCount("gpx-track-surface-source-unknown"))
        assertEquals(0, style.lineCount("gpx-track-surface-source-asphalt"))
        assertEquals(Color.rgb(124, 58, 237), style.getLayer("gpx-track-surface-layer-gravel")!!.properties["line-color"])
        val dot = Feature.fromJson(style.json("device-location-source")).geometry() as Point
        assertEquals(52.505, dot.latitude(), 1e-9)
        // A newly shown track is fitted after the location was centered.
        assertEquals(13.415, map.cameraPosition.target!!.longitude, 1e-9)
        // While route building, the target dot is drawn at full opacity; after leaving, the layer
        // remains but with opacity 0.
        val targetDot = Feature.fromJson(style.json("route-build-target-source")).geometry() as Point
        assertEquals(13.44, targetDot.longitude(), 1e-9)
        assertEquals(1.0f, style.getLayer("route-build-target-dot")!!.properties["circle-opacity"])

        // performClick returns true when the tap is consumed, and the tapped LatLng reaches the
        // callback as a GpxTrackPoint.
        assertTrue(map.performClick(LatLng(52.6, 13.5)))
        assertEquals(listOf(GpxTrackPoint(52.6, 13.5)), picked)

        // Leaving route building, with the dark theme: a new style is drawn again, the tap is ignored.
        controller.updateContent(location, track, null, target, false, onPicked, 0, false, null, true)

        val darkStyle = map.style!!
        assertEquals(BuildConfig.MAP_DARK_STYLE_URL, darkStyle.uri)
        // The track line is redrawn on the new dark style with all three points.
        assertEquals(3, (Feature.fromJson(darkStyle.json("gpx-track-source")).geometry() as LineString).coordinates().size)
        assertEquals(0.0f, darkStyle.getLayer("route-build-target-dot")!!.properties["circle-opacity"])
        // The tap is not consumed and picked keeps its single entry, so taps are ignored when
        // route building is off.
        assertFalse(map.performClick(LatLng(52.7, 13.6)))
        assertEquals(1, picked.size)
    }
}
