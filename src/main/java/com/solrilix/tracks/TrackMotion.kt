/*
 * Relates a live position to a GPX track, either as a rejoin point when it is far off the route or
 * as a motion snapshot when it is close to it. Both paths start in projectedProgress, which snaps
 * the position onto the nearest segment, or onto the best segment near a previous progress value.
 * The snapshot then maps that progress onto the elevation profile to read the current elevation,
 * grade, climb so far and a window of nearby samples. It also scans ahead along the vertices for a
 * sharp turn. Nothing is cached, so cumulative distances are rebuilt on each call.
 */
package com.solrilix.tracks

import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

internal const val DEFAULT_ELEVATION_WINDOW_RADIUS_METERS = 2_000.0
/**
 * Only segments whose progress lies within this distance of the preferred progress compete on the
 * continuity score; the weight turns the progress gap into an equivalent distance from the track.
 */
private const val PROGRESS_CONTINUITY_WINDOW_METERS = 500.0
private const val PROGRESS_CONTINUITY_WEIGHT = 0.2
private const val GRADE_HALF_SPAN_METERS = 25.0
private const val MIN_GRADE_SAMPLE_DISTANCE_METERS = 10.0
private const val MAX_ABSOLUTE_GRADE_DEGREES = 30.0
private const val TURN_BEARING_SAMPLE_METERS = 35.0
private const val TURN_LOOKAHEAD_METERS = 500.0
private const val MIN_TURN_DISTANCE_AHEAD_METERS = 12.0
private const val MIN_TURN_SAMPLE_SPAN_METERS = 25.0
private const val MIN_TURN_ANGLE_DEGREES = 35.0
/**
 * A backward step of up to this many meters keeps the earlier progress instead of moving back.
 */
private const val MAX_OPPOSITE_JITTER_METERS = 30.0
/**
 * Separates the two entry points: rejoin points exist only beyond this distance, and snapshots
 * only within it.
 */
private const val MAX_TRACK_SNAP_DISTANCE_METERS = 100.0
private const val FORWARD_DIRECTION = 1
private const val REVERSE_DIRECTION = -1
private const val EARTH_RADIUS_METERS = 6_371_000.0
private const val METERS_PER_KILOMETER = 1_000.0
private const val FULL_CIRCLE_DEGREES = 360.0

internal fun GpxTrack.rejoinPointForLocation(
    latitude: Double,
    longitude: Double,
    preferredProgressMeters: Double? = null,
): TrackRejoinPoint? {
    // A single point has no segment to project onto.
    if (points.size < 2) return null
    val projection = projectedProgress(latitude, longitude, preferredProgressMeters) ?: return null
    // Within snap distance the user is already on the track, so there is nothing to rejoin.
    if (projection.distanceFromTrackMeters <= MAX_TRACK_SNAP_DISTANCE_METERS) return null
    return TrackRejoinPoint(
        point = GpxTrackPoint(
            latitude = projection.latitude,
            longitude = projection.longitude,
            elevationMeters = 0.0,
        ),
        distanceFromTrackMeters = projection.distanceFromTrackMeters,
        progressMeters = projection.progressMeters,
    )
}

