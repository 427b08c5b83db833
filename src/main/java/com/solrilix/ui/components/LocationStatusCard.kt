/*
 * Maps each location status to a small card with a message and at most one button, wiring the
 * button to whichever callback suits that status. LocationStatusCard picks the strings and the
 * callback. The private StatusCard draws them and drops the button when no action label is given.
 */
package com.solrilix.ui.components

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.solrilix.R
import com.solrilix.location.LocationStatus

/**
 * Explains why there is no location yet and offers the one action that can change it. An
 * available location needs no card, so nothing is drawn then.
 */
@Composable
fun LocationStatusCard(
    status: LocationStatus,
    onRequestPermission: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenLocationSettings: () -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    when (status) {
        // Before any permission answer, the button goes to onRequestPermission.
        LocationStatus.PermissionRequired -> StatusCard(
            message = R.string.location_permission_explanation,
            action = R.string.allow_location,
            onAction = onRequestPermission,
            modifier = modifier,
        )

        // After a denial, the button goes to onOpenSettings instead of asking for the permission
        // again.
        LocationStatus.PermissionDenied -> StatusCard(
            message = R.string.location_permission_denied,
            action = R.string.open_settings,
            onAction = onOpenSettings,
            modifier = modifier,
        )

        LocationStatus.ServicesDisabled -> StatusCard(
            message = R.string.location_services_disabled,
            action = R.string.turn_on,
            onAction = onOpenLocationSettings,
            modifier = modifier,
        )

        // Locating has nothing to act on; the card only says that a fix is on its way.
        LocationStatus.Locating -> StatusCard(
            message = R.string.finding_location,
            action = null,
            onAction = {},
            modifier = modifier,
        )

        // Unavailable is the one status routed to onRetry.
        LocationStatus.Unavailable -> StatusCard(
            message = R.string.location_unavailable,
            action = R.string.retry,
            onAction = onRetry,
            modifier = modifier,
        )

        is LocationStatus.Available -> Unit
    }
}

/**
 * Always draws the message, and adds a text button only when action is non-null, so onAction can
 * never be reached without a label.
 */
@Composable
private fun StatusCard(
    @StringRes message: Int,
    @StringRes action: Int?,
    onAction: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Width is capped at 320dp, and the surface is slightly translucent so what lies beneath stays
    // faintly visible.
    Surface(
        modifier = modifier.widthIn(max = 320.dp),
        shape = RoundedCornerShape(8.dp),
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.94f),
        shadowElevation = 4.dp,
    ) {
        Column(
            modifier = Modifier.padding(start = 12.dp, top = 10.dp, end = 12.dp, bottom = 4.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(message),
                style = MaterialTheme.typography.bodyMedium,
            )
            // Locating passes a null action, so its card shows only the message and its empty
            // onAction is never used.
            if (action != null) {
                TextButton(onClick = onAction) {
                    Text(stringResource(action))
                }
            }
        }
    }
}
