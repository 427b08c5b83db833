/*
 * Draws a round badge for a road grade. The grade is clamped to ±30 degrees and sorted into climb,
 * descent or level by a 0.15 threshold. That choice sets both the color and the formatted label.
 * GradeArrow then draws a shaft tilted by the clamped grade, with a two-stroke head, and rebuilds
 * its draw lambda only when the grade or color changes.
 */
package com.solrilix.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.solrilix.R
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun GradeIndicator(
    grade: Double?,
    modifier: Modifier = Modifier,
) {
    // Clamped to ±30 degrees so the arrow, labels and colors never show a steeper value.
    val clampedGrade = grade?.coerceIn(-MaxGradeDegrees, MaxGradeDegrees)
    // Any value inside ±0.15 gets the neutral color, the same as a missing grade; for example, 0.1
    // is shown exactly like null.
    val color = when {
        clampedGrade == null -> MaterialTheme.colorScheme.onSurfaceVariant
        clampedGrade > GradeDirectionThreshold -> GradeClimbColor
        clampedGrade < -GradeDirectionThreshold -> GradeDescentColor
        else -> MaterialTheme.colorScheme.onSurfaceVariant
    }
    // Climb and descent strings get the absolute value, because the string itself carries the
    // direction; for example, -4.2 formats the descent string with 4.2. The level case always
    // passes 0.0, so 0.1 reads as zero.
    val value = when {
        clampedGrade == null -> stringResource(R.string.track_grade_value_unavailable)
        clampedGrade > GradeDirectionThreshold -> stringResource(
            R.string.track_grade_value_climb,
            abs(clampedGrade),
        )

        clampedGrade < -GradeDirectionThreshold -> stringResource(
            R.string.track_grade_value_descent,
            abs(clampedGrade),
        )

        else -> stringResource(R.string.track_grade_value_level, 0.0)
    }

    Surface(
        modifier = modifier.size(72.dp),
        shape = CircleShape,
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.94f),
        tonalElevation = 0.dp,
        shadowElevation = 4.dp,
    ) {
        Box(contentAlignment = Alignment.Center) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                // A null grade draws a flat arrow, told apart only by the neutral color and the
                // unavailable text.
                GradeArrow(
                    grade = clampedGrade ?: 0.0,
                    color = color,
                )
                Text(
                    text = value,
                    style = MaterialTheme.typography.labelMedium,
                    color = color,
                )
            }
        }
    }
}

@Composable
private fun GradeArrow(
    grade: Double,
    color: Color,
) {
    // Keyed on grade and color, so Canvas gets the same lambda instance until one of them changes.
    val onDraw = remember<DrawScope.() -> Unit>(grade, color) {
        {
            // Negated because canvas y grows downward. For example, grade 30 gives -π/6, so
            // direction is (0.866, -0.5) and the tip points up and to the right.
            val rotationRadians = Math.toRadians(-grade)
            val direction = Offset(
                x = cos(rotationRadians).toFloat(),
                y = sin(rotationRadians).toFloat(),
            )
            val center = Offset(size.width / 2f, size.height / 2f)
            // The shaft is centered, and each half is 34% of the width: on the 44dp canvas that is
            // about 15dp per side.
            val lineLength = size.width * 0.34f
            val start = center - (direction * lineLength)
            val end = center + (direction * lineLength)
            val strokeWidth = 3.dp.toPx()

            drawLine(
                color = color,
                start = start,
                end = end,
                strokeWidth = strokeWidth,
                cap = StrokeCap.Round,
            )

            val headSize = 8.dp.toPx()
            // Each wing sits π/6 off the shaft, and both are subtracted from the tip, so they
            // trail backward into a V. At grade 0 the wing ends are at end minus (6.9, ±4) px per
            // dp scale, which gives an arrow pointing right.
            val leftWing = rotationRadians + ArrowHeadAngleRadians
            val rightWing = rotationRadians - ArrowHeadAngleRadians
            drawLine(
                color = color,
                start = end,
                end = Offset(
                    x = end.x - (cos(leftWing).toFloat() * headSize),
                    y = end.y - (sin(leftWing).toFloat() * headSize),
                ),
                strokeWidth = strokeWidth,
                cap = StrokeCap.Round,
            )
            drawLine(
                color = color,
                start = end,
                end = Offset(
                    x = end.x - (cos(rightWing).toFloat() * headSize),
                    y = end.y - (sin(rightWing).toFloat() * headSize),
                ),
                strokeWidth = strokeWidth,
                cap = StrokeCap.Round,
            )
        }
    }

    // At the full ±30 degrees the tip moves about 7.5dp vertically, which fits inside the 30dp
    // height.
    Canvas(
        modifier = Modifier.size(width = 44.dp, height = 30.dp),
        onDraw = onDraw,
    )
}

/**
 * Symmetric clamp limit used for both the label and the arrow angle.
 */
private const val MaxGradeDegrees = 30.0
/**
 * Half-width of the band around zero that is treated as level.
 */
private const val GradeDirectionThreshold = 0.15
private const val ArrowHeadAngleRadians = Math.PI / 6.0

/**
 * Fixed colors rather than theme colors, so they stay the same in every color scheme.
 */
private val GradeClimbColor = Color(0xFFC45600)
private val GradeDescentColor = Color(0xFF006A8E)
