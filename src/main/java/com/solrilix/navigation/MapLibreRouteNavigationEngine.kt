/*
 * Holds a MapLibre navigation instance built from the application context and forwards start, stop
 * and destroy to it. destroy should come last.
 */
package com.solrilix.navigation

import android.content.Context
import org.maplibre.navigation.core.models.DirectionsRoute
import org.maplibre.navigation.core.navigation.AndroidMapLibreNavigation

class MapLibreRouteNavigationEngine(
    context: Context,
) {
    private val navigation = AndroidMapLibreNavigation(context.applicationContext)

    /**
     * This only checks that a base URL is set.
     */
    val isReady: Boolean
        get() = GraphHopperNavigationConfig.directionsBaseUrl.isNotBlank()

    fun start(route: DirectionsRoute) {
        navigation.startNavigation(route)
    }

    fun stop() {
        navigation.stopNavigation()
    }

    fun destroy() {
        navigation.onDestroy()
    }
}
