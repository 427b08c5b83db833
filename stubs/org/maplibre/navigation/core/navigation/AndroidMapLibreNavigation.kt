// Stand-in for MapLibre Navigation's AndroidMapLibreNavigation (org.maplibre.navigation.core, not on
// Maven Central): holds the route being navigated between start and stop; it gives no guidance.
package org.maplibre.navigation.core.navigation

import android.content.Context
import org.maplibre.navigation.core.models.DirectionsRoute

class AndroidMapLibreNavigation(
    private val context: Context,
) {
    private var route: DirectionsRoute? = null

    fun startNavigation(route: DirectionsRoute) {
        this.route = route
    }

    fun stopNavigation() {
        route = null
    }

    fun onDestroy() {
        stopNavigation()
    }
}
