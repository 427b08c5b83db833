/*
 * Makes the debug clipboard route import a no-argument callback. It holds the clipboard, context,
 * scope, importer, repository and state holders, and each call passes them to
 * importServerRouteBundleFromClipboard.
 */
package com.solrilix.ui.screen

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager

import com.solrilix.tracks.GpxTrack
import com.solrilix.tracks.GpxTrackRepository
import com.solrilix.tracks.ServerRouteImporter

import kotlinx.coroutines.CoroutineScope

/**
 * isDebugBuild is a plain Boolean copied in at construction. Unlike the MutableState fields, it
 * does not follow later changes.
 */
internal class ImportServerRouteBundleFromClipboardAction(
    private val isDebugBuild: Boolean,
    private val clipboardManager: ClipboardManager,
    private val context: Context,
    private val trackMessage: MutableState<String?>,
    private val scope: CoroutineScope,
    private val serverRouteImporter: ServerRouteImporter,
    private val trackRepository: GpxTrackRepository,
    private val selectedTrack: MutableState<GpxTrack?>
) : () -> Unit {
    override fun invoke() {
        // Clipboard content is not read here. It is read only when this forwarded call runs.
        importServerRouteBundleFromClipboard(
            isDebugBuild,
            clipboardManager,
            context,
            trackMessage,
            scope,
            serverRouteImporter,
            trackRepository,
            selectedTrack
        )
    }
}
