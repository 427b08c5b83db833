@file:Suppress("DEPRECATION") // android.hardware.Camera: its preview callback is the plain way to get frames

package com.solrilix.ui.components

import android.hardware.Camera
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.solrilix.R

/**
 * Full-screen QR scanner over the map. The back camera's preview frames are decoded as QR codes and
 * the first text read goes to onResult; what to do with it is the caller's business. The camera is
 * held only while the overlay is shown.
 */
@Composable
fun QrScannerOverlay(
    onResult: (String) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The scanner outlives recompositions, so it always calls the newest onResult.
    val currentOnResult by rememberUpdatedState(onResult)
    val scanner = remember { QrCameraScanner { text -> currentOnResult(text) } }
    DisposableEffect(scanner) {
        scanner.open()
        onDispose { scanner.release() }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black),
    ) {
        AndroidView(
            factory = { context -> SurfaceView(context).apply { holder.addCallback(scanner) } },
            modifier = Modifier.fillMaxSize(),
        )
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 24.dp, top = 56.dp, end = 24.dp, bottom = 48.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = stringResource(R.string.qr_scan_title),
                    style = MaterialTheme.typography.titleLarge,
                    color = Color.White,
                )
                Text(
                    text = stringResource(R.string.qr_scan_hint),
                    style = MaterialTheme.typography.bodyMedium,
                    color = Color.White.copy(alpha = 0.84f),
                    textAlign = TextAlign.Center,
                )
            }
            Button(onClick = onClose, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.qr_scan_close))
            }
        }
    }
}

/**
 * Runs the back camera for QrScannerOverlay: the preview goes to the overlay's surface once it
 * exists, and each NV21 preview frame is decoded until one holds a QR code.
 */
internal class QrCameraScanner(
    private val onResult: (String) -> Unit,
) : Camera.PreviewCallback, SurfaceHolder.Callback {
    private val reader = QRCodeReader()
    private var found = false

    /** The open camera; null before open, after release, or on a device without a back camera. */
    var camera: Camera? = null
        private set

    fun open() {
        camera = Camera.open()?.also { it.setPreviewCallback(this) }
    }

    fun release() {
        camera?.apply {
            setPreviewCallback(null)
            stopPreview()
            release()
        }
        camera = null
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        camera?.apply {
            setPreviewDisplay(holder)
            startPreview()
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        camera?.stopPreview()
    }

    override fun onPreviewFrame(data: ByteArray, camera: Camera) {
        // Frames keep coming after a hit; only the first code is reported.
        if (found) return
        val size = camera.parameters.previewSize
        // The NV21 frame starts with its luminance plane, which is all the reader needs.
        val source = PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false)
        val text = try {
            reader.decode(BinaryBitmap(HybridBinarizer(source))).text
        } catch (noCode: ReaderException) {
            // Most frames hold no readable code; the next frame is tried.
            return
        }
        found = true
        onResult(text)
    }
}
