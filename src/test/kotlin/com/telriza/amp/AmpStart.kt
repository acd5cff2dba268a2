/*
 * Runs the app rather than checking it. The field initializer starts AmpServer with one account
 * and sets amp.base_url before the compose rule launches MainActivity. The test then prints every
 * text in the semantics tree and saves the window as a PNG.
 */
package com.telriza.amp

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import com.telriza.amp.stubs.AmpServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): runs MainActivity under Robolectric against the AMP server stand-in, prints
 * the texts on the screen and writes it to target/amp-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AmpStart {
    private val server = AmpServer().start().apply {
        addAccount(AmpServer.Account("you@amp.example", 1, 7, "Lisbon puka", "192.0.2.10", "Lisbon, PT", true))
        System.setProperty("amp.base_url", url)
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        compose.waitForIdle()
        println("AMP screen (server stand-in at ${server.url}, account you@amp.example):")
        // The unmerged tree keeps each text on its own node, so none is lost inside a merged
        // parent.
        printTexts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        val file = File("target/amp-screen.png")
        // Views must be drawn on the UI thread; the NATIVE graphics mode produces real pixels.
        compose.runOnUiThread {
            val view = compose.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Screen written to ${file.absolutePath}")
        server.stop()
    }

    private fun printTexts(node: SemanticsNode) {
        // Each Text entry prints on its own line, and editable text prints in brackets; children
        // are walked depth first.
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  $it") }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("  [$it]") }
        node.children.forEach(::printTexts)
    }
}
