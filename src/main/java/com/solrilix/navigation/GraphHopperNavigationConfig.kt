package com.solrilix.navigation

import com.solrilix.BuildConfig

object GraphHopperNavigationConfig {
    /**
     * The "solrilix.routeBaseUrl" system property, when set, points routing at another server
     * (a local one in runs and tests), else BuildConfig's url is used.
     * Trimming the trailing slash avoids '//' when paths are appended.
     */
    val baseUrl: String get() = (System.getProperty(BASE_URL_PROPERTY) ?: BuildConfig.ROUTE_NAVIGATION_BASE_URL).trimEnd('/')
    val profile: String = BuildConfig.GRAPH_HOPPER_PROFILE
    val directionsBaseUrl: String get() = "$baseUrl/mobile/navigation/directions/v5/gh"

    const val BASE_URL_PROPERTY = "solrilix.routeBaseUrl"
}
