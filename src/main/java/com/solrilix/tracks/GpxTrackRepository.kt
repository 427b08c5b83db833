/*
 * Stores tracks as .gpx files in the app's private files directory and keeps a newest-first
 * metadata history plus the active track id in private shared preferences. An import parses the
 * bytes, then writes the file, an optional details JSON sidecar and the history, in that order.
 * Loading joins the stores by id: the history entry names both files and supplies the track name.
 */
package com.solrilix.tracks

import android.content.ContentResolver
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.provider.OpenableColumns
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream

class GpxTrackRepository(context: Context) {
    private val appContext = context.applicationContext
    private val contentResolver = appContext.contentResolver
    private val tracksDir = File(appContext.filesDir, TRACKS_DIR_NAME)
    private val preferences = appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * A missing key reads as "[]", but one malformed entry empties the whole result, since
     * runCatching wraps every entry.
     */
    fun loadHistory(): List<GpxTrackMetadata> {
        return runCatching {
            val json = preferences.getString(KEY_HISTORY, null) ?: "[]"
            val array = JSONArray(json)
            List(array.length()) { index ->
                val item = array.getJSONObject(index)
                GpxTrackMetadata(
                    id = item.getString("id"),
                    name = item.getString("name"),
                    importedAtMillis = item.getLong("importedAtMillis"),
                    pointCount = item.getInt("pointCount")
                )
            }
        }.getOrDefault(emptyList())
    }

    fun importTrack(uri: Uri): GpxTrack {
        val name = displayName(uri) ?: "GPX track"
        // The whole file is read into memory; a null stream from the resolver becomes
        // IllegalArgumentException.
        val bytes = contentResolver.openInputStream(uri)?.use { input ->
            input.readBytes()
        } ?: throw IllegalArgumentException("Unable to open selected GPX file")

        return importTrackBytes(bytes = bytes, displayName = name)
    }

    fun importTrackBytes(
        bytes: ByteArray,
        displayName: String,
        details: GpxTrackDetails = GpxTrackDetails()
    ): GpxTrack {
        // Parsing runs before any write, so if the parser throws, no file, sidecar or history
        // entry is created.
        val parsed = GpxParser.parse(bytes.inputStream(), displayName)
        val track = parsed.copy(details = details)

        tracksDir.mkdirs()
        // The original bytes are stored rather than a re-serialization, so a later load parses the
        // same content.
        File(tracksDir, track.fileName()).writeBytes(bytes)
        saveTrackDetails(track)
        saveHistory(listOf(track.toMetadata()) + loadHistory())

        return track
    }

    fun saveGeneratedTrack(track: GpxTrack): GpxTrack {
        tracksDir.mkdirs()
        // Generated tracks have no source bytes, so their points are written out through toGpx.
        File(tracksDir, track.fileName()).writeText(track.toGpx())
        saveTrackDetails(track)

        val metadata = track.toMetadata()
        // An earlier entry with this id is removed before prepending, so saving a track again
        // moves it to the front instead of listing it twice.
        val history = listOf(metadata) + loadHistory().filterNot { it.id == metadata.id }
        saveHistory(history)

        return track
    }

    fun loadTrack(metadata: GpxTrackMetadata): GpxTrack {
        val file = File(tracksDir, metadata.fileName())
        // inputStream() throws if the .gpx file is absent, so a history entry whose file is gone
        // fails here.
        val track = file.inputStream().use { input ->
            GpxParser.parse(
                input = input,
                displayName = metadata.name,
                id = metadata.id,
                importedAtMillis = metadata.importedAtMillis
            )
        }

        // The history name replaces the parsed name, and details come from the sidecar, or are
        // empty when it is missing or unreadable.
        return track.copy(name = metadata.name, details = loadTrackDetails(metadata))
    }

    fun loadActiveTrack(): GpxTrack? {
        val activeId = preferences.getString(KEY_ACTIVE_TRACK_ID, null) ?: return null
        // An id with no matching history entry is cleared, so later calls return null at the first
        // check.
        val metadata = loadHistory().firstOrNull { it.id == activeId } ?: run {
            clearActiveTrack()
            return null
        }

        // A missing file or a parser exception also clears the pointer and yields null instead of
        // propagating.
        return runCatching { loadTrack(metadata) }.getOrElse {
            clearActiveTrack()
            null
        }
    }

