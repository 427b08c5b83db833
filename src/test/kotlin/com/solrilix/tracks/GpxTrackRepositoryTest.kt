/*
 * Checks GpxTrackRepository against the app's files directory under Robolectric, covering GPX
 * parsing and the history order with its 50-entry cap. It also covers saving and restoring the
 * active track with its details, rewriting generated tracks as GPX, and cleanup after a failed
 * import. Each track is stored as gpx-tracks/<id>.gpx, which tests read and delete directly. A
 * second repository on the same context shows that restored state comes from storage.
 */
package com.solrilix.tracks

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GpxTrackRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val repository = GpxTrackRepository(context)
    private val tracksDir = File(context.filesDir, "gpx-tracks")

    /**
     * The track name is taken from trk, not metadata; a null name omits it so the default name
     * applies. Three points span two segments, the middle one without ele.
     */
    private fun gpx(name: String?) = """<?xml version="1.0" encoding="UTF-8"?>
        <gpx version="1.1" xmlns="http://www.topografix.com/GPX/1/1">
          <metadata><name>Not the track</name></metadata>
          <trk>${name?.let { "<name>$it</name>" }.orEmpty()}
            <trkseg>
              <trkpt lat="55.0" lon="37.0"><ele>120.5</ele></trkpt>
              <trkpt lat="55.001" lon="37.0"/>
            </trkseg>
            <trkseg><trkpt lat="55.002" lon="37.001"><ele>121</ele></trkpt></trkseg>
          </trk>
        </gpx>""".toByteArray()

    @Test
    fun importParsesTrackAndKeepsNewestFirstWithinFiftyEntries() {
        val file = File(context.cacheDir, "ride.gpx").apply { writeBytes(gpx(null)) }
        val first = repository.importTrack(Uri.fromFile(file))
        assertEquals("GPX track", first.name)
        assertEquals(
            listOf(
                GpxTrackPoint(55.0, 37.0, 120.5),
                GpxTrackPoint(55.001, 37.0, null),
                GpxTrackPoint(55.002, 37.001, 121.0),
            ),
            first.points,
        )

        // Counting the first import, 51 tracks are imported; history keeps 50, newest first, so
        // the very first import drops out.
        val later = (1..50).map { repository.importTrackBytes(gpx("Loop $it"), "loop.gpx") }
        assertEquals("Loop 50", later.last().name)
        val history = repository.loadHistory()
        assertEquals(50, history.size)
        assertEquals(later.reversed().map { it.id }, history.map { it.id })
        // pointCount 3 counts the points of both trkseg elements.
        assertEquals(3, history.first().pointCount)
    }

    @Test
    fun activeTrackIsRestoredWithDetailsAndClearedWhenItsFileIsGone() {
        val details = GpxTrackDetails(
            elevationProfile = listOf(TrackElevationSample(0.0, 120.5), TrackElevationSample(0.2, 121.0)),
            roadQuality = TrackRoadQuality(70, 20, 5, 5),
            surfaceSegments = listOf(
                TrackSurfaceSegment(
                    "gravel", "Gravel", 0.11, 1, 0,
                    listOf(GpxTrackPoint(55.0, 37.0, 120.5), GpxTrackPoint(55.001, 37.0)),
                ),
            ),
            ascentMeters = 1,
        )
        val track = repository.importTrackBytes(gpx("Morning"), "morning.gpx", details)
        repository.saveActiveTrack(track)

        // A new repository instance reads back the active track with its details; descentMeters
        // was never set and stays null.
        val restored = GpxTrackRepository(context).loadActiveTrack()
        assertEquals(track, restored)
        assertNull(restored!!.details.descentMeters)

        val file = File(tracksDir, "${track.id}.gpx")
        val bytes = file.readBytes()
        // Without its GPX file the active track is dropped, and writing the same bytes back does
        // not revive it, so the selection is cleared, not just hidden.
        file.delete()
        assertNull(repository.loadActiveTrack())
        file.writeBytes(bytes)
        assertNull(repository.loadActiveTrack())
    }

    @Test
    fun generatedTrackIsRewrittenAsGpxAndMovedToTheTop() {
        val track = GpxTrack(
            "built-1", "A & <B>", 1L,
            listOf(GpxTrackPoint(55.0, 37.0), GpxTrackPoint(55.01, 37.02, 130.0)),
        )
        // Saving the same generated track twice keeps one entry and moves it back above the later
        // import: 2 entries, built-1 first.
        repository.saveGeneratedTrack(track)
        repository.importTrackBytes(gpx("Other"), "other.gpx")
        repository.saveGeneratedTrack(track)

        val history = repository.loadHistory()
        assertEquals(listOf("built-1", 2), listOf(history.first().id, history.size))
        assertEquals(track, repository.loadTrack(history.first()))
        // The name with &, < and > is escaped in the written GPX and parsed back intact.
        assertEquals(track.name, GpxParser.parse(File(tracksDir, "built-1.gpx").inputStream(), "x").name)
    }

    @Test
    fun brokenFileLeavesNothingBehind() {
        // Plain text and a track without points must both fail, and neither may leave a history
        // entry or a file in gpx-tracks; isNullOrEmpty also covers the folder never being created.
        listOf("not a gpx file", "<gpx><trk><name>Empty</name></trk></gpx>").forEach { text ->
            try {
                repository.importTrackBytes(text.toByteArray(), "broken.gpx")
                fail("Expected a parse failure for $text")
            } catch (_: Exception) {
            }
        }
        assertTrue(repository.loadHistory().isEmpty())
        assertTrue(tracksDir.listFiles().isNullOrEmpty())
    }
}
