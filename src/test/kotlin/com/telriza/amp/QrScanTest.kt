/*
 * Tests the QR path from the sign-in screen. The RecordingCamera shadow catches the camera whose
 * preview callback QrScanScreen sets. A test can then feed it a built NV21 frame that shows a
 * config as a QR code. Permission answers go straight to onRequestPermissionsResult, and VPN
 * consent counts as already given.
 */
package com.telriza.amp

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.Camera
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.wireguard.android.backend.Tunnel
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowVpnService

@Config(shadows = [QrScanTest.RecordingCamera::class])
class QrScanTest : AmpTest() {
    /** Robolectric's camera, remembering the one whose preview frames the screen reads. */
    @Implements(Camera::class)
    class RecordingCamera : ShadowCamera() {
        @Implementation
        override fun setPreviewCallback(callback: Camera.PreviewCallback?) {
            super.setPreviewCallback(callback)
            // Only a non-null callback is recorded, so clearing the callback in onDispose leaves
            // previewing on the last scanning camera.
            if (callback != null) previewing = this
        }

        companion object {
            var previewing: RecordingCamera? = null
        }
    }

    @Before
    fun backCamera() {
        // Camera 0 is back-facing, the kind Camera.open() opens when called without an argument.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        ShadowVpnService.setPrepareResult(null)
    }

    @Test
    fun scannedConfigBecomesARelaySessionAndConnects() {
        // A real HOME config from the server; clearing the store makes the app open on the email
        // screen.
        val conf = storeSession(HOME).conf
        store.clear()
        launch().use { scenario ->
            click("Scan QR Code Instead")
            answerCameraRequest(scenario, granted = true)
            RecordingCamera.previewing!!.invokePreviewCallback(frameShowing(conf))
            waitFor("Status: Connected")
            // HOME has no AdGuard, so the config's DNS is 9.9.9.9.
            listOf("Relay", "—", addressIn(conf), "9.9.9.9").forEach { waitFor(it) }
            assertEquals(Tunnel.State.UP, tunnelState)
            click("Connect via QR Code")
            click("Back")
            waitFor("Sign out")
        }
    }

    @Test
    fun deniedCameraOrAFrameWithoutCodeKeepTheScreenAndBackLeavesTheScanner() {
        launch().use { scenario ->
            click("Scan QR Code Instead")
            answerCameraRequest(scenario, granted = false)
            waitFor("Scan QR Code Instead")
            compose.onNodeWithText("Back").assertDoesNotExist()
        }
        launch().use { scenario ->
            click("Scan QR Code Instead")
            answerCameraRequest(scenario, granted = true)
            // Every byte is -1, which is 255 unsigned: an all-white frame with no code in it, so
            // the scanner screen stays.
            RecordingCamera.previewing!!.invokePreviewCallback(ByteArray(640 * 480 * 3 / 2) { -1 })
            compose.onNodeWithText("Back").assertExists()
            click("Back")
            waitFor("Enter your email to get connected.")
        }
    }

    private fun answerCameraRequest(scenario: ActivityScenario<MainActivity>, granted: Boolean) {
        compose.waitForIdle()
        scenario.onActivity {
            val request = shadowOf(it).lastRequestedPermission
            assertEquals(Manifest.permission.CAMERA, request.requestedPermissions.single())
            // Also granted at package level, so later checks of the permission agree with the
            // result passed.
            if (granted) shadowOf(it.application).grantPermissions(Manifest.permission.CAMERA)
            val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
        }
        compose.waitForIdle()
    }

    /** A 640x480 NV21 preview frame with [text] as a QR code on a white background. */
    private fun frameShowing(text: String): ByteArray {
        // Holds 640 * 480 luminance bytes plus half as many again for chroma, all white. The
        // screen reads width and height from the camera's preview size, which this frame must
        // match.
        val frame = ByteArray(640 * 480 * 3 / 2) { -1 }
        val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 440, 440)
        // Dark modules become 0 in the luminance plane. The 100-column and 20-row offsets centre
        // the 440 square: 100 + 440 + 100 = 640 and 20 + 440 + 20 = 480.
        for (y in 0 until 440) for (x in 0 until 440) if (code[x, y]) frame[(y + 20) * 640 + x + 100] = 0
        return frame
    }
}
