// Stand-in for MapLibre Navigation's DirectionsResponse (org.maplibre.navigation.core, not on Maven
// Central): parses a directions reply's code, message and routes from its JSON text.
package org.maplibre.navigation.core.models

import org.json.JSONObject

class DirectionsResponse(
    val code: String?,
    val message: String?,
    val routes: List<DirectionsRoute>,
) {
    companion object {
        /**
         * Reads "code", "message" and each entry of "routes"; absent keys give null or no routes.
         */
        @JvmStatic
        fun fromJson(json: String): DirectionsResponse {
            val root = JSONObject(json)
            val routes = root.optJSONArray("routes")
            return DirectionsResponse(
                code = root.optStringOrNull("code"),
                message = root.optStringOrNull("message"),
                routes = List(routes?.length() ?: 0) { index ->
                    DirectionsRoute(geometry = routes!!.getJSONObject(index).optStringOrNull("geometry"))
                },
            )
        }

        private fun JSONObject.optStringOrNull(key: String): String? =
            if (isNull(key)) null else getString(key)
    }
}
