// Stands in for the MapLibre native renderer (MapLibre's Android SDK), which cannot load on the JVM; it draws nothing.
package org.maplibre.android.maps

import android.content.Context
import android.os.Bundle
import android.widget.FrameLayout

fun interface OnMapReadyCallback {
    fun onMapReady(map: MapLibreMap)
}

/**
 * An empty view holding one [MapLibreMap]; the map is ready at once. The lifecycle calls only
 * record the state the host has brought the view to.
 */
class MapView(context: Context) : FrameLayout(context) {
    private val map = MapLibreMap(this)

    /** The last lifecycle call received, e.g. "resumed"; "created" after onCreate. */
    var lifecycleState: String = "new"
        private set

    fun getMapAsync(callback: OnMapReadyCallback) {
        callback.onMapReady(map)
    }

    fun onCreate(savedInstanceState: Bundle?) {
        lifecycleState = "created"
    }

    fun onStart() {
        lifecycleState = "started"
    }

    fun onResume() {
        lifecycleState = "resumed"
    }

    fun onPause() {
        lifecycleState = "paused"
    }

    fun onStop() {
        lifecycleState = "stopped"
    }

    fun onDestroy() {
        lifecycleState = "destroyed"
    }
}
