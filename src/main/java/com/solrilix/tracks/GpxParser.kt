package com.solrilix.tracks

import java.io.InputStream
import java.util.UUID
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/**
 * Reads a GPX 1.1 file: the first track's name and every trk/trkseg/trkpt with its lat, lon and
 * optional ele. Throws when the input is no XML or holds no track point.
 */
object GpxParser {
    fun parse(
        input: InputStream,
        displayName: String,
        id: String = UUID.randomUUID().toString(),
        importedAtMillis: Long = System.currentTimeMillis()
    ): GpxTrack {
        val document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input)
        val tracks = document.documentElement.childElements("trk")
        // A blank or missing track name falls back to the display name.
        val trackName = tracks.firstOrNull()?.childElements("name")?.firstOrNull()
            ?.textContent?.trim().orEmpty()
        val points = tracks
            .flatMap { track -> track.childElements("trkseg") }
            .flatMap { segment -> segment.childElements("trkpt") }
            .map { point ->
                GpxTrackPoint(
                    latitude = point.getAttribute("lat").trim().toDouble(),
                    longitude = point.getAttribute("lon").trim().toDouble(),
                    elevationMeters = point.childElements("ele").firstOrNull()
                        ?.textContent?.trim()?.toDoubleOrNull()
                )
            }
        require(points.isNotEmpty()) { "GPX file has no track points" }

        return GpxTrack(
            id = id,
            name = trackName.ifBlank { displayName },
            importedAtMillis = importedAtMillis,
            points = points
        )
    }

    private fun Element.childElements(tagName: String): List<Element> {
        val nodes = childNodes
        return List(nodes.length) { index -> nodes.item(index) }
            .filterIsInstance<Element>()
            .filter { it.tagName == tagName }
    }
}
