/*
 * Shows a black, high-contrast ride screen for a GPX track: the track outline with ridden progress
 * and a position marker, the current speed, the next turn, distance to finish, elevation, grade,
 * ascent and descent, and the device battery level. BatterySaverRideScreen derives display values
 * from the speed and TrackMotionSnapshot on each recomposition. rememberTrackShape projects the
 * track's latitude/longitude points to local meters and splits them at the progress distance,
 * which is measured with the haversine distanceMetersTo. TrackProgressCanvas scales that shape
 * into the canvas. rememberBatteryLevelPercent seeds its state from the sticky battery broadcast
 * and keeps a receiver registered while the screen is composed.
 */
package com.solrilix.ui.components

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solrilix.R
import com.solrilix.tracks.GpxTrack
import com.solrilix.tracks.GpxTrackPoint
import com.solrilix.tracks.TrackMotionSnapshot
import com.solrilix.tracks.TurnDirection
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

private const val METERS_PER_SECOND_TO_KILOMETERS_PER_HOUR = 3.6f
private const val METERS_PER_KILOMETER = 1_000
private const val LOW_BATTERY_PERCENT = 20
private const val GRADE_LABEL_THRESHOLD = 0.15
private const val EARTH_RADIUS_METERS = 6_371_000.0
private val HighContrastGreen = Color(0xFF8CFFB5)
private val HighContrastYellow = Color(0xFFFFD84D)

@Composable
fun BatterySaverRideScreen(
    track: GpxTrack,
    speedMetersPerSecond: Float?,
    snapshot: TrackMotionSnapshot,
    onRevealMap: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A null speed shows as 0, and negative speeds clamp to 0 after rounding; e.g. 5.5 m/s × 3.6 =
    // 19.8, which rounds to 20 km/h.
    val speedKmh = ((speedMetersPerSecond ?: 0f) * METERS_PER_SECOND_TO_KILOMETERS_PER_HOUR)
        .roundToInt()
        .coerceAtLeast(0)
    // Clamping before rounding keeps overshoot from showing as a negative distance: a 12,000 m
    // track with 12,500 m of progress gives -500, which is shown as 0.
    val remainingMeters = (snapshot.trackLengthMeters - snapshot.progressMeters)
        .coerceAtLeast(0.0)
        .roundToInt()
    // The shape is rebuilt whenever progressMeters changes, because progress is one of the
    // remember keys inside rememberTrackShape.
    val trackShape = rememberTrackShape(track, snapshot.progressMeters)
    val batteryLevel = rememberBatteryLevelPercent()

    // The click handler covers the whole padded box, so a tap anywhere on the screen calls
    // onRevealMap.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black)
            .clickable(onClick = onRevealMap)
            .padding(start = 22.dp, top = 58.dp, end = 22.dp, bottom = 104.dp),
    ) {
        // SpaceBetween pins the title to the top and the metrics block to the bottom, leaving the
        // canvas and speed row in the middle.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = track.name,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 78.dp),
                style = MaterialTheme.typography.titleMedium,
                color = Color.White,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )

            Column(
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                TrackProgressCanvas(
                    shape = trackShape,
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(1.18f),
                )

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Weight 1 lets the status column take whatever width the speed column leaves
                    // over.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(
                            text = stringResource(R.string.battery_saver_on_track),
                            style = MaterialTheme.typography.labelLarge,
                            color = HighContrastGreen,
                        )
                            // With no upcoming turn a plain message is shown instead of the arrow
                            // and countdown.
                            val upcomingTurn = snapshot.upcomingTurn
                            if (upcomingTurn == null) {
                                Text(
                                    text = stringResource(R.string.battery_saver_no_turn),
                                    style = MaterialTheme.typography.titleMedium,
                                    color = Color.White.copy(alpha = 0.82f),
                                )
                            } else {
                                CompactTurnCountdown(
                                    direction = upcomingTurn.direction,
                                    distanceMeters = upcomingTurn.distanceMeters.roundToInt().coerceAtLeast(0),
                                )
                            }
                    }

                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.End,
                    ) {
                        // The large speed number is kept at a fixed 96 sp instead of a theme
                        // style.
                        Text(
                            text = speedKmh.toString(),
                            fontSize = 96.sp,
                            lineHeight = 94.sp,
                            color = Color.White,
                        )
                        Text(
                            text = stringResource(R.string.speed_unit_kmh),
                            style = MaterialTheme.typography.titleMedium,
                            color = Color.White.copy(alpha = 0.84f),
                        )
                    }
                }
            }

            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    RideMetric(
                        label = stringResource(R.string.battery_saver_distance_to_finish),
                        value = remainingMeters.toDistanceText(),
                        modifier = Modifier.weight(1f),
                    )
                    // The elevation is rounded into the label, while the value slot shows the
                    // grade text from toGradeText.
                    RideMetric(
                        label = stringResource(R.string.moving_current_elevation, snapshot.elevationMeters.roundToInt()),
                        value = snapshot.gradeDegrees.toGradeText(),
                        modifier = Modifier.weight(1f),
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    RideMetric(
                        label = stringResource(R.string.track_ascent_label),
                        value = stringResource(R.string.track_ascent_compact, snapshot.ascentMeters),
                        modifier = Modifier.weight(1f),
                    )
                    RideMetric(
                        label = stringResource(R.string.track_descent_label),
                        value = stringResource(R.string.track_descent_compact, snapshot.descentMeters),
                        modifier = Modifier.weight(1f),
                    )
                }
                Text(
                    text = stringResource(R.string.battery_saver_tap_for_map),
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    style = MaterialTheme.typography.labelMedium,
                    color = Color.White.copy(alpha = 0.72f),
                )
            }
        }
        // Declared after the Column, so it draws on top of it, anchored top-left inside the box
        // padding and a further 54 dp down.
        BatteryLevelIndicator(
            level = batteryLevel,
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(top = 54.dp),
        )
    }
}

