// Stands in for the MapLibre native renderer (MapLibre's Android SDK), which cannot load on the JVM; it draws nothing.
package org.maplibre.android.style.sources

import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection

abstract class Source(
    val id: String,
)

/**
 * Keeps the GeoJSON it was last given, as its JSON text (null until data is set).
 */
class GeoJsonSource(id: String) : Source(id) {
    var geoJson: String? = null
        private set

    fun setGeoJson(feature: Feature) {
        geoJson = feature.toJson()
    }

    fun setGeoJson(features: FeatureCollection) {
        geoJson = features.toJson()
    }
}
