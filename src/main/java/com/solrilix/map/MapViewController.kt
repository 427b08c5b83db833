/*
 * Wraps a MapLibre MapView that draws a loaded GPX track (optionally coloured by surface
 * category), a rejoin route, the device location as a dot or heading arrow, and a route-build
 * target marker, and moves the camera to match. The caller pushes the whole state through
 * updateContent, which stores it in the latest* fields and re-renders; every render method reads
 * only those fields and writes into GeoJSON sources. A theme change swaps the style URL, which
 * discards all sources and layers; when the new style loads, installContentLayers recreates them
 * and redraws from the stored state, so updates made while loading are not lost. Lifecycle events
 * are forwarded to the MapView through flags that keep the calls in order and ignore repeats.
 */
package com.solrilix.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import androidx.lifecycle.Lifecycle
import com.solrilix.BuildConfig
import com.solrilix.location.DeviceLocation
import com.solrilix.location.MIN_NAVIGATION_MOVEMENT_METERS
import com.solrilix.location.bearingDegreesTo
import com.solrilix.location.distanceMetersTo
import com.solrilix.tracks.GpxTrack
import com.solrilix.tracks.GpxTrackPoint
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point

/**
 * Source and layer ids must be unique within a style; installContentLayers adds each one once per
 * loaded style.
 */
private const val TRACK_SOURCE_ID = "gpx-track-source"
private const val TRACK_LINE_LAYER_ID = "gpx-track-line"
private const val REJOIN_ROUTE_SOURCE_ID = "rejoin-route-source"
private const val REJOIN_ROUTE_LINE_LAYER_ID = "rejoin-route-line"
private const val TRACK_SURFACE_SOURCE_PREFIX = "gpx-track-surface-source"
private const val TRACK_SURFACE_LAYER_PREFIX = "gpx-track-surface-layer"
private const val LOCATION_SOURCE_ID = "device-location-source"
private const val LOCATION_HALO_LAYER_ID = "device-location-halo"
private const val LOCATION_DOT_LAYER_ID = "device-location-dot"
private const val LOCATION_ARROW_LAYER_ID = "device-location-arrow"
private const val LOCATION_ARROW_IMAGE_ID = "device-location-arrow-image"
/**
 * Side length in pixels of the arrow bitmap; the path in createLocationArrowBitmap is laid out
 * around its centre at 32.
 */
private const val LOCATION_ARROW_BITMAP_SIZE = 64
private const val ROUTE_BUILD_TARGET_SOURCE_ID = "route-build-target-source"
private const val ROUTE_BUILD_TARGET_HALO_LAYER_ID = "route-build-target-halo"
private const val ROUTE_BUILD_TARGET_DOT_LAYER_ID = "route-build-target-dot"
private const val LOCATION_ZOOM = 16.0
private const val TRACK_CAMERA_PADDING = 80
private const val NAVIGATION_ZOOM = 17.0
private const val NAVIGATION_TILT = 45.0
/**
 * linkedMapOf keeps insertion order, so surface layers are added in this order and later ones draw
 * above earlier ones. Keys are also the category names matched against segments and the suffix of
 * the source and layer ids, e.g. "gravel" gives "gpx-track-surface-source-gravel".
 */
private val SURFACE_COLORS = linkedMapOf(
    "asphalt" to Color.rgb(255, 204, 0),
    "gravel" to Color.rgb(124, 58, 237),
    "dirt" to Color.rgb(47, 143, 70),
    "unknown" to Color.rgb(148, 163, 184),
)
/**
 * Bucket for any segment category that is not a key of SURFACE_COLORS; it is itself a key, so
 * those segments still get a source and are drawn.
 */
private const val SURFACE_UNKNOWN = "unknown"
/**
 * Used when a track has no surface segments; TRACK_BASE_COLOR instead becomes a wide, faint
 * underlay beneath the coloured surface lines.
 */
private val TRACK_DEFAULT_COLOR = Color.rgb(0, 150, 136)
private val TRACK_BASE_COLOR = Color.rgb(38, 50, 65)
private val REJOIN_ROUTE_COLOR = Color.rgb(255, 87, 34)

