/*
 * Starts the app, then draws its content into a 1080×2340 scene at density 2.75. It steps 30
 * frames spaced 0.1 s apart (render takes nanoseconds, so the frames fall at 0 to 2.9 s) and
 * renders a last frame at 3 s. That frame is encoded as target/start.png.
 */
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density
import java.io.File
import org.jetbrains.skia.EncodedImageFormat
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import yl.zjw6.myapplication.idleMain
import yl.zjw6.myapplication.startApp

/** The start: MainActivity on the device stand-in, its screen rendered headlessly into a PNG. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val activity = startApp()
        val scene = ImageComposeScene(1080, 2340, Density(2.75f)) { activity.content!!() }
        // Each step advances Compose time, drains the main looper and then sleeps for real, so
        // background replies can land before the final frame.
        repeat(30) { frame ->
            scene.render(frame * 100_000_000L)
            idleMain()
            Thread.sleep(50)
        }
        val png = File("target/start.png").absoluteFile
        png.writeBytes(scene.render(3_000_000_000L).encodeToData(EncodedImageFormat.PNG)!!.bytes)
        scene.close()
        println("The screen: $png")
    }
}
