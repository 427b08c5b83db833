/*
 * Renders the body of the GPX tracks sheet as a stateless composable. Every piece of state comes
 * in as a parameter and every action goes out through a callback, so the caller owns navigation,
 * recording, upload and route-building state. The lower part chooses one of three modes in
 * priority order. A loaded track shows navigation, recording, media and sync controls. Without a
 * track, an open route builder shows the address field and build buttons. Otherwise a single
 * button starts the builder. The title, the import and QR row, the optional paste-link button and
 * the subtitle appear in every mode, and track details are added at the bottom only when a track
 * is present.
 */
package com.solrilix.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.solrilix.R
import com.solrilix.tracks.GpxTrack

/**
 * A non-null track overrides showRouteBuilder, so the builder inputs and canBuildRoute have no
 * effect while a track is loaded. isUploading affects both the finish button and the sync button.
 */
@Composable
fun GpxTrackSheetContent(
    track: GpxTrack?,
    subtitle: String?,
    onImportTrack: () -> Unit,
    onScanQr: () -> Unit,
    onPasteLink: () -> Unit,
    showPasteLink: Boolean,
    onStartNavigation: () -> Unit,
    onFinishRoute: () -> Unit,
    pointCount: Int,
    syncCount: Int,
    isUploading: Boolean,
    note: String?,
    onCapturePhoto: () -> Unit,
    onCaptureVideo: () -> Unit,
    onSyncRide: () -> Unit,
    showRouteBuilder: Boolean,
    canBuildRoute: Boolean,
    routeBuildAddress: String,
    onRouteBuildAddressChange: (String) -> Unit,
    onStartRouteBuild: () -> Unit,
    onCancelRouteBuild: () -> Unit,
    onBuildRouteToTarget: () -> Unit,
    onBuildRouteToAddress: () -> Unit
) {
    // Navigation-bar inset padding keeps the bottom buttons above the system navigation bar. The
    // padding below that adds 18dp on top of the inset.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.navigationBars)
            .padding(start = 16.dp, top = 18.dp, end = 16.dp, bottom = 18.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(stringResource(R.string.gpx_tracks_title), style = MaterialTheme.typography.titleLarge)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Each button in this row has weight 1f, so the two buttons split the row width evenly
            // whatever their label lengths.
            Button(onClick = onImportTrack, modifier = Modifier.weight(1f)) {
                Text(stringResource(R.string.gpx_import))
            }
            Button(onClick = onScanQr, modifier = Modifier.weight(1f)) {
                Text(stringResource(R.string.qr_scan))
            }
        }
        if (showPasteLink) {
            Button(onClick = onPasteLink, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.qr_paste_link))
            }
        }
        subtitle?.let {
            Text(
                text = it,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // This check comes first, so track mode wins even if showRouteBuilder is also true.
        if (track != null) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                Button(onClick = onStartNavigation, modifier = Modifier.weight(1f)) {
                    Text(stringResource(R.string.start_navigation))
                }
                // Disabled while uploading so the route cannot be finished again in the middle of
                // an upload. The label also switches to the short uploading text so the disabled
                // state is explained.
                Button(onClick = onFinishRoute, modifier = Modifier.weight(1f), enabled = !isUploading) {
                    Text(
                        stringResource(
                            if (isUploading) {
                                R.string.ride_recording_uploading_short
                            } else {
                                R.string.finish_route
                            }
                        )
                    )
                }
            }
            // The count line is hidden until at least one point exists. For example, pointCount 0
            // shows nothing, while 12 shows the formatted string with 12 filled in.
            if (pointCount > 0) {
                Text(
                    text = stringResource(R.string.ride_recording_points, pointCount),
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                Button(onClick = onCapturePhoto, modifier = Modifier.weight(1f)) {
                    Text(stringResource(R.string.ride_media_photo))
                }
                Button(onClick = onCaptureVideo, modifier = Modifier.weight(1f)) {
                    Text(stringResource(R.string.ride_media_video))
                }
            }
            Button(
                onClick = onSyncRide,
                modifier = Modifier.fillMaxWidth(),
                enabled = !isUploading
            ) {
                // syncCount is passed as the format argument to whichever string is chosen. The
                // syncing and sync-with-site texts therefore both receive the same number.
                Text(
                    stringResource(
                        if (isUploading) R.string.ride_syncing else R.string.ride_sync_with_site,
                        syncCount
                    )
                )
            }
            if (note != null) {
                Text(
                    text = note,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        } else if (showRouteBuilder) {
            // This is a controlled field: typed text only appears if the caller feeds it back
            // through routeBuildAddress from onRouteBuildAddressChange. ImeAction.Done only sets
            // the keyboard key, and no keyboard action is attached, so pressing Done does not
            // start a build.
            TextField(
                value = routeBuildAddress,
                onValueChange = onRouteBuildAddressChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.route_build_address_label)) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done)
            )
            // Enabled only when the address has a non-whitespace character. An empty or all-space
            // entry such as "  " keeps it disabled.
            Button(
                onClick = onBuildRouteToAddress,
                modifier = Modifier.fillMaxWidth(),
                enabled = routeBuildAddress.isNotBlank()
            ) {
                Text(stringResource(R.string.route_build_to_address))
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // canBuildRoute gates only this button. Building to an address depends on the text
                // field alone.
                Button(
                    onClick = onBuildRouteToTarget,
                    modifier = Modifier.weight(1f),
                    enabled = canBuildRoute
                ) {
                    Text(stringResource(R.string.route_build_to_point))
                }
                // Cancel is always enabled, so the user can leave builder mode whatever the build
                // state.
                Button(onClick = onCancelRouteBuild, modifier = Modifier.weight(1f)) {
                    Text(stringResource(R.string.route_build_cancel))
                }
            }
        } else {
            // Fallback mode with no track and no open builder. Tapping it leaves the caller to set
            // showRouteBuilder.
            Button(onClick = onStartRouteBuild, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.route_build_start))
            }
        }
        // Checked again outside the mode branch so the details panel appears after the sync
        // button, the note and all other controls.
        if (track != null) {
            TrackDetailsPanel(track)
        }
    }
}
