package com.solrilix.ui.screen

import com.solrilix.tracks.GpxTrack
import com.solrilix.tracks.ServerRouteImporter

/**
 * Imports route bundle track.
 */
internal suspend fun importRouteBundleTrack(
    importer: ServerRouteImporter,
    bundleUrl: String
): GpxTrack = importer.importRouteBundle(bundleUrl)