internal fun GpxTrack.motionSnapshotAt(
    latitude: Double,
    longitude: Double,
    windowRadiusMeters: Double = DEFAULT_ELEVATION_WINDOW_RADIUS_METERS,
    preferredProgressMeters: Double? = null,
    movementBearingDegrees: Float? = null,
): TrackMotionSnapshot? {
    if (points.size < 2) return null
    val profile = availableElevationProfile()
    // Returns null when neither the stored profile nor the point elevations give at least two
    // samples.
    if (profile.size < 2) return null

    val projectedProgress = projectedProgress(latitude, longitude, preferredProgressMeters) ?: return null
    if (projectedProgress.distanceFromTrackMeters > MAX_TRACK_SNAP_DISTANCE_METERS) return null

    // Heading within 90 degrees of the snapped segment's bearing counts as forward; no bearing
    // also means forward. For example, moving at 200 degrees on a segment bearing 10 degrees
    // differs by 170, so travel is reverse.
    val travelDirection = movementBearingDegrees?.let { movementBearing ->
        val isForwardHeading = angularDifferenceDegrees(
            from = movementBearing.toDouble(),
            to = projectedProgress.routeBearingDegrees,
        ) <= 90.0
        if (isForwardHeading) FORWARD_DIRECTION else REVERSE_DIRECTION
    } ?: FORWARD_DIRECTION

    // A small step against the travel direction is treated as jitter and keeps the previous progress.
    val anchoredProgressMeters = preferredProgressMeters?.let { preferred ->
        val signedProgressDelta = (projectedProgress.progressMeters - preferred) * travelDirection
        val isOppositeJitter = signedProgressDelta < 0.0 &&
            -signedProgressDelta <= MAX_OPPOSITE_JITTER_METERS
        if (isOppositeJitter) preferred else projectedProgress.progressMeters
    } ?: projectedProgress.progressMeters

    val lastKm = profile.last().distanceKm
    val lastMeters = lastKm * METERS_PER_KILOMETER
    if (projectedProgress.trackLengthMeters <= 0.0 || lastMeters <= 0.0) return null

    // Track progress is rescaled to the profile's length, since the profile may be measured
    // differently. Example: 5,000 m along a 10,000 m track on a 9.8 km profile gives 4,900 m.
    val displayProgressMeters = (anchoredProgressMeters / projectedProgress.trackLengthMeters * lastMeters)
        .coerceIn(0.0, lastMeters)
    val currentElevation = profile.elevationAt(displayProgressMeters) ?: return null

    // The grade span is placed in travel order, so a positive grade always means climbing in the
    // direction of travel. Near the ends one side is clamped and the span shrinks.
    val gradeStart = (displayProgressMeters - travelDirection * GRADE_HALF_SPAN_METERS)
        .coerceIn(0.0, lastMeters)
    val gradeEnd = (displayProgressMeters + travelDirection * GRADE_HALF_SPAN_METERS)
        .coerceIn(0.0, lastMeters)
    val gradeDistance = abs(gradeEnd - gradeStart)
    // Only a profile shorter than the minimum sample distance can leave too short a span; the
    // grade is then flat.
    val grade = if (gradeDistance >= MIN_GRADE_SAMPLE_DISTANCE_METERS) {
        val startElevation = profile.elevationAt(gradeStart) ?: currentElevation
        val endElevation = profile.elevationAt(gradeEnd) ?: currentElevation
        // Rise over run as an angle: 5 m over 50 m gives about 5.7 degrees, capped at 30 either
        // way.
        Math.toDegrees(atan((endElevation - startElevation) / gradeDistance))
            .coerceIn(-MAX_ABSOLUTE_GRADE_DEGREES, MAX_ABSOLUTE_GRADE_DEGREES)
    } else {
        0.0
    }

    val profileWindowStart = (displayProgressMeters - windowRadiusMeters).coerceAtLeast(0.0)
    val profileWindowEnd = (displayProgressMeters + windowRadiusMeters).coerceAtMost(lastMeters)

    // The window holds its two edges, the current position and every profile sample strictly
    // inside; distinct removes positions that coincide, for example when a sample lies exactly on
    // an edge.
    val absoluteSamplePositions = buildList {
        add(profileWindowStart)
        profile.forEach { sample ->
            val positionMeters = sample.distanceKm * METERS_PER_KILOMETER
            if (positionMeters > profileWindowStart && positionMeters < profileWindowEnd) {
                add(positionMeters)
            }
        }
        add(displayProgressMeters)
        add(profileWindowEnd)
    }.distinct().sorted()

    val windowSamples = absoluteSamplePositions.mapNotNull { absolutePositionMeters ->
        profile.elevationAt(absolutePositionMeters)?.let { elevationMeters ->
            MovingElevationSample(
                relativeDistanceMeters = (absolutePositionMeters - displayProgressMeters) * travelDirection,
                elevationMeters = elevationMeters,
            )
        }
    }.sortedBy { it.relativeDistanceMeters }

    // A zero window radius collapses all positions into one sample, and the snapshot is then
    // dropped.
    if (windowSamples.size < 2) return null
    // Climb and descent are taken at the profile-scaled position, while the snapshot reports
    // progress on the track scale.
    val gainLoss = profile.elevationGainUntil(displayProgressMeters)
    return TrackMotionSnapshot(
        progressMeters = anchoredProgressMeters,
        trackLengthMeters = projectedProgress.trackLengthMeters,
        distanceFromTrackMeters = projectedProgress.distanceFromTrackMeters,
        elevationMeters = currentElevation,
        gradeDegrees = grade,
        ascentMeters = gainLoss.first,
        descentMeters = gainLoss.second,
        windowRadiusMeters = windowRadiusMeters,
        elevationWindow = windowSamples,
        upcomingTurn = upcomingTurnAfter(anchoredProgressMeters, travelDirection),
    )
}

/**
 * Scans interior vertices in travel order, so the first match is the nearest turn ahead. A vertex
 * qualifies when it lies more than 12 m and at most 500 m ahead and the bearings 35 m before and
 * after it differ by at least 35 degrees.
 */
