/*
 * Creates uniquely named capture files in a private folder under the app's files directory and
 * turns them into content URIs through the app's FileProvider, so other apps can be handed access
 * to them.
 */
package com.solrilix.tracks

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.util.UUID

class RideMediaCaptureStore(context: Context) {
    private val appContext = context.applicationContext
    private val capturesDir = File(appContext.filesDir, CAPTURES_DIR_NAME)

    fun createCaptureFile(mediaType: String): File {
        capturesDir.mkdirs()
        // Any media type other than "video" gets a jpg extension.
        val extension = if (mediaType == "video") "mp4" else "jpg"
        return File(capturesDir, "ride-${UUID.randomUUID()}.$extension")
    }

    /**
     * The authority must match a FileProvider declared as the package name plus ".fileprovider";
     * getUriForFile throws if the file lies outside that provider's configured paths.
     */
    fun fileUri(file: File): Uri = FileProvider.getUriForFile(
        appContext,
        "${appContext.packageName}.fileprovider",
        file,
    )

    companion object {
        private const val CAPTURES_DIR_NAME = "ride-media-captures"
    }
}
