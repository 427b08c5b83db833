/*
 * Holds a track's points plus optional analysis details; toMetadata derives the history summary,
 * taking pointCount from the size of the point list.
 */
package com.solrilix.tracks

data class GpxTrack(
    val id: String,
    val name: String,
    val importedAtMillis: Long,
    val points: List<GpxTrackPoint>,
    val details: GpxTrackDetails = GpxTrackDetails()
)

data class GpxTrackDetails(
    val elevationProfile: List<TrackElevationSample> = emptyList(),
    val roadQuality: TrackRoadQuality? = null,
    val surfaceSegments: List<TrackSurfaceSegment> = emptyList(),
    val ascentMeters: Int? = null,
    val descentMeters: Int? = null
) {
    /**
     * True when any field differs from its default; the repository uses it to decide whether to
     * write or delete the details sidecar file.
     */
    val hasContent: Boolean
        get() = elevationProfile.isNotEmpty() || roadQuality != null || surfaceSegments.isNotEmpty() ||
            ascentMeters != null || descentMeters != null
}

fun GpxTrack.toMetadata(): GpxTrackMetadata = GpxTrackMetadata(
    id = id,
    name = name,
    importedAtMillis = importedAtMillis,
    pointCount = points.size
)