private fun GpxTrack.upcomingTurnAfter(progressMeters: Double, travelDirection: Int): UpcomingTrackTurn? {
    if (points.size < 3) return null
    val cumulativeDistances = cumulativeDistances()
    val totalMeters = cumulativeDistances.lastOrNull() ?: return null
    if (totalMeters <= 0.0) return null
    val displayProgressMeters = progressMeters.coerceIn(0.0, totalMeters)
    // At the end reached in travel direction there is nothing left ahead.
    if (
        (travelDirection == FORWARD_DIRECTION && displayProgressMeters >= totalMeters) ||
        (travelDirection == REVERSE_DIRECTION && displayProgressMeters <= 0.0)
    ) return null
    val candidateIndices = if (travelDirection == FORWARD_DIRECTION) {
        (1 until points.lastIndex)
    } else {
        (points.lastIndex - 1 downTo 1)
    }
    for (i in candidateIndices) {
        val vertexDistance = cumulativeDistances[i]
        val distanceAhead = travelDirection * (vertexDistance - displayProgressMeters)
        if (distanceAhead <= MIN_TURN_DISTANCE_AHEAD_METERS) continue
        if (distanceAhead > TURN_LOOKAHEAD_METERS) continue
        val beforeDistance = (vertexDistance - TURN_BEARING_SAMPLE_METERS).coerceAtLeast(0.0)
        val afterDistance = (vertexDistance + TURN_BEARING_SAMPLE_METERS).coerceAtMost(totalMeters)
        // Only tracks shorter than the minimum span fail this, as both sides are clamped to the
        // track.
        if (afterDistance - beforeDistance < MIN_TURN_SAMPLE_SPAN_METERS) continue
        val beforeBearing = bearingAtDistance(beforeDistance, cumulativeDistances) ?: continue
        val afterBearing = bearingAtDistance(afterDistance, cumulativeDistances) ?: continue
        val signedAngle = signedAngularDifferenceDegrees(beforeBearing, afterBearing)
        // A positive signed angle is a clockwise change along the track; in reverse travel the
        // sign flips, so clockwise for the user still means a right turn.
        val directionalAngle = travelDirection * signedAngle
        val turnAngle = abs(directionalAngle)
        if (turnAngle < MIN_TURN_ANGLE_DEGREES) continue
        return UpcomingTrackTurn(
            distanceMeters = distanceAhead,
            direction = if (directionalAngle < 0.0) TurnDirection.Left else TurnDirection.Right,
            angleDegrees = turnAngle,
        )
    }
    return null
}

/**
 * Uses stored profile samples, sorted by distance, when there are at least two. Otherwise it
 * builds samples from point elevations, where points without elevation still add their distance
 * but give no sample.
 */
private fun GpxTrack.availableElevationProfile(): List<TrackElevationSample> {
    if (details.elevationProfile.size >= 2) {
        return details.elevationProfile.sortedBy { it.distanceKm }
    }

    var cumulativeDistanceMeters = 0.0
    val profile = mutableListOf<TrackElevationSample>()
    points.forEachIndexed { index, point ->
        if (index > 0) {
            cumulativeDistanceMeters += points[index - 1].distanceMetersTo(point)
        }
        point.elevationMeters?.let { elevation ->
            profile += TrackElevationSample(
                distanceKm = cumulativeDistanceMeters / METERS_PER_KILOMETER,
                elevationMeters = elevation,
            )
        }
    }
    return profile
}

/**
 * Works in a flat local frame centered on the query position, so that position is the origin.
 * Without a preferred progress the nearest segment wins. With one, each eligible segment scores
 * squared distance plus (0.2 × progress gap)². For example, 40 m off with no gap scores 1,600,
 * beating 10 m off with a 400 m gap at 6,500. Returns null when every segment has zero length.
 */
