/*
 * Renders a stored track's summary. Total distance is computed from the points, while ascent,
 * descent and surface shares come from the details. The elevation chart uses the details' profile
 * when it has at least two samples; otherwise elevationProfile builds one from the point
 * elevations. Both lists give distance in km, which sets the x axis, and the sums are remembered
 * per track so recomposition does not redo them.
 */
package com.solrilix.ui.components

import androidx.annotation.StringRes
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.solrilix.R
import com.solrilix.tracks.GpxTrack
import com.solrilix.tracks.TrackElevationSample
import kotlin.math.roundToInt

/**
 * The track's totals (distance, and ascent and descent where known), its road surface shares and
 * its elevation profile. Parts the track has no data for are left out.
 */
@Composable
fun TrackDetailsPanel(
    track: GpxTrack,
    modifier: Modifier = Modifier,
) {
    val details = track.details
    // Sums distanceMetersTo over each pair of neighbouring points, so one point or none gives 0
    // km.
    val distanceKm = remember(track.id, track.points) {
        track.points.zipWithNext { from, to -> distanceMetersTo(from, to) }.sum() / 1_000.0
    }
    // The key includes the details' profile because elevationProfile prefers it over the points.
    val profile = remember(track.id, track.points, details.elevationProfile) { track.elevationProfile() }
    val lineColor = MaterialTheme.colorScheme.primary

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(R.string.track_distance_km, distanceKm),
            style = MaterialTheme.typography.bodyMedium,
        )
        // Ascent and descent lines appear only when the details carry them; they are not derived
        // from the points here.
        details.ascentMeters?.let { ascent ->
            Text(
                text = stringResource(R.string.track_ascent, ascent),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        details.descentMeters?.let { descent ->
            Text(
                text = stringResource(R.string.track_descent, descent),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // The four shares are shown as stored, with no rounding.
        details.roadQuality?.let { quality ->
            Text(
                text = stringResource(R.string.track_road_surface),
                style = MaterialTheme.typography.titleSmall,
            )
            SurfaceShare(R.string.track_surface_asphalt, quality.asphaltPercent)
            SurfaceShare(R.string.track_surface_gravel, quality.gravelPercent)
            SurfaceShare(R.string.track_surface_dirt, quality.dirtPercent)
            SurfaceShare(R.string.track_surface_unknown, quality.unknownPercent)
        }
        // A profile needs two samples to make a line.
        if (profile.size >= 2) {
            // Min and max are computed outside the Canvas so the range text below uses the same
            // values as the chart.
            val minElevation = profile.minOf { it.elevationMeters }
            val maxElevation = profile.maxOf { it.elevationMeters }
            Text(
                text = stringResource(R.string.track_elevation_profile),
                style = MaterialTheme.typography.titleSmall,
            )
            Canvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(72.dp),
            ) {
                // Zero-length tracks and flat profiles are widened to 1, so neither axis divides
                // by zero.
                val lengthKm = profile.last().distanceKm.coerceAtLeast(1e-3)
                val span = (maxElevation - minElevation).coerceAtLeast(1.0)
                val path = Path()
                // x is the sample's share of the last sample's distance: with 20 km in total, a
                // sample at 5 km lands a quarter of the way across. elevationProfile returns the
                // samples ordered by distance.
                profile.forEachIndexed { index, sample ->
                    val x = (sample.distanceKm / lengthKm).toFloat() * size.width
                    // The lowest elevation sits on the bottom edge and the highest on the top
                    // edge.
                    val y = size.height - ((sample.elevationMeters - minElevation) / span).toFloat() * size.height
                    if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
                }
                drawPath(
                    path = path,
                    color = lineColor,
                    style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round),
                )
            }
            Text(
                text = stringResource(
                    R.string.track_elevation_range,
                    minElevation.roundToInt(),
                    maxElevation.roundToInt(),
                ),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Formats one surface line from the label's string and its percentage.
 */
@Composable
private fun SurfaceShare(
    @StringRes label: Int,
    percent: Int,
) {
    Text(
        text = stringResource(R.string.track_surface_percent, stringResource(label), percent),
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * The imported profile when the track brings one, otherwise one sample per point with an
 * elevation, at its distance along the track.
 */
private fun GpxTrack.elevationProfile(): List<TrackElevationSample> {
    // An imported profile is sorted because the chart takes its last sample as the track length.
    if (details.elevationProfile.size >= 2) return details.elevationProfile.sortedBy { it.distanceKm }
    // Distance accumulates over every point, including those without elevation. For points A, B
    // and C where only B lacks elevation, C's sample lies at A→B plus B→C.
    var distanceMeters = 0.0
    return points.mapIndexedNotNull { index, point ->
        if (index > 0) distanceMeters += distanceMetersTo(points[index - 1], point)
        // Points without elevation give no sample, and if fewer than two points have one, the
        // panel draws no chart.
        point.elevationMeters?.let { TrackElevationSample(distanceMeters / 1_000.0, it) }
    }
}
