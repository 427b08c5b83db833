/*
 * Shows a track name in a fixed 152 by 32 dp rounded pill, using the same translucent surface
 * colour and shadow as the compass badge. Names that do not fit are cut to one line with an
 * ellipsis.
 */
package com.solrilix.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
fun RideTrackStatus(
    trackName: String,
    modifier: Modifier = Modifier,
) {
    // Size is applied after the caller's modifier, so callers can position the pill, but size
    // modifiers they pass first may be overridden. With 10dp padding on each side, 132dp remains
    // for text.
    Surface(
        modifier = modifier
            .height(32.dp)
            .width(152.dp),
        shape = RoundedCornerShape(8.dp),
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.94f),
        shadowElevation = 4.dp,
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 10.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // An empty name leaves the pill blank but still full size.
            Text(
                text = trackName,
                style = MaterialTheme.typography.labelLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
