// Stand-in for the app's route server, which cannot be had: a small HTTP server on a loopback port
// that serves route bundles, geocoding and directions and takes ride and media uploads, all worked
// out from the route GPX files and the place list it is given.
package com.solrilix.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves [routes] (route id to GPX text) and geocodes against [places]. Each route gets a fresh
 * authorization code per server, handed out in its bundle and required for its uploads.
 */
class RouteServer(
    private val routes: Map<Long, String>,
    private val places: List<Place>,
) {
    /**
     * Reads routes/<id>.gpx and places.json ([{"label", "lat", "lng"}]) from [dataDir].
     */
    constructor(dataDir: File) : this(
        routes = File(dataDir, "routes").listFiles { file -> file.extension == "gpx" }.orEmpty()
            .associate { file -> file.nameWithoutExtension.toLong() to file.readText() },
        places = JSONArray(File(dataDir, "places.json").readText()).let { array ->
            List(array.length()) { index ->
                val place = array.getJSONObject(index)
                Place(place.getString("label"), place.getDouble("lat"), place.getDouble("lng"))
            }
        },
    )

    data class Place(val label: String, val latitude: Double, val longitude: Double)

    /**
     * One uploaded media file with the form fields sent beside it.
     */
    class StoredMedia(val rideId: Long, val fields: Map<String, String>, val fileName: String?, val bytes: ByteArray)

    private val authCodes = routes.keys.associateWith { UUID.randomUUID().toString() }
    private val rideRoutes = ConcurrentHashMap<Long, Long>()
    private val nextRideId = AtomicLong(1)
    private val storedMedia = CopyOnWriteArrayList<StoredMedia>()
    private var server: HttpServer? = null

    val media: List<StoredMedia> get() = storedMedia

    val baseUrl: String
        get() = checkNotNull(server) { "Route server is not started" }.address
            .let { address -> URI("http", null, address.address.hostAddress, address.port, null, null, null).toString() }

    fun start(): RouteServer = apply {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { exchange ->
                try {
                    respond(exchange, runCatching { handle(exchange) }.getOrElse { error(500, it.message ?: "Server error") })
                } finally {
                    exchange.close()
                }
            }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private class Reply(val status: Int, val body: JSONObject)

    private fun handle(exchange: HttpExchange): Reply {
        val path = exchange.requestURI.path
        val get = exchange.requestMethod == "GET"
        val post = exchange.requestMethod == "POST"
        DIRECTIONS_PATH.matchEntire(path)?.takeIf { get }?.let { return directions(it.groupValues[2]) }
        BUNDLE_PATH.matchEntire(path)?.takeIf { get }?.let { return bundle(it.groupValues[1].toLong()) }
        if (get && path == "/mobile/geocode/") return geocode(queryParameter(exchange, "q").orEmpty())
        val upload = RIDE_PATH.matchEntire(path)?.takeIf { post } ?: MEDIA_PATH.matchEntire(path)?.takeIf { post }
            ?: return error(404, "Not found")
        val routeId = upload.groupValues[1].toLong()
        if (routeId !in routes) return error(404, "Route not found")
        if (exchange.requestHeaders.getFirst("Authorization") != authorizationHeader(routeId)) {
            return error(401, "Invalid or missing authorization")
        }
        return runCatching {
            if (upload.groupValues.size == 2) {
                rideRecord(routeId, exchange)
            } else {
                media(routeId, upload.groupValues[2].toLong(), exchange)
            }
        }.getOrElse { failure -> error(400, failure.message ?: "Bad request") }
    }

    private fun bundle(routeId: Long): Reply {
        val gpx = routes[routeId] ?: return error(404, "Route not found")
        val route = parseRouteGpx(gpx).toBundleRoute(routeId).put("gpx", gpx)
        val api = JSONObject()
            .put("base_url", baseUrl)
            .put("auth_code", authCodes.getValue(routeId))
            .put("authorization_header", authorizationHeader(routeId))
        return Reply(
            200,
            JSONObject()
                .put("type", BUNDLE_TYPE)
                .put("route", route)
                .put("api", api)
                .put("user", JSONObject().put("name", "guest")),
        )
    }

    private fun geocode(query: String): Reply {
        val text = query.trim().lowercase()
        // Geocoding is a case-insensitive substring match against the given place list, and the
        // first hit in list order wins. There is no ranking or fuzzy matching as in a real
        // geocoder, and a blank query or no hit gives 404.
        val place = places.firstOrNull { text.isNotEmpty() && it.label.lowercase().contains(text) }
            ?: return error(404, "Address not found")
        return Reply(200, JSONObject().put("lat", place.latitude).put("lng", place.longitude).put("label", place.label))
    }

    /**
     * Routes along the straight lines between the waypoints ("lon,lat;lon,lat..."), densified.
     */
    private fun directions(coordinates: String): Reply {
        val waypoints = runCatching {
            coordinates.split(';').map { pair ->
                val (longitude, latitude) = pair.split(',').map(String::toDouble)
                require(latitude in -90.0..90.0 && longitude in -180.0..180.0) { "Coordinate out of range: $pair" }
                RoutePoint(latitude, longitude)
            }.also { require(it.size >= 2) { "At least two coordinates are needed" } }
        }.getOrElse { failure ->
            return Reply(400, JSONObject().put("code", "InvalidInput").put("message", failure.message ?: "Invalid input"))
        }
        val legs = JSONArray()
        val path = mutableListOf(waypoints.first())
        waypoints.zipWithNext { start, end ->
            val distance = start.distanceMetersTo(end)
            val steps = maxOf(1, kotlin.math.ceil(distance / DENSIFY_METERS).toInt())
            (1..steps).mapTo(path) { step ->
                val fraction = step.toDouble() / steps
                RoutePoint(
                    start.latitude + (end.latitude - start.latitude) * fraction,
                    start.longitude + (end.longitude - start.longitude) * fraction,
                )
            }
            legs.put(
                JSONObject()
                    .put("distance", distance)
                    .put("duration", distance / SPEED_METERS_PER_SECOND)
                    .put("steps", JSONArray()),
            )
        }
        val distance = path.zipWithNext { start, end -> start.distanceMetersTo(end) }.sum()
        val route = JSONObject()
            .put("geometry", encodePolyline6(path))
            .put("distance", distance)
            .put("duration", distance / SPEED_METERS_PER_SECOND)
            .put("legs", legs)
        return Reply(200, JSONObject().put("code", "Ok").put("routes", JSONArray().put(route)))
    }

    private fun rideRecord(routeId: Long, exchange: HttpExchange): Reply {
        val body = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
        val points = parseRouteGpx(body.getString("gpx")).points
        require(points.size >= 2) { "Ride has too few points" }
        val distanceKm = points.zipWithNext { start, end -> start.distanceMetersTo(end) }.sum() / 1000.0
        val rideId = nextRideId.getAndIncrement()
        rideRoutes[rideId] = routeId
        val reply = JSONObject()
            .put("ride_id", rideId)
            .put("recorded_distance_km", String.format(Locale.US, "%.2f", distanceKm))
        return Reply(201, reply)
    }

    private fun media(routeId: Long, rideId: Long, exchange: HttpExchange): Reply {
        if (rideRoutes[rideId] != routeId) return error(404, "Ride not found")
        // The multipart body is cut apart by plain string search on the boundary. Only
        // double-quoted name and filename values are read from part headers, and each part's own
        // Content-Type is ignored, unlike a full multipart/form-data reader.
        val boundary = exchange.requestHeaders.getFirst("Content-Type").orEmpty().substringAfter("boundary=", "")
        require(boundary.isNotEmpty()) { "Multipart boundary missing" }
        // ISO-8859-1 maps each byte to one char, so the file bytes come back unchanged.
        val parts = exchange.requestBody.readBytes().toString(Charsets.ISO_8859_1)
            .split("--$boundary").drop(1).filterNot { it.startsWith("--") }
            .associate { part ->
                val headers = part.substringBefore("\r\n\r\n")
                val name = PART_NAME.find(headers)?.groupValues?.get(1).orEmpty()
                name to (PART_FILE_NAME.find(headers)?.groupValues?.get(1) to part.substringAfter("\r\n\r\n").removeSuffix("\r\n"))
            }
        val (fileName, content) = requireNotNull(parts["file"]) { "File missing" }
        val fields = (parts - "file").mapValues { (_, value) ->
            String(value.second.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
        }
        storedMedia += StoredMedia(rideId, fields, fileName, content.toByteArray(Charsets.ISO_8859_1))
        return Reply(201, JSONObject().put("id", storedMedia.size))
    }

    private fun authorizationHeader(routeId: Long): String = "Bearer ${authCodes.getValue(routeId)}"

    private fun queryParameter(exchange: HttpExchange, name: String): String? =
        exchange.requestURI.rawQuery.orEmpty().split('&')
            .map { it.split('=', limit = 2) }
            .firstOrNull { it[0] == name }
            ?.let { URLDecoder.decode(it.getOrElse(1) { "" }, Charsets.UTF_8.name()) }

    private fun error(status: Int, message: String): Reply = Reply(status, JSONObject().put("error", message))

    private fun respond(exchange: HttpExchange, reply: Reply) {
        val bytes = reply.body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private companion object {
        const val BUNDLE_TYPE = "velobirsk.route_bundle"
        const val DENSIFY_METERS = 25.0
        const val SPEED_METERS_PER_SECOND = 5.0
        val DIRECTIONS_PATH = Regex("/mobile/navigation/directions/v5/gh/([^/]+)/([^/]+)")
        val BUNDLE_PATH = Regex("/routes/(\\d+)/mobile-bundle/")
        val RIDE_PATH = Regex("/routes/(\\d+)/mobile-ride-record/")
        val MEDIA_PATH = Regex("/routes/(\\d+)/mobile-ride-record/(\\d+)/media/")
        val PART_NAME = Regex("\\bname=\"([^\"]*)\"")
        val PART_FILE_NAME = Regex("\\bfilename=\"([^\"]*)\"")
    }
}
