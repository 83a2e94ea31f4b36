/*
 * Checks what a first launch leaves behind: the bundled resources unpacked under the app's files
 * directory, a certificate bundle of full size, and the start page with one tab. It also checks
 * that a URL given at launch opens in the first tab in place of the start page.
 */
package tech.belrelix.ladybird

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest : BrowserTestSupport() {
    @Test
    fun freshLaunchUnpacksTheArchiveAndShowsTheStartPage() {
        launch()
        val resources = File(activity.filesDir, "ladybird")
        assertTrue(File(resources, "res/icons/48x48/app-browser.png").exists())
        val cacert = File(resources, "cacert.pem")
        // The size floor and a named root certificate separate a complete bundle from an empty or
        // cut-short file.
        assertTrue(cacert.length() > 100_000 && cacert.readText().contains("GlobalSign Root R46"))
        assertTrue(startPageShown)
        assertEquals("1", view<android.widget.TextView>(R.id.tab_count).text.toString())
    }

    @Test
    fun aUrlInTheLaunchIntentLoadsInTheFirstTab() {
        val page = File(createTempDir(), "hello.html").apply { writeText("<p>hello</p>") }
        // A file: URL is read straight from disk by the shadow engine, so this test needs no
        // server.
        launch(page.toURI().toString())
        assertEquals(page.toURI().toString(), urlField.text.toString())
        assertEquals(false, startPageShown)
    }
}
