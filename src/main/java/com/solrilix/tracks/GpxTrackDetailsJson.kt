/*
 * Turns a track's details into JSON text and back. encode always writes the elevation profile and
 * surface segments, but writes road quality and the ascent and descent totals only when they are
 * present. decode reads the same keys, treats a missing profile or segment array as empty, and
 * turns missing optional keys into null. The two methods must agree on key names and on the
 * longitude-first coordinate order, or a stored file reads back wrong.
 */
package com.solrilix.tracks

import org.json.JSONArray
import org.json.JSONObject

/**
 * The details sidecar file of a stored track. Uses the keys of the server's route bundle; absent
 * road quality and totals are left out and read back as null.
 */
object GpxTrackDetailsJson {
    fun encode(details: GpxTrackDetails): String {
        val json = JSONObject()
        json.put("elevation_profile", JSONArray().apply {
            details.elevationProfile.forEach { sample ->
                put(JSONObject().put("distance_km", sample.distanceKm).put("elevation_m", sample.elevationMeters))
            }
        })
        // The key is left out when there is no quality, which is what makes decode's optJSONObject
        // give null for it.
        details.roadQuality?.let { quality ->
            json.put(
                "road_quality",
                JSONObject()
                    .put("asphalt", quality.asphaltPercent)
                    .put("gravel", quality.gravelPercent)
                    .put("dirt", quality.dirtPercent)
                    .put("unknown", quality.unknownPercent)
            )
        }
        json.put("surface_segments", JSONArray().apply {
            details.surfaceSegments.forEach { segment ->
                // Coordinates are [longitude, latitude, elevation], the elevation only when known.
                val coordinates = JSONArray()
                segment.points.forEach { point ->
                    val coordinate = JSONArray().put(point.longitude).put(point.latitude)
                    // An unknown elevation gives a two-element array, and decode tells the two
                    // cases apart by the array's length.
                    point.elevationMeters?.let { coordinate.put(it) }
                    coordinates.put(coordinate)
                }
                put(
                    JSONObject()
                        .put("category", segment.category)
                        .put("label", segment.label)
                        .put("distance_km", segment.distanceKm)
                        .put("ascent_m", segment.ascentMeters)
                        .put("descent_m", segment.descentMeters)
                        .put("geometry", JSONObject().put("coordinates", coordinates))
                )
            }
        })
        // Totals are written only when known; decode uses has() to turn an absent key back into
        // null.
        details.ascentMeters?.let { json.put("ascent_m", it) }
        details.descentMeters?.let { json.put("descent_m", it) }
        return json.toString()
    }

    fun decode(text: String): GpxTrackDetails {
        val json = JSONObject(text)
        // Only these two arrays may be missing. Any other required key that is absent, such as
        // distance_km in a sample, makes the get call throw a JSONException.
        val profile = json.optJSONArray("elevation_profile") ?: JSONArray()
        val segments = json.optJSONArray("surface_segments") ?: JSONArray()
        return GpxTrackDetails(
            elevationProfile = List(profile.length()) { index ->
                val sample = profile.getJSONObject(index)
                TrackElevationSample(
                    distanceKm = sample.getDouble("distance_km"),
                    elevationMeters = sample.getDouble("elevation_m")
                )
            },
            roadQuality = json.optJSONObject("road_quality")?.let { quality ->
                TrackRoadQuality(
                    asphaltPercent = quality.getInt("asphalt"),
                    gravelPercent = quality.getInt("gravel"),
                    dirtPercent = quality.getInt("dirt"),
                    unknownPercent = quality.getInt("unknown")
                )
            },
            surfaceSegments = List(segments.length()) { index ->
                val segment = segments.getJSONObject(index)
                // A segment without a geometry object holding a coordinates array makes the whole
                // decode throw.
                val coordinates = segment.getJSONObject("geometry").getJSONArray("coordinates")
                TrackSurfaceSegment(
                    category = segment.getString("category"),
                    label = segment.getString("label"),
                    distanceKm = segment.getDouble("distance_km"),
                    ascentMeters = segment.getInt("ascent_m"),
                    descentMeters = segment.getInt("descent_m"),
                    points = List(coordinates.length()) { pointIndex ->
                        val coordinate = coordinates.getJSONArray(pointIndex)
                        // The order mirrors encode: [13.4, 52.5, 34.0] gives longitude 13.4,
                        // latitude 52.5 and elevation 34.
                        GpxTrackPoint(
                            latitude = coordinate.getDouble(1),
                            longitude = coordinate.getDouble(0),
                            elevationMeters = if (coordinate.length() > 2) coordinate.getDouble(2) else null
                        )
                    }
                )
            },
            ascentMeters = if (json.has("ascent_m")) json.getInt("ascent_m") else null,
            descentMeters = if (json.has("descent_m")) json.getInt("descent_m") else null
        )
    }
}
