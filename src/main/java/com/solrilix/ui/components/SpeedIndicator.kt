/*
 * Shows the rider's speed in a round km/h badge, and can pair it with a second card holding the
 * ascent and descent totals. SpeedWithElevationIndicators reuses SpeedIndicator unchanged, so the
 * conversion and the clamping happen in one place.
 */
package com.solrilix.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.solrilix.R
import kotlin.math.roundToInt

/**
 * 1 m/s is 3600 m per hour, which is 3.6 km/h.
 */
private const val METERS_PER_SECOND_TO_KILOMETERS_PER_HOUR = 3.6f

/**
 * Draws the speed as a whole number above the unit label, inside a circle.
 */
@Composable
fun SpeedIndicator(
    speedMetersPerSecond: Float?,
    modifier: Modifier = Modifier,
) {
    // As on the ride screen, a missing or negative speed shows 0. Example: 5 m/s gives 18 km/h.
    val speedKmh = ((speedMetersPerSecond ?: 0f) * METERS_PER_SECOND_TO_KILOMETERS_PER_HOUR)
        .roundToInt()
        .coerceAtLeast(0)

    // A fixed 72dp size keeps the badge round whatever the width of the number.
    Surface(
        modifier = modifier.size(72.dp),
        shape = CircleShape,
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.94f),
        shadowElevation = 4.dp,
    ) {
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Rounding happens after the conversion: 4.9 m/s is 17.64 km/h, shown as 18.
            Text(
                text = speedKmh.toString(),
                style = MaterialTheme.typography.titleLarge,
            )
            Text(
                text = stringResource(R.string.speed_unit_kmh),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * The speed with the ascent and descent ridden so far beside it.
 */
@Composable
fun SpeedWithElevationIndicators(
    speedMetersPerSecond: Float?,
    ascentMeters: Int,
    descentMeters: Int,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The badge gets no modifier; the caller's modifier applies to the whole Row.
        SpeedIndicator(speedMetersPerSecond = speedMetersPerSecond)
        // The totals card has no fixed size and grows with its text, and the row aligns it to the
        // top of the badge.
        Surface(
            shape = RoundedCornerShape(8.dp),
            color = MaterialTheme.colorScheme.surface.copy(alpha = 0.94f),
            shadowElevation = 4.dp,
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Ascent and descent are shown as given, with no rounding or clamping here.
                Text(
                    text = stringResource(R.string.track_ascent_compact, ascentMeters),
                    style = MaterialTheme.typography.labelLarge,
                )
                Text(
                    text = stringResource(R.string.track_descent_compact, descentMeters),
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
    }
}
