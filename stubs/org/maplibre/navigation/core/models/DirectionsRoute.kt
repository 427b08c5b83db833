// Stand-in for MapLibre Navigation's DirectionsRoute (org.maplibre.navigation.core, not on Maven
// Central): one route's encoded geometry and the request options attached to it.
package org.maplibre.navigation.core.models

class DirectionsRoute(
    val geometry: String?,
    val routeOptions: RouteOptions? = null,
) {
    fun toBuilder(): Builder = Builder(geometry, routeOptions)

    class Builder(
        private val geometry: String?,
        private var routeOptions: RouteOptions?,
    ) {
        fun withRouteOptions(routeOptions: RouteOptions): Builder = apply { this.routeOptions = routeOptions }

        fun build(): DirectionsRoute = DirectionsRoute(geometry, routeOptions)
    }
}