/**
 * Lays out a turn arrow with a left/right caption and the rounded distance beneath it. Any
 * direction other than Left uses the right-turn caption.
 */
@Composable
private fun CompactTurnCountdown(
    direction: TurnDirection,
    distanceMeters: Int,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        TurnArrow(direction = direction)
        Spacer(modifier = Modifier.width(12.dp))
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = if (direction == TurnDirection.Left) {
                    stringResource(R.string.battery_saver_turn_left)
                } else {
                    stringResource(R.string.battery_saver_turn_right)
                },
                style = MaterialTheme.typography.titleMedium,
                color = Color.White.copy(alpha = 0.88f),
            )
            Text(
                text = distanceMeters.toDistanceText(),
                fontSize = 48.sp,
                lineHeight = 50.sp,
                color = Color.White,
            )
        }
    }
}

@Composable
private fun TurnArrow(direction: TurnDirection) {
    // Draws an L-shaped arrow: a vertical stem rising from 84% to 40% of the height, a horizontal
    // bar out to the head, and two barbs. For Left the stem sits at 62% of the width and the head
    // at 20%; for Right these are mirrored to 38% and 80%.
    Canvas(modifier = Modifier.size(86.dp)) {
        // The arrowhead barbs point back toward the stem.
        val directionSign = if (direction == TurnDirection.Left) 1f else -1f
        val stemX = size.width * if (direction == TurnDirection.Left) 0.62f else 0.38f
        val turnY = size.height * 0.40f
        val headX = size.width * if (direction == TurnDirection.Left) 0.20f else 0.80f
        val stroke = 10.dp.toPx()

        drawLine(
            color = HighContrastYellow,
            start = Offset(stemX, size.height * 0.84f),
            end = Offset(stemX, turnY),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
        drawLine(
            color = HighContrastYellow,
            start = Offset(stemX, turnY),
            end = Offset(headX, turnY),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
        // The two barbs differ only in going 20 dp above or below the bar, forming a chevron at
        // headX.
        drawLine(
            color = HighContrastYellow,
            start = Offset(headX, turnY),
            end = Offset(headX + directionSign * 17.dp.toPx(), turnY - 20.dp.toPx()),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
        drawLine(
            color = HighContrastYellow,
            start = Offset(headX, turnY),
            end = Offset(headX + directionSign * 17.dp.toPx(), turnY + 20.dp.toPx()),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
    }
}

/**
 * Stacks the battery icon above a percentage label, and leaves the label out when the level is
 * unknown.
 */
@Composable
private fun BatteryLevelIndicator(
    level: Int?,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        BatteryIcon(level = level)
        if (level != null) {
            Text(
                text = "$level%",
                fontSize = 48.sp,
                lineHeight = 50.sp,
                color = Color.White.copy(alpha = 0.84f),
            )
        }
    }
}

/**
 * Draws a battery outline with a terminal nub and an inner fill whose width is proportional to the
 * level.
 */
@Composable
private fun BatteryIcon(level: Int?) {
    // An unknown level draws an empty fill, and values outside 0..100 are clamped to the full
    // range.
    val normalizedLevel = ((level ?: 0) / 100f).coerceIn(0f, 1f)
    // The low threshold is inclusive, so exactly 20% already turns the fill red.
    val isLow = level != null && level <= LOW_BATTERY_PERCENT
    val fillColor = when {
        level == null -> Color.White.copy(alpha = 0.34f)
        isLow -> Color(0xFFFF6B6B)
        else -> HighContrastGreen
    }
    Canvas(
        modifier = Modifier
            .width(128.dp)
            .height(68.dp),
    ) {
        val stroke = 6.dp.toPx()
        val terminalWidth = 14.dp.toPx()
        // The body leaves room for the terminal and a stroke width: 128 dp − 14 dp − 6 dp = 108
        // dp.
        val bodyWidth = size.width - terminalWidth - stroke
        val cornerRadius = 10.dp.toPx()
        val outlineColor = Color.White.copy(alpha = 0.82f)

        // The outline is inset by half the stroke so the stroke's outer edge stays inside the
        // canvas.
        drawRoundRect(
            color = outlineColor,
            topLeft = Offset(stroke / 2f, stroke / 2f),
            size = Size(bodyWidth, size.height - stroke),
            cornerRadius = CornerRadius(cornerRadius, cornerRadius),
            style = Stroke(width = stroke),
        )
        drawRoundRect(
            color = outlineColor,
            topLeft = Offset(bodyWidth + stroke, size.height * 0.32f),
            size = Size(terminalWidth, size.height * 0.36f),
            cornerRadius = CornerRadius(4.dp.toPx(), 4.dp.toPx()),
        )
        // The fill is inset 12 dp on each side, so its full width is 108 − 24 = 84 dp; at 50% it
        // is drawn 42 dp wide.
        drawRoundRect(
            color = fillColor,
            topLeft = Offset(12.dp.toPx(), 12.dp.toPx()),
            size = Size((bodyWidth - 24.dp.toPx()) * normalizedLevel, size.height - 24.dp.toPx()),
            cornerRadius = CornerRadius(6.dp.toPx(), 6.dp.toPx()),
        )
    }
}

/**
 * Fits the projected track into the canvas, keeps its aspect ratio and centers it. It then draws
 * the full route, the ridden part over it, and finally the position marker on top.
 */
@Composable
private fun TrackProgressCanvas(
    shape: TrackCanvasShape,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier = modifier) {
        // With fewer than two points there is no line to draw, so nothing is drawn at all, not
        // even the marker.
        if (shape.points.size < 2) return@Canvas
        val padding = 18.dp.toPx()
        val availableWidth = (size.width - padding * 2).coerceAtLeast(1f)
        val availableHeight = (size.height - padding * 2).coerceAtLeast(1f)
        // The smaller ratio wins so the whole track fits in both directions. The shape sizes are
        // floored at 1 so a perfectly straight north-south or east-west track does not divide by
        // zero. Example: if 264×218 px are available for a 1,000×500 m shape, the scale is
        // min(0.264, 0.436) = 0.264 px per meter, which draws the track 264×132 px.
        val scale = min(
            availableWidth / shape.width.coerceAtLeast(1f),
            availableHeight / shape.height.coerceAtLeast(1f),
        )
        val drawWidth = shape.width * scale
        val drawHeight = shape.height * scale
        // The leftover space is split evenly, which centers the scaled track in the full canvas,
        // padding included.
        val offsetX = (size.width - drawWidth) / 2f
        val offsetY = (size.height - drawHeight) / 2f

        val path = Path()
        shape.points.forEachIndexed { index, point ->
            val mapped = mapTrackPoint(point, shape, scale, offsetX, offsetY, drawHeight)
            if (index == 0) path.moveTo(mapped.x, mapped.y) else path.lineTo(mapped.x, mapped.y)
        }
        // The black pass is 3 dp wider than the white pass drawn over it, which leaves a thin dark
        // edge around the route line.
        drawPath(
            path = path,
            color = Color.Black,
            style = Stroke(
                width = 11.dp.toPx(),
                cap = StrokeCap.Round,
            ),
        )
        drawPath(
            path = path,
            color = Color.White.copy(alpha = 0.78f),
            style = Stroke(
                width = 8.dp.toPx(),
                cap = StrokeCap.Round,
            ),
        )

        // The progress path needs at least two points. Before any progress it holds only the start
        // point, and then only the marker is drawn.
        if (shape.progressPoints.size >= 2) {
            val progressPath = Path()
            shape.progressPoints.forEachIndexed { index, point ->
                val mapped = mapTrackPoint(point, shape, scale, offsetX, offsetY, drawHeight)
                if (index == 0) progressPath.moveTo(mapped.x, mapped.y) else progressPath.lineTo(mapped.x, mapped.y)
            }
            // The same edge-under-fill layering as the route, but wider, so the yellow progress
            // line covers the white route beneath it.
            drawPath(
                path = progressPath,
                color = Color.Black,
                style = Stroke(
                    width = 13.dp.toPx(),
                    cap = StrokeCap.Round,
                ),
            )
            drawPath(
                path = progressPath,
                color = HighContrastYellow,
                style = Stroke(
                    width = 10.dp.toPx(),
                    cap = StrokeCap.Round,
                ),
            )
        }

        val marker = mapTrackPoint(shape.markerPoint, shape, scale, offsetX, offsetY, drawHeight)
        // Three concentric circles, largest first, so each smaller one stays visible on top of the
        // one before.
        drawCircle(color = Color.Black, radius = 24.dp.toPx(), center = marker)
        drawCircle(color = HighContrastYellow, radius = 18.dp.toPx(), center = marker)
        drawCircle(color = Color.White, radius = 9.dp.toPx(), center = marker)
    }
}

/**
 * Shows a metric in a dark rounded card, with the value in large type above a smaller dimmed
 * label. The label is cut with an ellipsis if it does not fit on one line.
 */
@Composable
private fun RideMetric(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(8.dp),
        color = Color(0xFF050505),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = value,
                style = MaterialTheme.typography.titleLarge,
                color = Color.White,
                maxLines = 1,
            )
            Text(
                text = label,
                style = MaterialTheme.typography.labelMedium,
                color = Color.White.copy(alpha = 0.76f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Values of 1,000 m or more are passed to the km string as a Double, so 1,000 becomes 1.0 and
 * 1,250 becomes 1.25. Shorter distances go to the meters string as an Int.
 */
@Composable
private fun Int.toDistanceText(): String =
    if (this >= METERS_PER_KILOMETER) {
        stringResource(R.string.battery_saver_distance_km, this / 1_000.0)
    } else {
        stringResource(R.string.battery_saver_distance_m, this)
    }

/**
 * The grade is labeled as a climb only above 0.15 and as a descent only below -0.15; values within
 * ±0.15, limits included, use the level text.
 */
@Composable
private fun Double.toGradeText(): String =
    when {
        this > GRADE_LABEL_THRESHOLD -> stringResource(R.string.battery_saver_grade_climb, this)
        this < -GRADE_LABEL_THRESHOLD -> stringResource(R.string.battery_saver_grade_descent, this)
        else -> stringResource(R.string.battery_saver_grade_level)
    }

@Composable
private fun rememberTrackShape(track: GpxTrack, progressMeters: Double): TrackCanvasShape =
    remember(track.id, track.points, progressMeters) {
        buildTrackShape(track.points, progressMeters)
    }

/**
 * Returns the projected route, the route prefix covered by progressMeters, and the marker position
 * found by walking the segments and subtracting each segment's haversine length from the remaining
 * progress.
 */
private fun buildTrackShape(points: List<GpxTrackPoint>, progressMeters: Double): TrackCanvasShape {
    val projected = projectTrackPoints(points)
    // Tracks with fewer than two points skip the walk: the lone projected point, or Offset.Zero
    // for an empty track, serves as route, progress and marker.
    if (points.size < 2 || projected.size != points.size) {
        val fallback = projected.ifEmpty { listOf(Offset.Zero) }
        return TrackCanvasShape.fromPoints(fallback, fallback, fallback.last())
    }

    val progressPoints = mutableListOf(projected.first())
    // Negative progress is treated as 0, which leaves the marker at the first point.
    var remainingProgress = progressMeters.coerceAtLeast(0.0)
    var marker = projected.first()
    for (index in 0 until points.lastIndex) {
        val segmentDistance = distanceMetersTo(points[index], points[index + 1])
        val start = projected[index]
        val end = projected[index + 1]
        // Segments of zero length, such as repeated coordinates, are skipped; this also keeps the
        // fraction below from dividing by zero.
        if (segmentDistance <= 0.0) continue
        // Example: with segments of 100 m and 200 m and 150 m of progress, the first segment is
        // used up (50 m remain). On the second, 50 < 200 gives a fraction of 0.25, and the marker
        // lands a quarter of the way along it. Interpolation uses projected coordinates but the
        // haversine length as its measure.
        if (remainingProgress < segmentDistance) {
            val fraction = (remainingProgress / segmentDistance).coerceIn(0.0, 1.0).toFloat()
            marker = Offset(
                x = start.x + (end.x - start.x) * fraction,
                y = start.y + (end.y - start.y) * fraction,
            )
            progressPoints += marker
            break
        }
        // A fully covered segment adds its end point. If progress is at least the total length,
        // the loop finishes with every point included and the marker on the last point.
        progressPoints += end
        marker = end
        remainingProgress -= segmentDistance
    }
    return TrackCanvasShape.fromPoints(
        points = projected,
        progressPoints = progressPoints,
        markerPoint = marker,
    )
}

// Equirectangular projection around the first point, in meters.
private fun projectTrackPoints(points: List<GpxTrackPoint>): List<Offset> {
    // Every point is placed relative to the first point, which therefore maps to (0, 0). East is
    // +x and north is +y.
    if (points.isEmpty()) return emptyList()
    val originLatitude = points.first().latitude
    val originLongitude = points.first().longitude
    val originLatitudeRadians = Math.toRadians(originLatitude)
    return points.map { point ->
        val deltaLatitude = point.latitude - originLatitude
        val deltaLongitude = point.longitude - originLongitude
        // The longitude distance shrinks by the cosine of the origin latitude: at 60° latitude,
        // 0.001° of longitude is about 111.2 m × 0.5 ≈ 55.6 m. The whole track uses that one
        // factor.
        Offset(
            x = (EARTH_RADIUS_METERS * Math.toRadians(deltaLongitude) * cos(originLatitudeRadians)).toFloat(),
            y = (EARTH_RADIUS_METERS * Math.toRadians(deltaLatitude)).toFloat(),
        )
    }
}

/**
 * Converts a projected point to canvas pixels by shifting it by the shape's minimum corner,
 * scaling it, and adding the centering offset. The y axis is flipped against drawHeight because
 * canvas y grows downward while projected north grows upward.
 */
private fun mapTrackPoint(
    point: Offset,
    shape: TrackCanvasShape,
    scale: Float,
    offsetX: Float,
    offsetY: Float,
    drawHeight: Float,
): Offset =
    Offset(
        x = offsetX + (point.x - shape.minX) * scale,
        y = offsetY + drawHeight - (point.y - shape.minY) * scale,
    )

/**
 * Returns the battery percentage as Compose state, or null when it cannot be read. The first value
 * comes from the sticky broadcast while the state is created.
 */
@Composable
private fun rememberBatteryLevelPercent(): Int? {
    val context = LocalContext.current
    val levelState = remember { mutableStateOf(readBatteryLevelPercent(context)) }

    // Keyed on the context: the receiver is registered when the effect starts and unregistered on
    // dispose, so it only lives while this composable is in the composition.
    DisposableEffect(context) {
        // The receiver is handed the same state holder that this function returns from.
        val receiver = BatteryLevelReceiver(levelState)
        context.registerReceiver(receiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        // The level is read once more after registering so that the state holds the current value
        // from the moment the receiver is in place.
        levelState.value = readBatteryLevelPercent(context)
        onDispose { context.unregisterReceiver(receiver) }
    }

    return levelState.value
}

// Reads the sticky battery broadcast without registering a receiver.
private fun readBatteryLevelPercent(context: Context): Int? {
    // Passing a null receiver returns the last sticky ACTION_BATTERY_CHANGED intent, or null if
    // there is none, and that null passes through as an unknown level.
    val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    return intent?.batteryLevelPercent()
}

/**
 * Missing extras default to -1, and a scale of 0 or less yields null. Otherwise the level is
 * scaled to a percentage and clamped to 0..100; e.g. a level of 45 on a scale of 50 gives 90.
 */
internal fun Intent.batteryLevelPercent(): Int? {
    val level = getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
    val scale = getIntExtra(BatteryManager.EXTRA_SCALE, -1)
    if (level < 0 || scale <= 0) return null
    return (level * 100f / scale).roundToInt().coerceIn(0, 100)
}

// Haversine great-circle distance.
internal fun distanceMetersTo(origin: GpxTrackPoint, other: GpxTrackPoint): Double {
    val originLatitude = Math.toRadians(origin.latitude)
    val otherLatitude = Math.toRadians(other.latitude)
    val deltaLatitude = Math.toRadians(other.latitude - origin.latitude)
    val deltaLongitude = Math.toRadians(other.longitude - origin.longitude)

    val a = sin(deltaLatitude / 2.0).pow(2.0) +
        cos(originLatitude) * cos(otherLatitude) * sin(deltaLongitude / 2.0).pow(2.0)
    // Clamping a to 0..1 keeps floating-point rounding from passing a negative number to either
    // sqrt, which would produce NaN.
    val c = 2.0 * atan2(sqrt(a.coerceIn(0.0, 1.0)), sqrt(1.0 - a.coerceIn(0.0, 1.0)))
    return EARTH_RADIUS_METERS * c
}
