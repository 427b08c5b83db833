/*
 * Draws a small round compass badge: a red arrowhead and a grey tail are rotated together by minus
 * the given angle, in degrees. A north label is drawn on top and does not turn. The 42dp canvas
 * sits centred in a 56dp translucent circle with a shadow.
 */
package com.solrilix.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.solrilix.R

@Composable
fun MiniCompass(angle: Float, modifier: Modifier = Modifier) {
    Surface(modifier = modifier.size(56.dp), shape = CircleShape, color = MaterialTheme.colorScheme.surface.copy(alpha = 0.94f), shadowElevation = 4.dp) {
        Box(contentAlignment = Alignment.Center) {
            Canvas(modifier = Modifier.size(42.dp)) {
                // rotate pivots on the canvas centre by default. Negating the angle makes positive
                // values turn counterclockwise, so angle 90 swings the head from straight up to
                // pointing left.
                rotate(-angle) {
                    val c = Offset(size.width / 2, size.height / 2)
                    // Arrowhead tip is 18dp above centre and its wings are 7dp to each side, 2dp
                    // below centre. The inner point 2dp above centre notches the base into a
                    // chevron.
                    val n = Path().apply {
                        moveTo(c.x, c.y - 18.dp.toPx())
                        lineTo(c.x - 7.dp.toPx(), c.y + 2.dp.toPx())
                        lineTo(c.x, c.y - 2.dp.toPx())
                        lineTo(c.x + 7.dp.toPx(), c.y + 2.dp.toPx())
                        close()
                    }
                    drawPath(n, Color(0xFFD32F2F))
                    // Tail runs from 18dp below centre to 5dp below it; the round cap adds 1.5dp
                    // at each end, leaving a small gap under the wings.
                    drawLine(Color(0xFF546E7A), Offset(c.x, c.y + 18.dp.toPx()), Offset(c.x, c.y + 5.dp.toPx()), 3.dp.toPx(), StrokeCap.Round)
                }
            }
            // Kept outside the rotate block, so the label stays at the top for any angle.
            Text(stringResource(R.string.compass_north), modifier = Modifier.align(Alignment.TopCenter), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurface)
        }
    }
}
