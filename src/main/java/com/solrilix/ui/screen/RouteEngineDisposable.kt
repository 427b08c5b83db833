package com.solrilix.ui.screen

import androidx.compose.runtime.DisposableEffectResult
import com.solrilix.navigation.MapLibreRouteNavigationEngine

/**
 * Destroys the MapLibre Navigation engine when the screen leaves composition.
 */
private class RouteEngineDisposable(
    private val routeNavigationEngine: MapLibreRouteNavigationEngine
) : DisposableEffectResult {

    /**
     * This runs when the owning effect leaves composition or restarts with new keys, and the
     * engine is destroyed then.
     */
    override fun dispose() {
        routeNavigationEngine.destroy()
    }
}