/**
 * Holds two kinds of state: the latest requested content, which survives style reloads, and
 * handles to sources and layers that are valid only for the style currently loaded.
 */
internal class MapViewController(
    context: Context,
    initialDarkTheme: Boolean,
) {
    init {
        // MapLibre must be initialized before the first MapView is created.
        MapLibre.getInstance(context.applicationContext)
    }

    val mapView: MapView = MapView(context).apply {
        // Created with no saved state, so the view's lifecycle starts at created; start and resume
        // come later through synchronizeWith or onLifecycleEvent.
        onCreate(null)
    }

    // Null until the getMapAsync callback runs; methods use safe calls, so calls made earlier only
    // store state.
    private var map: MapLibreMap? = null
    // These handles are nulled as soon as a new style is requested and reassigned in
    // installContentLayers, so render writes are silent no-ops while a style loads.
    private var trackSource: GeoJsonSource? = null
    private var trackLineLayer: LineLayer? = null
    private var rejoinRouteSource: GeoJsonSource? = null
    private var rejoinRouteLayer: LineLayer? = null
    // Keyed by surface category; empty between a style request and the load of that style.
    private val trackSurfaceSources: MutableMap<String, GeoJsonSource> = mutableMapOf()
    private var locationSource: GeoJsonSource? = null
    private var locationHaloLayer: CircleLayer? = null
    private var locationDotLayer: CircleLayer? = null
    private var locationArrowLayer: SymbolLayer? = null
    private var routeBuildTargetSource: GeoJsonSource? = null
    private var routeBuildTargetHaloLayer: CircleLayer? = null
    private var routeBuildTargetDotLayer: CircleLayer? = null
    // The first fix centres the camera once; after that only a change of latestCenterRequest
    // recentres, e.g. the caller raising it from 3 to 4 makes the next renderLocation see 3 != 4
    // and move the camera.
    private var hasCenteredInitially = false
    // Id of the track whose bounds were last fitted; cleared on a style change so the same track
    // is fitted again after the reload.
    private var displayedTrackId: String? = null
    // Last fix seen by updateMovementBearing; latestMovementBearing keeps the last bearing
    // measured over a long enough move and is not cleared when the device stops.
    private var previousBearingLocation: DeviceLocation? = null
    private var latestMovementBearing: Float? = null
    private var handledCenterRequest = -1

    // Values from the latest updateContent; render methods read only these, so a style reload can
    // redraw without the caller.
    private var latestLocation: DeviceLocation? = null
    private var latestTrack: GpxTrack? = null
    private var latestRejoinTrack: GpxTrack? = null
    private var latestRouteBuildTarget: GpxTrackPoint? = null
    private var latestRouteBuildModeActive = false
    private var latestCenterRequest = 0
    private var latestNavigationModeActive = false
    private var latestNavigationBearing: Float? = null
    private var latestDarkTheme = initialDarkTheme
    // URL most recently requested, not necessarily loaded yet; the setStyle callback compares
    // against it.
    private var displayedMapStyleUrl: String? = null
    // Replaced on every updateContent, so the click listener always calls the newest callback.
    private var latestOnRouteBuildTargetSelected: (GpxTrackPoint) -> Unit = {}
    // Mirror of the lifecycle calls already forwarded to mapView; destroyed is final.
    private var started = false
    private var resumed = false
    private var destroyed = false

    // Runs after the property initializers above, so mapView and latestDarkTheme already hold
    // their values when this block registers the callback.
    init {
        mapView.getMapAsync { maplibreMap ->
            map = maplibreMap
            maplibreMap.uiSettings.isAttributionEnabled = false
            maplibreMap.uiSettings.isCompassEnabled = false
            maplibreMap.uiSettings.isLogoEnabled = false
            // Taps only pick a route target while route building is active.
            maplibreMap.addOnMapClickListener { point ->
                if (latestRouteBuildModeActive) {
                    // The tapped coordinate is only handed to the caller; the marker appears once
                    // the caller passes it back as routeBuildTarget.
                    latestOnRouteBuildTargetSelected(
                        GpxTrackPoint(
                            latitude = point.latitude,
                            longitude = point.longitude,
                        )
                    )
                    // Returning true consumes the click; false leaves it to other map click
                    // handling.
                    true
                } else {
                    false
                }
            }
            // First style load happens here, since displayedMapStyleUrl starts null.
            updateMapStyleIfNeeded()
        }
    }

    // Every call carries the full state; the style is checked first so a theme change nulls the
    // old handles before the render calls, and the style-load callback then draws everything on
    // the new style.
    fun updateContent(
        location: DeviceLocation?,
        track: GpxTrack?,
        rejoinTrack: GpxTrack?,
        routeBuildTarget: GpxTrackPoint?,
        routeBuildModeActive: Boolean,
        onRouteBuildTargetSelected: (GpxTrackPoint) -> Unit,
        centerRequest: Int,
        navigationModeActive: Boolean,
        navigationBearingDegrees: Float?,
        darkTheme: Boolean,
    ) {
        latestLocation = location
        latestTrack = track
        latestRejoinTrack = rejoinTrack
        latestRouteBuildTarget = routeBuildTarget
        latestRouteBuildModeActive = routeBuildModeActive
        latestOnRouteBuildTargetSelected = onRouteBuildTargetSelected
        // Treated as a counter: only whether it differs from handledCenterRequest matters.
        latestCenterRequest = centerRequest
        latestNavigationModeActive = navigationModeActive
        latestNavigationBearing = navigationBearingDegrees
        latestDarkTheme = darkTheme
        updateMapStyleIfNeeded()
        renderLocation()
        renderTrack()
        renderRejoinRoute()
        renderRouteBuildTarget()
    }

    // Returns early when the map is not ready or the URL is unchanged; otherwise drops every
    // handle, because setStyle replaces the style together with its sources and layers.
    private fun updateMapStyleIfNeeded() {
        val maplibreMap = map ?: return
        val styleUrl = if (latestDarkTheme) {
            BuildConfig.MAP_DARK_STYLE_URL
        } else {
            BuildConfig.MAP_STYLE_URL
        }
        if (displayedMapStyleUrl == styleUrl) {
            return
        }

        displayedMapStyleUrl = styleUrl
        trackSource = null
        trackLineLayer = null
        rejoinRouteSource = null
        rejoinRouteLayer = null
        trackSurfaceSources.clear()
        locationSource = null
        locationHaloLayer = null
        locationDotLayer = null
        locationArrowLayer = null
        routeBuildTargetSource = null
        routeBuildTargetHaloLayer = null
        routeBuildTargetDotLayer = null
        // Cleared so renderTrack fits the camera to the track again once the new style is in
        // place.
        displayedTrackId = null
        maplibreMap.setStyle(styleUrl) { style ->
            // Ignore a style that was replaced by a newer request while loading.
            if (displayedMapStyleUrl != styleUrl) {
                return@setStyle
            }

            // Layers must exist before rendering, or the render calls would find null handles and
            // draw nothing.
            installContentLayers(style)
            renderLocation()
            renderTrack()
            renderRejoinRoute()
            renderRouteBuildTarget()
        }
    }

    // Layers are added bottom to top: track line, rejoin route, surface lines, location halo, dot
    // and arrow, then the target halo and dot, so surface colours draw over the rejoin route where
    // they overlap. Handles are stored only at the end.
    private fun installContentLayers(style: Style) {
        // Sources start empty; the render methods fill them.
        val nextTrackSource = GeoJsonSource(TRACK_SOURCE_ID)
        style.addSource(nextTrackSource)

        val nextTrackLineLayer = LineLayer(TRACK_LINE_LAYER_ID, TRACK_SOURCE_ID).withProperties(
            PropertyFactory.lineColor(TRACK_DEFAULT_COLOR),
            PropertyFactory.lineOpacity(0.9f),
            PropertyFactory.lineWidth(5f),
        )
        style.addLayer(nextTrackLineLayer)

        val nextRejoinRouteSource = GeoJsonSource(REJOIN_ROUTE_SOURCE_ID)
        style.addSource(nextRejoinRouteSource)

        val nextRejoinRouteLayer = LineLayer(REJOIN_ROUTE_LINE_LAYER_ID, REJOIN_ROUTE_SOURCE_ID).withProperties(
            PropertyFactory.lineColor(REJOIN_ROUTE_COLOR),
            PropertyFactory.lineOpacity(0.95f),
            PropertyFactory.lineWidth(6f),
        )
        style.addLayer(nextRejoinRouteLayer)

        // Filled locally and then copied into trackSurfaceSources.
        val nextSurfaceSources = mutableMapOf<String, GeoJsonSource>()
        SURFACE_COLORS.forEach { (category, color) ->
            val sourceId = "$TRACK_SURFACE_SOURCE_PREFIX-$category"
            val layerId = "$TRACK_SURFACE_LAYER_PREFIX-$category"
            val nextSource = GeoJsonSource(sourceId)
            style.addSource(nextSource)
            style.addLayer(
                LineLayer(layerId, sourceId).withProperties(
                    PropertyFactory.lineColor(color),
                    PropertyFactory.lineOpacity(1.0f),
                    PropertyFactory.lineWidth(6f),
                )
            )
            nextSurfaceSources[category] = nextSource
        }
        trackSurfaceSources.putAll(nextSurfaceSources)

        val nextLocationSource = GeoJsonSource(LOCATION_SOURCE_ID)
        style.addSource(nextLocationSource)

        // Alpha 55 of 255 keeps the halo translucent around the dot.
        val nextLocationHaloLayer = CircleLayer(LOCATION_HALO_LAYER_ID, LOCATION_SOURCE_ID).withProperties(
            PropertyFactory.circleColor(Color.argb(55, 30, 136, 229)),
            PropertyFactory.circleRadius(16f),
            PropertyFactory.circleOpacity(1.0f),
        )
        val nextLocationDotLayer = CircleLayer(LOCATION_DOT_LAYER_ID, LOCATION_SOURCE_ID).withProperties(
            PropertyFactory.circleColor(Color.rgb(25, 118, 210)),
            PropertyFactory.circleRadius(8f),
            PropertyFactory.circleStrokeColor(Color.WHITE),
            PropertyFactory.circleStrokeOpacity(1.0f),
            PropertyFactory.circleStrokeWidth(3f),
            PropertyFactory.circleOpacity(1.0f),
        )
        style.addLayer(nextLocationHaloLayer)
        style.addLayer(nextLocationDotLayer)
        style.addImage(LOCATION_ARROW_IMAGE_ID, createLocationArrowBitmap())
        // The arrow shares the location source with the dot and starts invisible; renderLocation
        // toggles opacity. Map rotation alignment makes iconRotate a compass bearing that stays
        // aligned when the map rotates, and the overlap flags keep the symbol from being hidden by
        // collisions.
        val nextLocationArrowLayer = SymbolLayer(LOCATION_ARROW_LAYER_ID, LOCATION_SOURCE_ID).withProperties(
            PropertyFactory.iconImage(LOCATION_ARROW_IMAGE_ID),
            PropertyFactory.iconSize(1.73f),
            PropertyFactory.iconRotate(0f),
            PropertyFactory.iconRotationAlignment("map"),
            PropertyFactory.iconOpacity(0f),
            PropertyFactory.iconAllowOverlap(true),
            PropertyFactory.iconIgnorePlacement(true),
        )
        style.addLayer(nextLocationArrowLayer)

        val nextRouteBuildTargetSource = GeoJsonSource(ROUTE_BUILD_TARGET_SOURCE_ID)
        style.addSource(nextRouteBuildTargetSource)
        val nextRouteBuildTargetHaloLayer = CircleLayer(
            ROUTE_BUILD_TARGET_HALO_LAYER_ID,
            ROUTE_BUILD_TARGET_SOURCE_ID,
        ).withProperties(
            PropertyFactory.circleColor(Color.argb(80, 255, 216, 77)),
            PropertyFactory.circleRadius(22f),
            PropertyFactory.circleOpacity(1.0f),
            PropertyFactory.circleStrokeColor(Color.BLACK),
            PropertyFactory.circleStrokeWidth(3f),
        )
        val nextRouteBuildTargetDotLayer = CircleLayer(
            ROUTE_BUILD_TARGET_DOT_LAYER_ID,
            ROUTE_BUILD_TARGET_SOURCE_ID,
        ).withProperties(
            PropertyFactory.circleColor(Color.rgb(255, 216, 77)),
            PropertyFactory.circleRadius(9f),
            PropertyFactory.circleStrokeColor(Color.WHITE),
            PropertyFactory.circleStrokeWidth(3f),
        )
        style.addLayer(nextRouteBuildTargetHaloLayer)
        style.addLayer(nextRouteBuildTargetDotLayer)

        // Assigned after every add succeeded, so the handles always belong to this style.
        trackSource = nextTrackSource
        trackLineLayer = nextTrackLineLayer
        rejoinRouteSource = nextRejoinRouteSource
        rejoinRouteLayer = nextRejoinRouteLayer
        locationSource = nextLocationSource
        locationHaloLayer = nextLocationHaloLayer
        locationDotLayer = nextLocationDotLayer
        locationArrowLayer = nextLocationArrowLayer
        routeBuildTargetSource = nextRouteBuildTargetSource
        routeBuildTargetHaloLayer = nextRouteBuildTargetHaloLayer
        routeBuildTargetDotLayer = nextRouteBuildTargetDotLayer
    }

    // A null track empties the line and every surface source and forgets displayedTrackId, so
    // loading the same track again fits the camera again.
    private fun renderTrack() {
        val track = latestTrack
        if (track == null) {
            trackSource?.setGeoJson(FeatureCollection.fromFeatures(emptyArray()))
            clearSurfaceSegments()
            displayedTrackId = null
            return
        }

        // GeoJSON positions are longitude first, hence fromLngLat(longitude, latitude).
        val lineString = LineString.fromLngLats(track.points.map { point ->
            Point.fromLngLat(point.longitude, point.latitude)
        })
        trackSource?.setGeoJson(Feature.fromGeometry(lineString))
        // With surface data the main line becomes a dark 9 px line at 0.38 opacity under the 6 px
        // coloured lines, showing as an outline; without it, a 5 px teal line at 0.9.
        val hasSurfaceSegments = track.details.surfaceSegments.isNotEmpty()
        trackLineLayer?.setProperties(
            PropertyFactory.lineColor(if (hasSurfaceSegments) TRACK_BASE_COLOR else TRACK_DEFAULT_COLOR),
            PropertyFactory.lineOpacity(if (hasSurfaceSegments) 0.38f else 0.9f),
            PropertyFactory.lineWidth(if (hasSurfaceSegments) 9f else 5f),
        )
        renderSurfaceSegments(track)

        // Fits the camera only when a different track id appears, so repeated updates with the
        // same track leave the camera alone. In navigation mode the id is still recorded, so
        // leaving navigation later does not fit that track.
        if (displayedTrackId != track.id) {
            if (!latestNavigationModeActive) {
                fitTrackBounds(track)
            }
            displayedTrackId = track.id
        }
    }

    private fun renderSurfaceSegments(track: GpxTrack) {
        // A category not in SURFACE_COLORS, e.g. "sand", falls into the "unknown" bucket.
        val segmentsByCategory = track.details.surfaceSegments.groupBy { segment ->
            segment.category.takeIf { it in SURFACE_COLORS } ?: SURFACE_UNKNOWN
        }
        // Every category source is written, with an empty collection when the track has no
        // segments of that category, so segments from a previous track do not linger.
        trackSurfaceSources.forEach { (category, source) ->
            val segments = segmentsByCategory[category].orEmpty()
            val features = segments.mapNotNull { segment ->
                val points = segment.points.map { point ->
                    Point.fromLngLat(point.longitude, point.latitude)
                }
                // A LineString needs at least two positions, so shorter segments are dropped.
                if (points.size < 2) {
                    null
                } else {
                    Feature.fromGeometry(LineString.fromLngLats(points))
                }
            }
            source.setGeoJson(FeatureCollection.fromFeatures(features.toTypedArray()))
        }
    }

    private fun renderRejoinRoute() {
        val rejoinTrack = latestRejoinTrack
        // Fewer than two points cannot form a line; the source is emptied and the layer made
        // transparent.
        if (rejoinTrack == null || rejoinTrack.points.size < 2) {
            rejoinRouteSource?.setGeoJson(FeatureCollection.fromFeatures(emptyArray()))
            rejoinRouteLayer?.setProperties(PropertyFactory.lineOpacity(0f))
            return
        }

        val lineString = LineString.fromLngLats(rejoinTrack.points.map { point ->
            Point.fromLngLat(point.longitude, point.latitude)
        })
        rejoinRouteSource?.setGeoJson(Feature.fromGeometry(lineString))
        rejoinRouteLayer?.setProperties(PropertyFactory.lineOpacity(0.95f))
    }

    private fun clearSurfaceSegments() {
        trackSurfaceSources.values.forEach { source ->
            source.setGeoJson(FeatureCollection.fromFeatures(emptyArray()))
        }
    }

    // A null target empties the source; otherwise the marker is always placed but visible only in
    // route-build mode.
    private fun renderRouteBuildTarget() {
        val target = latestRouteBuildTarget
        val source = routeBuildTargetSource
        if (target == null) {
            source?.setGeoJson(FeatureCollection.fromFeatures(emptyArray()))
            return
        }

        source?.setGeoJson(Feature.fromGeometry(Point.fromLngLat(target.longitude, target.latitude)))
        val visible = if (latestRouteBuildModeActive) 1.0f else 0.0f
        routeBuildTargetHaloLayer?.setProperties(PropertyFactory.circleOpacity(visible))
        routeBuildTargetDotLayer?.setProperties(PropertyFactory.circleOpacity(visible))
    }

    private fun renderLocation() {
        // Without a fix nothing changes; the last drawn position stays on the map.
        val location = latestLocation ?: return
        updateMovementBearing(location)
        // An explicit navigation bearing wins over the one measured from movement.
        val navigationBearing = latestNavigationBearing ?: latestMovementBearing
        // The arrow needs a bearing: in navigation mode with no explicit bearing and no move yet
        // long enough, the dot stays visible while the camera still follows.
        val navigationVisible = latestNavigationModeActive && navigationBearing != null
        val point = Point.fromLngLat(location.longitude, location.latitude)
        locationSource?.setGeoJson(Feature.fromGeometry(point))
        locationHaloLayer?.setProperties(
            PropertyFactory.circleOpacity(if (navigationVisible) 0.0f else 1.0f),
        )
        locationDotLayer?.setProperties(
            PropertyFactory.circleOpacity(if (navigationVisible) 0.0f else 1.0f),
            PropertyFactory.circleStrokeOpacity(if (navigationVisible) 0.0f else 1.0f),
        )
        locationArrowLayer?.setProperties(
            PropertyFactory.iconRotate(navigationBearing ?: 0f),
            PropertyFactory.iconOpacity(if (navigationVisible) 1.0f else 0.0f),
        )

        // In navigation mode the camera follows every fix and the centring branch below is
        // skipped.
        if (latestNavigationModeActive) {
            moveCameraInNavigationMode(location, navigationBearing)
            return
        }

        // Outside navigation the camera centres at zoom 16 on the first fix, then only on a new
        // center request.
        if (!hasCenteredInitially || handledCenterRequest != latestCenterRequest) {
            map?.animateCamera(
                CameraUpdateFactory.newLatLngZoom(
                    LatLng(location.latitude, location.longitude),
                    LOCATION_ZOOM,
                ),
            )
            hasCenteredInitially = true
            handledCenterRequest = latestCenterRequest
        }
    }

    // Keeps the user's zoom when it is closer than 17, e.g. 18.5 stays 18.5 and 14 becomes 17.
    // Without a bearing it keeps the camera's current bearing, or 0 with no camera. Centre
    // requests are marked handled, so leaving navigation does not recentre on an old request.
    private fun moveCameraInNavigationMode(location: DeviceLocation, bearing: Float?) {
        val currentPosition = map?.cameraPosition
        map?.let { maplibreMap ->
            val cameraPositionBuilder = CameraPosition.Builder()
                .target(LatLng(location.latitude, location.longitude))
                .zoom(currentPosition?.zoom?.coerceAtLeast(NAVIGATION_ZOOM) ?: NAVIGATION_ZOOM)
                .bearing((bearing ?: currentPosition?.bearing?.toFloat() ?: 0f).toDouble())
                .tilt(NAVIGATION_TILT)
            maplibreMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPositionBuilder.build()))
        }
        hasCenteredInitially = true
        handledCenterRequest = latestCenterRequest
    }

    private fun fitTrackBounds(track: GpxTrack) {
        // Bounds need two points; a one-point track is drawn but leaves the camera where it is.
        if (track.points.size < 2) return
        val boundsBuilder = LatLngBounds.Builder()
        track.points.forEach { point ->
            boundsBuilder.include(LatLng(point.latitude, point.longitude))
        }
        map?.animateCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), TRACK_CAMERA_PADDING))
    }

    // The previous fix is replaced on every call, even after a short move, so small steps are
    // compared only with the preceding fix and never add up; fixes each 3 m apart never yield a
    // bearing if the threshold is above 3 m.
    private fun updateMovementBearing(location: DeviceLocation) {
        val previousLocation = previousBearingLocation
        if (previousLocation != null && previousLocation.distanceMetersTo(location) >= MIN_NAVIGATION_MOVEMENT_METERS) {
            latestMovementBearing = previousLocation.bearingDegreesTo(location)
        }
        previousBearingLocation = location
    }

    // Draws an upward arrow, so rotation 0 points north: tip at (32, 4), rear corners at (8, 58)
    // and (56, 58), notch at (32, 46). The white outline goes first with a 5 px stroke and the
    // fill over it, leaving a thin white rim.
    private fun createLocationArrowBitmap(): Bitmap {
        val bitmap = Bitmap.createBitmap(LOCATION_ARROW_BITMAP_SIZE, LOCATION_ARROW_BITMAP_SIZE, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val centerX = LOCATION_ARROW_BITMAP_SIZE / 2f
        val centerY = LOCATION_ARROW_BITMAP_SIZE / 2f
        val arrowHalfWidth = 24f
        val arrowHalfHeight = 28f

        val path = Path().apply {
            moveTo(centerX, centerY - arrowHalfHeight)
            lineTo(centerX + arrowHalfWidth, centerY + arrowHalfHeight - 2f)
            lineTo(centerX, centerY + 14f)
            lineTo(centerX - arrowHalfWidth, centerY + arrowHalfHeight - 2f)
            close()
        }

        val outlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            style = Paint.Style.FILL_AND_STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            strokeWidth = 5f
        }
        val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(255, 193, 7)
            style = Paint.Style.FILL
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }

        canvas.drawPath(path, outlinePaint)
        canvas.drawPath(path, fillPaint)
        return bitmap
    }

    // Brings the view up to the given state, e.g. when attached to an already resumed owner; it
    // only moves forward and never pauses or stops.
    fun synchronizeWith(state: Lifecycle.State) {
        if (state.isAtLeast(Lifecycle.State.STARTED)) {
            start()
        }
        if (state.isAtLeast(Lifecycle.State.RESUMED)) {
            resume()
        }
    }

    // ON_CREATE needs nothing because onCreate ran in the constructor; other events are ignored.
    fun onLifecycleEvent(event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_START -> start()
            Lifecycle.Event.ON_RESUME -> resume()
            Lifecycle.Event.ON_PAUSE -> pause()
            Lifecycle.Event.ON_STOP -> stop()
            Lifecycle.Event.ON_DESTROY -> destroy()
            else -> Unit
        }
    }

    private fun start() {
        // Repeat calls and calls after destroy do nothing, so onStart reaches the view once per
        // start.
        if (started || destroyed) {
            return
        }
        mapView.onStart()
        started = true
    }

    private fun resume() {
        if (resumed || destroyed) {
            return
        }
        // Keeps onStart before onResume even when resume arrives first.
        if (!started) {
            start()
        }
        mapView.onResume()
        resumed = true
    }

    private fun pause() {
        if (!resumed || destroyed) {
            return
        }
        mapView.onPause()
        resumed = false
    }

    private fun stop() {
        // Pauses first so onPause always precedes onStop.
        pause()
        if (!started || destroyed) {
            return
        }
        mapView.onStop()
        started = false
    }

    // Stops (and so pauses) before onDestroy; afterwards every lifecycle call returns early.
    fun destroy() {
        if (destroyed) {
            return
        }
        stop()
        mapView.onDestroy()
        destroyed = true
    }
}
