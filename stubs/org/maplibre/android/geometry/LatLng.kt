// Stands in for the MapLibre native renderer (MapLibre's Android SDK), which cannot load on the JVM; it draws nothing.
package org.maplibre.android.geometry

data class LatLng(
    val latitude: Double,
    val longitude: Double,
)

/**
 * The smallest latitude/longitude box holding every included point.
 */
data class LatLngBounds(
    val latitudeNorth: Double,
    val longitudeEast: Double,
    val latitudeSouth: Double,
    val longitudeWest: Double,
) {
    val center: LatLng
        get() = LatLng((latitudeNorth + latitudeSouth) / 2.0, (longitudeEast + longitudeWest) / 2.0)

    class Builder {
        private val points = mutableListOf<LatLng>()

        fun include(point: LatLng): Builder {
            points += point
            return this
        }

        /** Throws like the real builder when fewer than two points were included. */
        fun build(): LatLngBounds {
            check(points.size >= 2) { "Cannot create a LatLngBounds from ${points.size} items" }
            return LatLngBounds(
                latitudeNorth = points.maxOf { it.latitude },
                longitudeEast = points.maxOf { it.longitude },
                latitudeSouth = points.minOf { it.latitude },
                longitudeWest = points.minOf { it.longitude },
            )
        }
    }
}
