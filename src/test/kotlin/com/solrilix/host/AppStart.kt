// The start launcher (the host's part): runs MainActivity in Robolectric with the route server stand-in on
// loopback, optionally a route link as the launch intent's data (-Dstart.link, SERVER standing for the server's
// address) and a GPX file replayed as GPS fixes (-Dstart.gpx), and prints what the screen shows.
// Run: mvn -B test -Dtest=AppStart [-Dstart.link=...] [-Dstart.gpx=...]
package com.solrilix.host

import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.Looper
import com.solrilix.MainActivity
import com.solrilix.tracks.GpxParser
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val server = Host.startRouteServer()
        try {
            Host.grantLocation()
            val intent = Intent(Host.context, MainActivity::class.java)
            System.getProperty("start.link")?.let { link ->
                intent.setAction(Intent.ACTION_VIEW).data = Uri.parse(link.replace("SERVER", server.baseUrl))
            }
            val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
            settle()
            println("Screen: ${Host.screenTexts(activity)}")
            System.getProperty("start.gpx")?.let { path ->
                val points = File(path).inputStream().use { GpxParser.parse(it, File(path).name) }.points
                var time = System.currentTimeMillis()
                // Ridden at 5 m/s: each fix is stamped with the time the previous leg takes at that speed.
                points.zipWithNext().forEach { (from, to) ->
                    Host.gpsFix(from.latitude, from.longitude, time, RIDE_SPEED_METERS_PER_SECOND)
                    val meters = FloatArray(1).also { Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, it) }
                    time += (meters[0] / RIDE_SPEED_METERS_PER_SECOND * 1000).toLong()
                    settle()
                }
                println("Screen after ${points.size} GPS fixes: ${Host.screenTexts(activity)}")
            }
        } finally {
            server.stop()
        }
    }

    private companion object {
        const val RIDE_SPEED_METERS_PER_SECOND = 5f
    }

    /** Runs the main looper while the app's background work (network, files) completes. */
    private fun settle() = repeat(30) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }
}
