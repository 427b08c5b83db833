/*
 * Keeps the media waiting for upload as one JSON array string in private SharedPreferences. Each
 * public method reads the whole list through loadAll, changes it and writes it all back through
 * saveAll. Items are matched by id in enqueue and remove, and by trackId in per-track reads and
 * cleanup.
 */
package com.solrilix.tracks

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class RideMediaQueue(context: Context) {
    private val appContext = context.applicationContext
    private val preferences = appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun enqueue(item: QueuedRideMedia) {
        val items = loadAll().toMutableList()
        // Dropping any entry with the same id first makes enqueue an upsert: enqueueing id A twice
        // leaves one A, now at the end of the list.
        items.removeAll { it.id == item.id }
        items += item
        saveAll(items)
    }

    fun loadForTrack(trackId: String): List<QueuedRideMedia> = loadAll().filter { it.trackId == trackId }

    fun remove(id: String) {
        saveAll(loadAll().filterNot { it.id == id })
    }

    fun deleteFilesForTrack(trackId: String) {
        // Files are deleted before the entries are dropped; a failed delete is ignored, and its
        // entry is still removed.
        loadForTrack(trackId).forEach { item ->
            File(item.localPath).delete()
        }
        saveAll(loadAll().filterNot { it.trackId == trackId })
    }

    private fun loadAll(): List<QueuedRideMedia> {
        val json = preferences.getString(KEY_QUEUE, null) ?: "[]"
        // A missing key or unparseable JSON gives an empty list, because runCatching swallows the
        // parse error.
        return runCatching {
            val array = JSONArray(json)
            List(array.length()) { index ->
                val item = array.getJSONObject(index)
                // Absent fields do not fail here: optString gives an empty string, optDouble gives
                // NaN and optLong gives 0.
                QueuedRideMedia(
                    id = item.optString("id"),
                    trackId = item.optString("trackId"),
                    localPath = item.optString("localPath"),
                    mediaType = item.optString("mediaType"),
                    latitude = item.optDouble("latitude"),
                    longitude = item.optDouble("longitude"),
                    recordedAtMillis = item.optLong("recordedAtMillis"),
                    mimeType = item.optString("mimeType"),
                    fileName = item.optString("fileName"),
                )
            }
        }.getOrDefault(emptyList())
    }

    private fun saveAll(items: List<QueuedRideMedia>) {
        val array = JSONArray()
        items.forEach { item ->
            array.put(JSONObject().apply {
                put("id", item.id)
                put("trackId", item.trackId)
                put("localPath", item.localPath)
                put("mediaType", item.mediaType)
                put("latitude", item.latitude)
                put("longitude", item.longitude)
                put("recordedAtMillis", item.recordedAtMillis)
                put("mimeType", item.mimeType)
                put("fileName", item.fileName)
            })
        }
        // apply writes to disk asynchronously, but the in-memory preferences change at once, so
        // the next loadAll already sees the new list.
        preferences.edit().putString(KEY_QUEUE, array.toString()).apply()
    }

    companion object {
        const val PREFERENCES_NAME = "ride_media_queue"
        private const val KEY_QUEUE = "queue"
    }
}
