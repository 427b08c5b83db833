/*
 * Draws a small card with the rider's current elevation, a line chart of the snapshot's elevation
 * window, and labels for how far the window reaches behind and ahead. Each sample's
 * relativeDistanceMeters, from -radius to +radius, maps linearly onto the canvas width. Elevation
 * maps between the window's lowest and highest values onto the canvas height. The labels and the
 * chart both read windowRadiusMeters, so one radius sets the scale for both.
 */
package com.solrilix.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.solrilix.R
import com.solrilix.tracks.TrackMotionSnapshot
import kotlin.math.roundToInt

/**
 * The elevation of the track around the rider: the snapshot's window runs from windowRadiusMeters
 * behind to windowRadiusMeters ahead, with the rider at the middle.
 */
@Composable
fun MovingElevationProfile(
    snapshot: TrackMotionSnapshot,
    modifier: Modifier = Modifier,
) {
    // Colours are read here because MaterialTheme can only be read in composable scope, and the
    // Canvas draw lambda is not composable.
    val lineColor = MaterialTheme.colorScheme.primary
    val markerColor = MaterialTheme.colorScheme.onSurfaceVariant
    // Windows of 1 km or more label their ends in kilometres.
    val radius = snapshot.windowRadiusMeters
    // A radius of 1500 picks the km string with 1.5; a radius of 750.4 picks the plain string with
    // 750.
    val behind = if (radius >= 1_000.0) {
        stringResource(R.string.moving_elevation_behind_km, radius / 1_000.0)
    } else {
        stringResource(R.string.moving_elevation_behind, radius.roundToInt())
    }
    // Ahead uses the same switch, so both ends always show the same unit.
    val ahead = if (radius >= 1_000.0) {
        stringResource(R.string.moving_elevation_ahead_km, radius / 1_000.0)
    } else {
        stringResource(R.string.moving_elevation_ahead, radius.roundToInt())
    }

    Surface(
        modifier = modifier.width(240.dp),
        shape = RoundedCornerShape(8.dp),
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.94f),
        shadowElevation = 4.dp,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(R.string.moving_elevation_profile),
                    style = MaterialTheme.typography.labelLarge,
                )
                Text(
                    text = stringResource(R.string.moving_current_elevation, snapshot.elevationMeters.roundToInt()),
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            Canvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(64.dp),
            ) {
                val samples = snapshot.elevationWindow
                // A window without a width or with fewer than two samples gives no line.
                if (samples.size < 2 || radius <= 0.0) return@Canvas
                val minElevation = samples.minOf { it.elevationMeters }
                // Flat windows are drawn as a line across the middle rather than dividing by zero.
                val span = (samples.maxOf { it.elevationMeters } - minElevation).coerceAtLeast(1.0)
                val path = Path()
                // x maps -radius to the left edge, 0 to the middle and +radius to the right edge.
                // With radius 500 and a width of 200px, a sample at -250 m gives x = 50.
                samples.forEachIndexed { index, sample ->
                    val x = ((sample.relativeDistanceMeters + radius) / (radius * 2.0)).toFloat() * size.width
                    // y is flipped because canvas y grows downward. With min 100, span 40 and a
                    // height of 64px, a sample at 120 m gives y = 32.
                    val y = size.height - ((sample.elevationMeters - minElevation) / span).toFloat() * size.height
                    // Samples are joined in list order and are not sorted by distance here.
                    if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
                }
                drawPath(
                    path = path,
                    color = lineColor,
                    style = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round),
                )
                // The rider sits at relative distance 0, the middle of the window.
                drawLine(
                    color = markerColor,
                    start = Offset(size.width / 2f, 0f),
                    end = Offset(size.width / 2f, size.height),
                    strokeWidth = 2.dp.toPx(),
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Behind sits on the left, now in the middle and ahead on the right, matching the
                // chart's direction.
                Text(text = behind, style = MaterialTheme.typography.labelSmall)
                Text(text = stringResource(R.string.moving_elevation_now), style = MaterialTheme.typography.labelSmall)
                Text(text = ahead, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
