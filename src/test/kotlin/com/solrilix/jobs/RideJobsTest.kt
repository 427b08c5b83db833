/*
 * End-to-end tests that drive MainActivity under Robolectric and play the camera app, the server,
 * the battery and GPS through Host. Fixes fall on one meridian south of the track's start,
 * converting metres at 111,200 m per degree of latitude and counting time from 1,000,000 ms, so
 * positions and timestamps are predictable. Most tests go through launch, which opens route 1 from
 * its link, then use ride to start navigation with two recorded points. The server's media list
 * records what the app uploaded, and files under ride-media-captures show whether a capture was
 * kept or deleted.
 */
package com.solrilix.jobs

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import com.solrilix.MainActivity
import com.solrilix.host.Host
import com.solrilix.server.RouteServer
import com.solrilix.tracks.GpxTrackRepository
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Ride recording, media capture, sync, finish and the battery level, driven from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class RideJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Each test gets its own server, so its recorded media list starts empty.
     */
    private val server: RouteServer = Host.startRouteServer()
    private lateinit var activity: MainActivity
    private lateinit var scenario: ActivityScenario<MainActivity>

    @After
    fun stop() {
        scenario.close()
        server.stop()
    }

    private fun start(intent: Intent) {
        Host.grantLocation()
        // Attaching the manifest's provider drops FileProvider's static root cache, still holding an earlier test's files dir.
        Robolectric.buildContentProvider(FileProvider::class.java).create()
        // setClass lets callers pass a bare Intent or a VIEW intent carrying a link.
        scenario = ActivityScenario.launch<MainActivity>(intent.setClass(Host.context, MainActivity::class.java)).onActivity { activity = it }
    }

    /** Opens the app on the server's route 1 bundle link. */
    private fun launch() {
        start(Intent(Intent.ACTION_VIEW, Uri.parse("${server.baseUrl}/routes/1/mobile-bundle/")))
        // Route 1 has eight points, so the import message must name that count.
        await("Imported route Canal & Park Loop (8 points)")
    }

    /**
     * Matches the text exactly unless substring is set, and waits up to 10 s.
     */
    private fun await(text: String, substring: Boolean = false) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Checks once without waiting, so it is only reliable right after await or waitForIdle.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * onNodeWithText fails if no node or more than one node matches, and the click does not check
     * whether the node is enabled.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)

    /** A fix [meters] south of the track's start, [seconds] after a fixed start time. */
    private fun fix(meters: Double, seconds: Double, speed: Float? = null) {
        // For example, fix(20.0, 5.0) gives latitude 52.3791 − 20/111,200 ≈ 52.3789201 at time
        // 1,005,000 ms.
        Host.gpsFix(52.3791 - meters / 111_200, 4.9003, 1_000_000L + (seconds * 1000).toLong(), speed)
        compose.waitForIdle()
    }

    /** Starts navigation at the track's start and records one more fix 20 m on. */
    private fun ride() {
        // The first fix comes before navigation starts and is already recorded, so the second fix,
        // 20 m and 5 s later, makes two points.
        fix(0.0, 0.0)
        click("Start navigation")
        await("Navigating Canal & Park Loop")
        fix(20.0, 5.0)
        await("Recorded points: 2")
    }

    private fun grantCamera() = shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)

    /** The capture file behind the camera intent's output uri. */
    private fun cameraIntentFile(action: String): File {
        // Peek leaves the intent queued, so Host.answerCamera can still take it with
        // nextStartedActivityForResult.
        val intent = shadowOf(activity).peekNextStartedActivityForResult().intent
        assertEquals(action, intent.action)
        val output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // The uri must come from the app's FileProvider authority, and its last segment names the
        // file in filesDir/ride-media-captures.
        assertEquals("com.solrilix.fileprovider", output.authority)
        return File(Host.context.filesDir, "ride-media-captures/${output.lastPathSegment}")
    }

    @Test
    fun recordingKeepsFixesOneSecondAndTwoMetresApart() {
        launch()
        ride()
        // Locate-me restarts the updates, so the next fix reaches the screen however near it is.
        val locateMe = compose.onNodeWithContentDescription("Center on my location")
        locateMe.performSemanticsAction(SemanticsActions.OnClick)
        // 0.5 s after the recorded fix at 5.0 s, so it is not recorded even though it is 20 m
        // away.
        fix(40.0, 5.5)
        locateMe.performSemanticsAction(SemanticsActions.OnClick)
        // 3 s after the fix at 20 m but only 1 m from it, so it is not recorded either.
        fix(21.0, 8.0)
        assertTrue(shows("Recorded points: 2"))
        // 10 m and 6 s from the last recorded fix, so it becomes point three.
        fix(30.0, 11.0)
        assertTrue(shows("Recorded points: 3"))
    }

    @Test
    fun photoAsksForTheCameraThenQueuesTheSavedCapture() {
        launch()
        fix(0.0, 0.0)
        click("Photo")
        // The Photo button asks for the camera permission alone.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        grantCamera()
        // The test delivers the permission result itself; the app only starts the capture intent
        // after this call.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        compose.waitForIdle()
        val file = cameraIntentFile(MediaStore.ACTION_IMAGE_CAPTURE)
        Host.answerCamera(activity, saved = true)
        await("Saved; 1 media items wait for sync")
        assertTrue(shows("Sync ride (1 media)"))
        // The file holds the three bytes that answerCamera wrote.
        assertEquals(3L, file.length())
    }

    @Test
    fun captureWithoutAFixSaysSoAndACancelledVideoIsDeleted() {
        launch()
        // With the camera already granted, Video goes straight to the location check.
        grantCamera()
        click("Video")
        // Without a fix, no capture intent is started.
        await("A location fix is needed to capture ride media")
        fix(0.0, 0.0)
        click("Video")
        val file = cameraIntentFile(MediaStore.ACTION_VIDEO_CAPTURE)
        // The video intent carries a 15 s recording limit.
        assertEquals(15, shadowOf(activity).peekNextStartedActivityForResult().intent.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0))
        file.writeBytes(byteArrayOf(1)) // what the camera app wrote before it was cancelled
        Host.answerCamera(activity, saved = false)
        await("Capture cancelled")
        // Cancelling deletes the partial file.
        assertFalse(file.exists())
    }

    @Test
    fun syncUploadsTheRideThenEachQueuedMedia() {
        launch()
        grantCamera()
        // The photo is taken after ride, so its position is the last fix, 20 m south of the start.
        ride()
        click("Photo")
        val file = cameraIntentFile(MediaStore.ACTION_IMAGE_CAPTURE)
        Host.answerCamera(activity, saved = true)
        await("Sync ride (1 media)")
        click("Sync ride (1 media)")
        await("Ride synced with 0 media items")
        val sent = server.media.single()
        val fields = mapOf("media_type" to "photo", "latitude" to "${52.3791 - 20.0 / 111_200}", "longitude" to "4.9003")
        // recorded_at is the last fix's time: 1,005,000 ms is 1,005 s, which is 00:16:45 UTC from
        // the epoch.
        assertEquals(fields + ("recorded_at" to "1970-01-01T00:16:45Z"), sent.fields)
        assertEquals(listOf<Byte>(1, 2, 3), sent.bytes.toList())
        // After upload the capture file is deleted and the media counter drops to zero.
        assertFalse(file.exists())
        assertTrue(shows("Sync ride (0 media)"))
    }

    @Test
    fun syncWithTooFewPointsOrAFailingServerSaysSo() {
        launch()
        click("Sync ride (0 media)")
        // Right after launch no points are recorded, so the upload is refused before any request
        // is made.
        await("Not enough recorded points to upload the ride")
        ride()
        // Stopped after two points are recorded, so the attempt reaches the network and fails
        // there.
        server.stop()
        click("Sync ride (0 media)")
        await("Ride upload failed: ", substring = true)
    }

    @Test
    fun finishUploadsTheRideThenClearsTheRoute() {
        launch()
        ride()
        click("Finish route")
        await("Ride uploaded: ", substring = true)
        assertFalse(shows("Start navigation") || shows("Recorded points: 2"))
        // Finishing removes the active track from storage, not only from the screen.
        assertNull(GpxTrackRepository(Host.context).loadActiveTrack())
    }

    @Test
    fun finishWithoutAServerRouteOffersWaitOrFinishAnyway() {
        // Route 1's GPX is copied to the cache and imported through the file picker, so the track
        // has no server route behind it.
        val gpx = File(Host.context.cacheDir, "loop.gpx").also { File("stubs/server-data/routes/1.gpx").copyTo(it, overwrite = true) }
        start(Intent())
        click("Import GPX")
        val picker = shadowOf(activity).nextStartedActivityForResult
        // The test answers the picker with the file's uri.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(gpx)))
        await("Start navigation")
        ride()
        click("Finish route")
        await("This track has no server route to upload the ride to")
        click("Wait")
        await("Waiting for the ride upload…")
        // Wait keeps the track and navigation and hides the "Finish anyway" choice again.
        assertTrue(shows("Start navigation") && !shows("Finish anyway"))
        click("Finish route")
        await("Finish anyway")
        click("Finish anyway")
        await("Route finished")
        assertFalse(shows("Start navigation"))
    }

    @Test
    fun rideScreenShowsTheBatteryLevel() {
        // The sticky broadcast is sent before launch, so the level is already there when the app
        // starts; the later broadcast must update the shown value.
        Host.battery(64)
        launch()
        fix(0.0, 0.0, speed = 5f)
        fix(20.0, 4.0, speed = 5f)
        await("64%")
        Host.battery(30)
        await("30%")
    }
}
