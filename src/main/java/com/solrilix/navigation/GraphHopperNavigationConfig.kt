package com.solrilix.navigation

object GraphHopperNavigationConfig {
    /**
     * Trimming the trailing slash avoids '//' when paths are appended.
     */
    val baseUrl: String = "https://navigation-server.example".trimEnd('/')
    val profile: String = "road"
    val directionsBaseUrl: String = "$baseUrl/mobile/navigation/directions/v5/gh"
}
