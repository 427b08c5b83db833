// Stands in for the MapLibre native renderer (MapLibre's Android SDK), which cannot load on the JVM; it draws nothing.
package org.maplibre.android.maps

import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng

class UiSettings {
    var isAttributionEnabled = true
    var isCompassEnabled = true
    var isLogoEnabled = true
}

/**
 * Keeps the style, camera and click listeners a map would use; camera moves take effect at once.
 */
class MapLibreMap internal constructor(
    private val mapView: MapView,
) {
    fun interface OnMapClickListener {
        /** Returns true when the tap was consumed. */
        fun onMapClick(point: LatLng): Boolean
    }

    val uiSettings = UiSettings()

    var style: Style? = null
        private set

    var cameraPosition = CameraPosition(null, 0.0, 0.0, 0.0)
        private set

    private val clickListeners = mutableListOf<OnMapClickListener>()

    /** The style "loads" at once: the callback receives a new, empty style for the url. */
    fun setStyle(uri: String, callback: Style.OnStyleLoaded) {
        val nextStyle = Style(uri)
        style = nextStyle
        callback.onStyleLoaded(nextStyle)
    }

    fun addOnMapClickListener(listener: OnMapClickListener) {
        clickListeners += listener
    }

    fun animateCamera(update: CameraUpdate) {
        cameraPosition = update.getCameraPosition(cameraPosition, mapView.width, mapView.height)
    }

    /**
     * Delivers a tap at [point] to the click listeners in the order they were added, stopping at
     * the first that consumes it; returns whether one did.
     */
    fun performClick(point: LatLng): Boolean = clickListeners.toList().any { it.onMapClick(point) }
}
