// Stands in for the MapLibre native renderer (MapLibre's Android SDK), which cannot load on the JVM; it draws nothing.
package org.maplibre.android.style.layers

/** A style property by its style-spec name, e.g. "line-color". */
class PropertyValue<T>(
    val name: String,
    val value: T,
)

/**
 * A layer drawing one source; it keeps the latest value of every property set on it.
 */
abstract class Layer(
    val id: String,
    val sourceId: String,
) {
    private val values = linkedMapOf<String, Any?>()

    val properties: Map<String, Any?>
        get() = values.toMap()

    fun setProperties(vararg properties: PropertyValue<*>) {
        properties.forEach { values[it.name] = it.value }
    }
}

class LineLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun withProperties(vararg properties: PropertyValue<*>): LineLayer = apply { setProperties(*properties) }
}

class CircleLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun withProperties(vararg properties: PropertyValue<*>): CircleLayer = apply { setProperties(*properties) }
}

class SymbolLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun withProperties(vararg properties: PropertyValue<*>): SymbolLayer = apply { setProperties(*properties) }
}

/** Colors are kept as the given ARGB ints. */
object PropertyFactory {
    @JvmStatic fun lineColor(color: Int) = PropertyValue("line-color", color)
    @JvmStatic fun lineOpacity(opacity: Float) = PropertyValue("line-opacity", opacity)
    @JvmStatic fun lineWidth(width: Float) = PropertyValue("line-width", width)
    @JvmStatic fun circleColor(color: Int) = PropertyValue("circle-color", color)
    @JvmStatic fun circleRadius(radius: Float) = PropertyValue("circle-radius", radius)
    @JvmStatic fun circleOpacity(opacity: Float) = PropertyValue("circle-opacity", opacity)
    @JvmStatic fun circleStrokeColor(color: Int) = PropertyValue("circle-stroke-color", color)
    @JvmStatic fun circleStrokeWidth(width: Float) = PropertyValue("circle-stroke-width", width)
    @JvmStatic fun circleStrokeOpacity(opacity: Float) = PropertyValue("circle-stroke-opacity", opacity)
    @JvmStatic fun iconImage(name: String) = PropertyValue("icon-image", name)
    @JvmStatic fun iconSize(size: Float) = PropertyValue("icon-size", size)
    @JvmStatic fun iconRotate(degrees: Float) = PropertyValue("icon-rotate", degrees)
    @JvmStatic fun iconRotationAlignment(alignment: String) = PropertyValue("icon-rotation-alignment", alignment)
    @JvmStatic fun iconOpacity(opacity: Float) = PropertyValue("icon-opacity", opacity)
    @JvmStatic fun iconAllowOverlap(allow: Boolean) = PropertyValue("icon-allow-overlap", allow)
    @JvmStatic fun iconIgnorePlacement(ignore: Boolean) = PropertyValue("icon-ignore-placement", ignore)
}
