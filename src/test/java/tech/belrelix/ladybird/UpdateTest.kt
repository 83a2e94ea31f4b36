/*
 * Checks the update flow against a local server. The activity fetches latest.json from the address
 * in a system property, compares its versionCode, and offers a newer build. That build is
 * downloaded and checked against its SHA-256, then handed to the installer once the app may
 * request installs. A forced check with nothing newer, or with an answer that cannot be parsed,
 * ends in a toast.
 */
package tech.belrelix.ladybird

import android.content.Intent
import android.provider.Settings
import java.io.File
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UpdateTest : BrowserTestSupport() {
    private val apk = "APK bytes".toByteArray()
    /**
     * Lowercase hex of the digest, the form latest.json carries.
     */
    private val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }

    private fun offer(json: String) {
        // Set after the server starts, so a test can change the answer between two checks.
        pages["/latest.json"] = "application/json" to json.toByteArray()
    }

    private fun check() {
        // Clearing old toasts lets the wait below see only this check's outcome.
        ShadowToast.reset()
        activity.checkForUpdates(true)
        // first() throws while no sheet shows text, and runCatching turns that into null.
        waitFor { ShadowToast.getLatestToast() != null || runCatching { texts().first() }.getOrNull() == "Обновление 0.2.0" }
    }

    @After
    fun forgetServer() {
        // Cleared so later tests do not reach this test's server.
        System.clearProperty("ladybird.update.url")
    }

    private fun launchWithServer(): String {
        val origin = serve("/app.apk" to ("application/octet-stream" to apk))
        System.setProperty("ladybird.update.url", "$origin/latest.json")
        // A check ran just now, so the launch's own check waits its 6 hours and only forced ones run.
        RuntimeEnvironment.getApplication().getSharedPreferences("update_checker", 0).edit()
            .putLong("last_check_ms", System.currentTimeMillis()).commit()
        launch()
        return origin
    }

    @Test
    fun aNewerVersionIsDownloadedCheckedAndInstalled() {
        val origin = launchWithServer()
        // versionCode 2 is above the installed build, which reports 0.1.0.
        offer("""{"versionCode": 2, "version": "0.2.0", "url": "$origin/app.apk", "sha256": "$sha"}""")
        check()
        assertEquals(listOf("Обновление 0.2.0", "Скачать и установить", "у вас 0.1.0", "Позже"), texts())
        // Without install permission, the download leads to the system screen for allowing this
        // app's installs.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
        tap("Скачать и установить")
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)

        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // Pausing and resuming acts as a return from that screen; with permission now granted, the
        // installer opens.
        controller.pause().resume()
        idle()
        val installer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("content", installer.data!!.scheme)
        assertEquals("application/vnd.android.package-archive", installer.type)
    }

    @Test
    fun aWrongChecksumDeletesTheDownload() {
        val origin = launchWithServer()
        // The leading 00 makes the expected digest differ from the real one.
        offer("""{"versionCode": 2, "version": "0.2.0", "url": "$origin/app.apk", "sha256": "00$sha"}""")
        check()
        tap("Скачать и установить")
        waitFor { ShadowToast.getLatestToast() != null }
        assertEquals("Обновление повреждено (SHA-256 не совпал)", ShadowToast.getTextOfLatestToast())
        // The rejected file is deleted from the updates directory.
        assertFalse(File(activity.filesDir, "updates/ladybird-0.2.0-arm64.apk").exists())
    }

    @Test
    fun aForcedCheckSaysWhenThereIsNoUpdateOrNoReadableAnswer() {
        val origin = launchWithServer()
        // An equal versionCode is no update.
        offer("""{"versionCode": 1, "version": "0.1.0", "url": "$origin/app.apk"}""")
        check()
        assertEquals("Обновлений нет: версия 0.1.0", ShadowToast.getTextOfLatestToast())
        offer("{ not json")
        check()
        assertEquals("Не удалось разобрать latest.json", ShadowToast.getTextOfLatestToast())
    }
}
