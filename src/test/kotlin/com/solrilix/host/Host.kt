// Stand-in for the host that runs the app under Robolectric: the route server stand-in on loopback with the app
// pointed at it, GPS fixes through the LocationManager shadow, the camera app answering a capture intent, the
// battery broadcast and the clipboard, and a reader of the texts the screen shows.
package com.solrilix.host

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.BatteryManager
import android.provider.MediaStore
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.solrilix.navigation.GraphHopperNavigationConfig
import com.solrilix.server.RouteServer
import java.io.File
import org.robolectric.Shadows.shadowOf

object Host {
    val context: Context get() = ApplicationProvider.getApplicationContext()

    /** Starts the route server stand-in with the shipped data and points the app's routing at it. */
    fun startRouteServer(): RouteServer = RouteServer(File("stubs/server-data")).start().also { server ->
        System.setProperty(GraphHopperNavigationConfig.BASE_URL_PROPERTY, server.baseUrl)
    }

    fun grantLocation() {
        shadowOf(context.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
            .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    /** One GPS fix, as the device's receiver would report it. */
    fun gpsFix(latitude: Double, longitude: Double, timeMillis: Long, speedMetersPerSecond: Float? = null) {
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            accuracy = 5f
            time = timeMillis
            // The LocationManager shadow spaces deliveries by this clock (the request's 2 s interval).
            elapsedRealtimeNanos = timeMillis * 1_000_000
            speedMetersPerSecond?.let { speed = it }
        }
        shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(location)
    }

    /**
     * The camera app: answers the last capture intent that [activity] started, writing a file to its
     * EXTRA_OUTPUT uri when [saved].
     */
    fun answerCamera(activity: Activity, saved: Boolean) {
        val started = checkNotNull(shadowOf(activity).nextStartedActivityForResult) { "No camera intent" }
        if (saved) {
            val output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
            activity.contentResolver.openOutputStream(output)!!.use { it.write(byteArrayOf(1, 2, 3)) }
        }
        shadowOf(activity).receiveResult(started.intent, if (saved) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
    }

    fun battery(levelPercent: Int) {
        context.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, levelPercent)
                .putExtra(BatteryManager.EXTRA_SCALE, 100),
        )
    }

    fun clipboard(text: String) {
        context.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("link", text))
    }

    /** The texts and content descriptions of the activity's Compose content, in tree order. */
    fun screenTexts(activity: Activity): List<String> {
        val composeView = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ComposeView
        val texts = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { texts += it }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += it.text }
            node.children.forEach(::walk)
        }
        walk((composeView.getChildAt(0) as RootForTest).semanticsOwner.unmergedRootSemanticsNode)
        return texts
    }
}
