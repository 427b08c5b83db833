// Stands in for the MapLibre native renderer (MapLibre's Android SDK), which cannot load on the JVM; it draws nothing.
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min

data class CameraPosition(
    val target: LatLng?,
    val zoom: Double,
    val tilt: Double,
    val bearing: Double,
) {
    class Builder {
        private var target: LatLng? = null
        private var zoom = 0.0
        private var tilt = 0.0
        private var bearing = 0.0

        fun target(target: LatLng): Builder = apply { this.target = target }
        fun zoom(zoom: Double): Builder = apply { this.zoom = zoom }
        fun tilt(tilt: Double): Builder = apply { this.tilt = tilt }
        fun bearing(bearing: Double): Builder = apply { this.bearing = bearing }
        fun build(): CameraPosition = CameraPosition(target, zoom, tilt, bearing)
    }
}

/**
 * Turns the current camera and the map's size in pixels into the next camera.
 */
fun interface CameraUpdate {
    fun getCameraPosition(current: CameraPosition, widthPx: Int, heightPx: Int): CameraPosition
}

object CameraUpdateFactory {
    private const val TILE_SIZE_PX = 512.0

    @JvmStatic
    fun newCameraPosition(position: CameraPosition): CameraUpdate = CameraUpdate { _, _, _ -> position }

    @JvmStatic
    fun newLatLngZoom(target: LatLng, zoom: Double): CameraUpdate =
        CameraUpdate { current, _, _ -> current.copy(target = target, zoom = zoom) }

    /**
     * Centers the bounds, unrotated and untilted, at the largest zoom that fits them within the map
     * less the padding; before the map has a size the zoom stays as it is.
     */
    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int): CameraUpdate =
        CameraUpdate { current, widthPx, heightPx ->
            val usableWidth = widthPx - 2 * padding
            val usableHeight = heightPx - 2 * padding
            val zoom = if (usableWidth <= 0 || usableHeight <= 0) {
                current.zoom
            } else {
                val lonSpan = max(bounds.longitudeEast - bounds.longitudeWest, 1e-9)
                val latSpan = max(bounds.latitudeNorth - bounds.latitudeSouth, 1e-9)
                min(
                    log2(usableWidth * 360.0 / (lonSpan * TILE_SIZE_PX)),
                    log2(usableHeight * 180.0 / (latSpan * TILE_SIZE_PX)),
                )
            }
            CameraPosition(bounds.center, zoom, 0.0, 0.0)
        }

    private fun log2(value: Double): Double = ln(value) / ln(2.0)
}
