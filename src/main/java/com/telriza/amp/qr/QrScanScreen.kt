/*
 * Opens the back camera once, shows its preview in a TextureView and passes each preview frame's
 * luminance plane to ZXing until one decodes. The DisposableEffect keyed on the camera owns the
 * frame callback and releases the camera. The TextureView listener starts the preview only once
 * its surface exists. The two parts share only the remembered camera.
 */
package com.telriza.amp.qr

import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.view.TextureView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/**
 * Shows the back camera's preview and decodes its frames as QR codes. [onScan] gets the text of
 * the first code found; the camera is released when the screen leaves.
 */
@Suppress("DEPRECATION")
@Composable
fun QrScanScreen(modifier: Modifier = Modifier, onScan: (String) -> Unit) {
    // Lets the long-lived frame callback call the newest onScan without restarting the effect,
    // which would release the camera.
    val currentOnScan by rememberUpdatedState(onScan)
    // Remembered so that recomposition doesn't reopen the camera; it is released only in
    // onDispose.
    val camera = remember { Camera.open() }

    DisposableEffect(camera) {
        val reader = QRCodeReader()
        val size = camera.parameters.previewSize
        var scanned = false
        // Preview frames are NV21: the first width * height bytes are the luminance plane.
        camera.setPreviewCallback { data, _ ->
            if (scanned) return@setPreviewCallback
            val source = PlanarYUVLuminanceSource(
                data, size.width, size.height, 0, 0, size.width, size.height, false
            )
            val text = try {
                reader.decode(BinaryBitmap(HybridBinarizer(source))).text
            } catch (_: ReaderException) {
                null
            } finally {
                // Runs in finally, so the reader's state is cleared after every frame, whether it
                // decoded or not.
                reader.reset()
            }
            if (text != null) {
                scanned = true
                currentOnScan(text)
            }
        }
        onDispose {
            // The callback is removed first, so no frame is decoded while the camera stops and is
            // released.
            camera.setPreviewCallback(null)
            camera.stopPreview()
            camera.release()
        }
    }

    AndroidView(
        modifier = modifier,
        factory = { context ->
            TextureView(context).apply {
                surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                        camera.setPreviewTexture(surface)
                        camera.startPreview()
                    }

                    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}

                    // Returning true lets the TextureView release the surface itself.
                    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture) = true

                    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
                }
            }
        },
    )
}
