// Stand-in for MapLibre Navigation's RouteOptions (org.maplibre.navigation.core, not on Maven
// Central): the directions request (server, profile, waypoints and query options) a route came from.
package org.maplibre.navigation.core.models

import org.maplibre.spatialk.geojson.Position

data class RouteOptions(
    val baseUrl: String,
    val user: String,
    val profile: String,
    val coordinates: List<Position>,
    val overview: String?,
    val steps: Boolean?,
    val geometries: String?,
    val roundaboutExits: Boolean?,
    val voiceInstructions: Boolean?,
    val bannerInstructions: Boolean?,
) {
    class Builder(
        private val baseUrl: String,
        private val user: String,
        private val profile: String,
        private val coordinates: List<Position>,
    ) {
        private var overview: String? = null
        private var steps: Boolean? = null
        private var geometries: String? = null
        private var roundaboutExits: Boolean? = null
        private var voiceInstructions: Boolean? = null
        private var bannerInstructions: Boolean? = null

        fun withOverview(overview: String): Builder = apply { this.overview = overview }

        fun withSteps(steps: Boolean): Builder = apply { this.steps = steps }

        fun withGeometries(geometries: String): Builder = apply { this.geometries = geometries }

        fun withRoundaboutExits(roundaboutExits: Boolean): Builder = apply { this.roundaboutExits = roundaboutExits }

        fun withVoiceInstructions(voiceInstructions: Boolean): Builder =
            apply { this.voiceInstructions = voiceInstructions }

        fun withBannerInstructions(bannerInstructions: Boolean): Builder =
            apply { this.bannerInstructions = bannerInstructions }

        fun build(): RouteOptions = RouteOptions(
            baseUrl = baseUrl,
            user = user,
            profile = profile,
            coordinates = coordinates,
            overview = overview,
            steps = steps,
            geometries = geometries,
            roundaboutExits = roundaboutExits,
            voiceInstructions = voiceInstructions,
            bannerInstructions = bannerInstructions,
        )
    }
}