private fun GpxTrack.projectedProgress(
    latitude: Double,
    longitude: Double,
    preferredProgressMeters: Double?,
): TrackProjection? {
    val cumulativeDistances = DoubleArray(points.size)
    for (i in 1 until points.size) {
        cumulativeDistances[i] = cumulativeDistances[i - 1] + points[i - 1].distanceMetersTo(points[i])
    }
    val referenceLatitudeRadians = Math.toRadians(latitude)

    var nearestProjection: TrackProjection? = null
    var bestContinuousProjection: TrackProjection? = null
    var bestContinuousScore = Double.POSITIVE_INFINITY
    for (i in 0 until points.lastIndex) {
        val start = points[i].toLocalMeters(latitude, longitude, referenceLatitudeRadians)
        val end = points[i + 1].toLocalMeters(latitude, longitude, referenceLatitudeRadians)
        val eastMeters = end.first - start.first
        val northMeters = end.second - start.second
        val segmentLengthSquared = eastMeters * eastMeters + northMeters * northMeters
        // Zero-length segments from repeated points are skipped to avoid dividing by zero.
        if (segmentLengthSquared <= 0.0) continue
        // Projects the origin onto the segment line: the dot product of the vector back to the
        // origin with the segment, over its squared length, clamped so the nearest point stays on
        // the segment.
        val rawFraction = -(start.first * eastMeters + start.second * northMeters) / segmentLengthSquared
        val fraction = rawFraction.coerceIn(0.0, 1.0)
        val nearestEastMeters = start.first + eastMeters * fraction
        val nearestNorthMeters = start.second + northMeters * fraction
        val squaredDistanceFromTrack = nearestEastMeters * nearestEastMeters +
            nearestNorthMeters * nearestNorthMeters
        val segmentProgressMeters = cumulativeDistances[i] + (cumulativeDistances[i + 1] - cumulativeDistances[i]) * fraction
        val projection = TrackProjection(
            progressMeters = segmentProgressMeters,
            trackLengthMeters = cumulativeDistances.last(),
            distanceFromTrackMeters = sqrt(squaredDistanceFromTrack),
            routeBearingDegrees = points[i].bearingDegreesTo(points[i + 1]),
            latitude = points[i].latitude + (points[i + 1].latitude - points[i].latitude) * fraction,
            longitude = points[i].longitude + (points[i + 1].longitude - points[i].longitude) * fraction,
        )
        if (
            nearestProjection == null ||
            projection.distanceFromTrackMeters < nearestProjection.distanceFromTrackMeters
        ) {
            nearestProjection = projection
        }
        if (preferredProgressMeters != null) {
            val progressDelta = abs(segmentProgressMeters - preferredProgressMeters)
            if (progressDelta <= PROGRESS_CONTINUITY_WINDOW_METERS) {
                val continuityDistance = PROGRESS_CONTINUITY_WEIGHT * progressDelta
                val continuousScore = squaredDistanceFromTrack + continuityDistance.pow(2)
                if (continuousScore < bestContinuousScore) {
                    bestContinuousScore = continuousScore
                    bestContinuousProjection = projection
                }
            }
        }
    }
    // The continuity choice wins whenever any segment fell within the progress window.
    return bestContinuousProjection ?: nearestProjection
}

/**
 * Entry i is the haversine length from the first point up to point i; entry 0 is zero.
 */
private fun GpxTrack.cumulativeDistances(): DoubleArray {
    val cumulativeDistances = DoubleArray(points.size)
    for (i in 1 until points.size) {
        cumulativeDistances[i] = cumulativeDistances[i - 1] + points[i - 1].distanceMetersTo(points[i])
    }
    return cumulativeDistances
}

private fun GpxTrack.bearingAtDistance(
    distanceMeters: Double,
    cumulativeDistances: DoubleArray,
): Double? {
    if (points.size < 2 || cumulativeDistances.size != points.size) return null
    val clamped = distanceMeters.coerceIn(0.0, cumulativeDistances.last())
    // Picks the first vertex at or beyond the distance and uses the segment ending there. With
    // repeated points the earlier index is found, so that zero-length segment is passed over.
    val nextIndex = cumulativeDistances.indexOfFirst { it >= clamped }
    val endIndex = when {
        nextIndex <= 0 -> 1
        nextIndex >= points.size -> points.lastIndex
        else -> nextIndex
    }
    return points[endIndex - 1].bearingDegreesTo(points[endIndex])
}

/**
 * Unsigned smallest angle between two bearings, from 0 to 180: 350 and 10 give 340 before folding,
 * then 20.
 */
private fun angularDifferenceDegrees(from: Double, to: Double): Double {
    val difference = abs((from - to) % FULL_CIRCLE_DEGREES)
    return minOf(difference, FULL_CIRCLE_DEGREES - difference)
}

private fun signedAngularDifferenceDegrees(from: Double, to: Double): Double {
    // Signed change from one bearing to another in the range above -180 up to 180, positive
    // clockwise: 350 to 10 gives +20, 10 to 350 gives -20.
    val signed = (to - from + 540.0) % FULL_CIRCLE_DEGREES - 180.0
    // An exact half turn comes out as -180 and is reported as +180.
    return if (signed <= -180.0) signed + FULL_CIRCLE_DEGREES else signed
}

