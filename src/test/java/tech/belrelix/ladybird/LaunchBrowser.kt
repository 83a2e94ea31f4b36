package tech.belrelix.ladybird

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import java.io.File
import java.time.Instant
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The start: `mvn -q test -Dtest=LaunchBrowser [-Durl=...]` launches the browser as the system
 * would, prints what it shows and writes the window to target/ladybird.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchBrowser : BrowserTestSupport() {
    @Test
    fun start() {
        // Robolectric's wall clock starts near 1970; a device's shows today.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli())
        launch(System.getProperty("url")?.takeIf { it.isNotEmpty() })
        println("URL field: ${urlField.text}")
        println("tabs: ${view<android.widget.TextView>(R.id.tab_count).text}")
        println("start page shown: $startPageShown")
        // Background work, such as the update check, gets a moment to report.
        Thread.sleep(1000)
        idle()
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { println("sheet: ${texts().first()}") }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/ladybird.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("window: ${png.absolutePath}")
    }
}
