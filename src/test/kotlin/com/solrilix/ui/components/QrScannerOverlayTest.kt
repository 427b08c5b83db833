/*
 * Drives QrScannerOverlay through Robolectric's shadow camera. It finds the SurfaceView the
 * overlay adds and takes the QrCameraScanner registered as that surface's holder callback. It then
 * feeds a uniform gray frame and a frame carrying a ZXing-drawn QR code, expecting onResult only
 * for the second, with the link unchanged.
 */
package com.solrilix.ui.components

import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QrScannerOverlayTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Depth-first search of the view tree that returns the first SurfaceView found, or null.
     */
    private fun View.findSurfaceView(): SurfaceView? = this as? SurfaceView
        ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).findSurfaceView() } }

    @Test
    fun frameHoldingQrCodeGivesItsText() {
        val link = "solrilix://route/import?bundle=http%3A%2F%2F127.0.0.1%2Fr%2F1%2Fmobile-bundle%2F"
        var scanned: String? = null
        compose.setContent { QrScannerOverlay(onResult = { scanned = it }, onClose = {}) }
        // Lets composition settle so the overlay's views exist before the tree is searched.
        compose.waitForIdle()

        // The host's camera: the preview callback the overlay set on it, at its 640x480 preview size.
        val surface = compose.activity.window.decorView.findSurfaceView()!!
        val scanner = shadowOf(surface).fakeSurfaceHolder.callbacks.filterIsInstance<QrCameraScanner>().single()
        val camera = shadowOf(scanner.camera)
        camera.invokePreviewCallback(ByteArray(640 * 480 * 3 / 2) { 128.toByte() })
        assertNull(scanned)

        val code = QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, 640, 480)
        val frame = ByteArray(640 * 480 * 3 / 2) { 128.toByte() }
        // Only the luma plane, the first 640 × 480 bytes, carries the code: dark modules are 0 and
        // light ones 255. The chroma half stays at a neutral 128.
        for (y in 0 until 480) for (x in 0 until 640) frame[y * 640 + x] = (if (code[x, y]) 0 else 255).toByte()
        camera.invokePreviewCallback(frame)
        assertEquals(link, scanned)
    }
}