/**
 * Expects samples sorted by distance. Positions outside the profile take the nearest end's
 * elevation. Otherwise a binary search finds the first sample at or beyond the target and
 * interpolates from the one before. Example: 100 m at 1.0 km and 120 m at 1.5 km give 108 m at
 * 1,200 m.
 */
private fun List<TrackElevationSample>.elevationAt(distanceMeters: Double): Double? {
    if (isEmpty()) return null
    val targetKm = distanceMeters / METERS_PER_KILOMETER
    if (targetKm <= first().distanceKm) return first().elevationMeters
    if (targetKm >= last().distanceKm) return last().elevationMeters

    var low = 0
    var high = lastIndex
    while (low < high) {
        val middle = (low + high) / 2
        if (this[middle].distanceKm < targetKm) {
            low = middle + 1
        } else {
            high = middle
        }
    }
    if (low <= 0) return first().elevationMeters

    val previous = this[low - 1]
    val next = this[low]
    val span = next.distanceKm - previous.distanceKm
    // Two samples at the same distance give the earlier one's elevation.
    if (span <= 0.0) return previous.elevationMeters
    val fraction = (targetKm - previous.distanceKm) / span
    return previous.elevationMeters + (next.elevationMeters - previous.elevationMeters) * fraction
}

/**
 * Sums rises and falls from the first sample up to the progress, using an interpolated elevation
 * for the last partial step. Example: 100, 130 and 110 m at 0, 1 and 2 km with progress 1,500 m
 * give +30 and then -10, so 30 up and 10 down, rounded to whole meters.
 */
private fun List<TrackElevationSample>.elevationGainUntil(progressMeters: Double): Pair<Int, Int> {
    if (size < 2) return 0 to 0
    val clampedProgressMeters = progressMeters.coerceIn(first().distanceKm * METERS_PER_KILOMETER, last().distanceKm * METERS_PER_KILOMETER)
    var ascentMeters = 0.0
    var descentMeters = 0.0
    var previousElevation = first().elevationMeters
    for (index in 1..lastIndex) {
        val sample = this[index]
        val sampleDistanceMeters = sample.distanceKm * METERS_PER_KILOMETER
        val elevation = if (sampleDistanceMeters > clampedProgressMeters) {
            elevationAt(clampedProgressMeters) ?: previousElevation
        } else {
            sample.elevationMeters
        }
        val delta = elevation - previousElevation
        if (delta > 0.0) ascentMeters += delta else descentMeters += -delta
        previousElevation = sample.elevationMeters
        // The loop stops once the progress is reached, so later samples never count.
        if (sampleDistanceMeters >= clampedProgressMeters) break
    }
    return ascentMeters.roundToInt() to descentMeters.roundToInt()
}

/**
 * Equirectangular east and north offsets from the reference, with longitude scaled by the cosine
 * of the reference latitude.
 */
private fun GpxTrackPoint.toLocalMeters(
    referenceLatitude: Double,
    referenceLongitude: Double,
    referenceLatitudeRadians: Double,
): Pair<Double, Double> = Pair(
    first = Math.toRadians(longitude - referenceLongitude) * EARTH_RADIUS_METERS * cos(referenceLatitudeRadians),
    second = Math.toRadians(latitude - referenceLatitude) * EARTH_RADIUS_METERS,
)

private fun GpxTrackPoint.distanceMetersTo(other: GpxTrackPoint): Double {
    val lat1 = Math.toRadians(latitude)
    val lat2 = Math.toRadians(other.latitude)
    val dLat = Math.toRadians(other.latitude - latitude)
    val dLon = Math.toRadians(other.longitude - longitude)

    val a = sin(dLat / 2).pow(2) +
        cos(lat1) * cos(lat2) * sin(dLon / 2).pow(2)
    // Haversine central angle; the term is clamped to 0..1 so rounding cannot make either square
    // root invalid.
    val c = 2 * atan2(sqrt(a.coerceIn(0.0, 1.0)), sqrt(1 - a.coerceIn(0.0, 1.0)))

    return EARTH_RADIUS_METERS * c
}

private fun GpxTrackPoint.bearingDegreesTo(other: GpxTrackPoint): Double {
    val lat1 = Math.toRadians(latitude)
    val lat2 = Math.toRadians(other.latitude)
    val dLon = Math.toRadians(other.longitude - longitude)
    val y = sin(dLon) * cos(lat2)
    val x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLon)
    // Initial great-circle bearing, clockwise from north, shifted into 0 up to 360.
    return (Math.toDegrees(atan2(y, x)) + FULL_CIRCLE_DEGREES) % FULL_CIRCLE_DEGREES
}