    fun saveActiveTrack(track: GpxTrack) {
        preferences.edit()
            .putString(KEY_ACTIVE_TRACK_ID, track.id)
            .apply()
    }

    fun clearActiveTrack() {
        preferences.edit()
            .remove(KEY_ACTIVE_TRACK_ID)
            .apply()
    }

    private fun saveTrackDetails(track: GpxTrack) {
        val detailsFile = File(tracksDir, track.detailsFileName())
        // Empty details delete any old sidecar, so a track saved again without details cannot
        // reload stale ones.
        if (track.details.hasContent) {
            detailsFile.writeText(GpxTrackDetailsJson.encode(track.details))
        } else if (detailsFile.exists()) {
            detailsFile.delete()
        }
    }

    private fun loadTrackDetails(metadata: GpxTrackMetadata): GpxTrackDetails {
        val detailsFile = File(tracksDir, metadata.detailsFileName())
        if (!detailsFile.exists()) return GpxTrackDetails()

        return runCatching {
            GpxTrackDetailsJson.decode(detailsFile.readText())
        }.getOrDefault(GpxTrackDetails())
    }

    private fun saveHistory(metadata: List<GpxTrackMetadata>) {
        val array = JSONArray()
        // take keeps the leading entries, which are the newest because callers prepend; with 51
        // entries, the oldest one is dropped.
        metadata.take(MAX_HISTORY_ITEMS).forEach { item ->
            array.put(
                JSONObject()
                    .put("id", item.id)
                    .put("name", item.name)
                    .put("importedAtMillis", item.importedAtMillis)
                    .put("pointCount", item.pointCount)
            )
        }

        preferences.edit()
            .putString(KEY_HISTORY, array.toString())
            .apply()
    }

    private fun displayName(uri: Uri): String? {
        val projection = arrayOf(OpenableColumns.DISPLAY_NAME)
        // Reads the first row's display-name column; a null cursor, an absent column or no rows
        // all give null, and importTrack then falls back to "GPX track".
        contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
            val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (index >= 0 && cursor.moveToFirst()) {
                return cursor.getString(index)
            }
        }

        return null
    }

    /**
     * The id is used verbatim as a file name, so a track's .gpx file and its .details.json sidecar
     * share one prefix.
     */
    private fun GpxTrack.fileName(): String = "$id.gpx"
    private fun GpxTrackMetadata.fileName(): String = "$id.gpx"
    private fun GpxTrack.detailsFileName(): String = "$id.details.json"
    private fun GpxTrackMetadata.detailsFileName(): String = "$id.details.json"

    /**
     * Builds a GPX 1.1 document with one trk and one trkseg. A point without elevation becomes a
     * self-closing trkpt, and a point with elevation gets a nested ele element. Numbers use
     * Kotlin's Double text form, so 47.5 is written as "47.5".
     */
    private fun GpxTrack.toGpx(): String = buildString {
        append("""<?xml version="1.0" encoding="UTF-8"?>""").append('\n')
        append("""<gpx version="1.1" creator="SolriLix">""").append('\n')
        append("""  <trk>""").append('\n')
        append("""    <name>${escapeXml(name)}</name>""").append('\n')
        append("""    <trkseg>""").append('\n')
        points.forEach { point ->
            append("""      <trkpt lat="${point.latitude}" lon="${point.longitude}"""")
            val elevation = point.elevationMeters
            if (elevation == null) {
                append(" />").append('\n')
            } else {
                append(">").append('\n')
                append("""        <ele>$elevation</ele>""").append('\n')
                append("""      </trkpt>""").append('\n')
            }
        }
        append("""    </trkseg>""").append('\n')
        append("""  </trk>""").append('\n')
        append("""</gpx>""").append('\n')
    }

    /**
     * "&" must be replaced first; otherwise the later entities would be escaped again, turning "<"
     * into "&amp;lt;".
     */
    private fun escapeXml(value: String): String {
        return value
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&apos;")
    }

    private companion object {
        const val PREFERENCES_NAME = "gpx_tracks"
        const val KEY_HISTORY = "history"
        const val KEY_ACTIVE_TRACK_ID = "active_track_id"
        const val TRACKS_DIR_NAME = "gpx-tracks"
        /**
         * The cap that saveHistory applies on every write.
         */
        const val MAX_HISTORY_ITEMS = 50
    }
}
