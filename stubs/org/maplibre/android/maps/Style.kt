// Stands in for the MapLibre native renderer (MapLibre's Android SDK), which cannot load on the JVM; it draws nothing.
package org.maplibre.android.maps

import android.graphics.Bitmap
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.sources.Source

/**
 * A loaded style: the sources, layers (in draw order) and images added to it.
 */
class Style internal constructor(
    val uri: String,
) {
    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }

    private val sourcesById = linkedMapOf<String, Source>()
    private val layersInOrder = mutableListOf<Layer>()
    private val imagesById = linkedMapOf<String, Bitmap>()

    val layers: List<Layer>
        get() = layersInOrder.toList()

    fun addSource(source: Source) {
        require(source.id !in sourcesById) { "Source ${source.id} already exists" }
        sourcesById[source.id] = source
    }

    fun addLayer(layer: Layer) {
        require(layersInOrder.none { it.id == layer.id }) { "Layer ${layer.id} already exists" }
        layersInOrder += layer
    }

    fun addImage(name: String, image: Bitmap) {
        imagesById[name] = image
    }

    fun getSource(id: String): Source? = sourcesById[id]

    fun getLayer(id: String): Layer? = layersInOrder.firstOrNull { it.id == id }

    fun getImage(id: String): Bitmap? = imagesById[id]
}
