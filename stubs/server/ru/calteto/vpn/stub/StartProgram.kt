/*
 * The start here (not a test): starts the API stand-in with stubs/server/accounts.json, points the
 * app at it (indra.api.base.url) and launches MainActivity under Robolectric, the host here; then
 * saves a screenshot of what shows. README names the command.
 */
package ru.calteto.vpn.stub

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import ru.calteto.vpn.MainActivity

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartProgram {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val server = StubApiServer(File("stubs/server/accounts.json"))
        System.setProperty("indra.api.base.url", server.url)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForIdle()
            val png = File("target/screenshots/start.png")
            png.parentFile!!.mkdirs()
            png.outputStream().use { compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("API stand-in: ${server.url}\nScreenshot: ${png.absolutePath}")
        }
        server.stop()
    }
}
