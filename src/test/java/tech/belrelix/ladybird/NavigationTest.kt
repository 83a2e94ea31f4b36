/*
 * Drives the browser activity through the shadow page engine to check navigation. It covers typed
 * input sorted into URLs and searches, a submission queued behind a running load, back, forward
 * and the history sheet, find in page, the long-press menu, downloads, other schemes, favicons,
 * and callbacks the engine makes into the activity. Pages come from a local server or from files
 * that page() writes to the cache directory. The shadow posts each load's start on the main looper
 * and its end 300 ms later, so tests idle past that before reading state.
 */
package tech.belrelix.ladybird

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import org.robolectric.RuntimeEnvironment
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NavigationTest : BrowserTestSupport() {
    /**
     * The security state is read from the icon's content description, which holds the visible
     * wording.
     */
    private val securityText get() = view<ImageView>(R.id.security_icon).contentDescription

    @Test
    fun typedUrlsLoadAndTypedWordsSearch() {
        val origin = serve("/a" to html("a"))
        launch()
        type("$origin/a")
        assertEquals("$origin/a", urlField.text.toString())
        // A plain HTTP origin reads as unprotected; the search below goes to an HTTPS address and
        // reads as protected.
        assertEquals("Соединение не защищено", securityText)
        assertFalse(startPageShown)
        type("hello world")
        // Two words with a space are no URL, so they become a query for the default engine, with
        // the space encoded as +.
        assertEquals("https://html.duckduckgo.com/html/?q=hello+world", urlField.text.toString())
        assertEquals("Соединение защищено", securityText)
    }

    @Test
    fun aSubmissionWhileLoadingRunsWhenTheLoadEnds() {
        val origin = serve("/a" to html("a"), "/b" to html("b"))
        launch()
        // wait = 100 is below the shadow's 300 ms load, so /a is still loading when /b is
        // submitted.
        type("$origin/a", wait = 100)
        type("$origin/b", wait = 100)
        // /b has not started yet: the shadow's history holds only /a at index 0, and canGoBack
        // needs an index above 0.
        assertFalse(view<WebView>(R.id.web_view).canGoBack())
        // Once /a ends, the queued /b loads, giving a two-entry history.
        idle(1000)
        assertEquals("$origin/b", urlField.text.toString())
        assertTrue(view<WebView>(R.id.web_view).canGoBack())
    }

    @Test
    fun backForwardAndTheHistorySheet() {
        val origin = serve("/a" to html("a"), "/b" to html("b"))
        launch()
        type("$origin/a")
        type("$origin/b")
        activity.onBackPressed()
        idle()
        assertEquals("$origin/a", urlField.text.toString())
        // From /a, forward returns to /b.
        menu("Вперёд")
        assertEquals("$origin/b", urlField.text.toString())
        menu("История")
        // historyJson skips the current entry, so with /b current the sheet lists only /a, at step
        // -1, beside its direction label.
        assertEquals(listOf("История", "$origin/a", "назад"), texts())
        tap("$origin/a")
        assertEquals("$origin/a", urlField.text.toString())
        // On the start page that the menu opened, back leaves the hidden page's history alone.
        menu("Вперёд")
        // The forward step above leaves the hidden page on /b, which has a back step that a back
        // press on the start page must not use.
        menu("На главную")
        activity.onBackPressed()
        idle()
        assertTrue(view<WebView>(R.id.web_view).canGoBack())
        // That back press asks for a second press to exit and leaves the page's history as it was.
        assertEquals("Нажмите ещё раз, чтобы выйти", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun findInPageCountsAndSteps() {
        launch()
        // Matching ignores case and runs over the page text with tags replaced by spaces, so Cat,
        // cat and CAT give three matches.
        type(page("find.html", "<p>Cat, cat and CAT.</p><b>dog</b>"))
        menu("Найти на странице")
        val field = find(dialog.window!!.decorView) { it is EditText } as EditText
        // Setting the text searches at once, and the shadow puts the first of any matches current.
        field.setText("cat")
        assertTrue(texts().contains("1 из 3"))
        tap("Дальше")
        assertTrue(texts().contains("2 из 3"))
        // From 2, previous goes to 1; the next previous wraps from 1 to the last match, 3.
        tap("Назад")
        tap("Назад")
        assertTrue(texts().contains("3 из 3"))
        field.setText("zebra")
        assertTrue(texts().contains("нет совпадений"))
    }

    @Test
    fun aLongPressOpensTheContextMenuThatCopiesThePageUrl() {
        launch()
        val url = page("long.html", "<p>text</p>")
        type(url)
        val webView = view<WebView>(R.id.web_view)
        val down = SystemClock.uptimeMillis()
        webView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        // A finger held still trembles a little.
        webView.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, 12f, 11f, 0))
        // 600 ms held with a move of two pixels or less is long enough, and still enough, to count
        // as a long press.
        idle(600)
        webView.dispatchTouchEvent(MotionEvent.obtain(down, down + 600, MotionEvent.ACTION_UP, 10f, 10f, 0))
        idle()
        // The shadow's context menu reports its current history entry as the page URL, which the
        // copy item puts on the clipboard.
        tap("Копировать адрес страницы")
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(url, clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun aFileThatIsNoPageIsDownloadedAndOpened() {
        launch()
        // A .pdf file is no page for the shadow, so it writes the bytes to the activity's download
        // path and then reports the finished download.
        type(page("report.pdf", "%PDF-1.4"))
        assertEquals("Скачано", texts().first())
        tap("Открыть файл")
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // The file is handed over through a content URI, with its MIME type worked out from the
        // .pdf name.
        assertEquals("content", opened.data!!.scheme)
        assertEquals("application/pdf", opened.type)
        val saved = File(activity.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "report.pdf")
        assertEquals("%PDF-1.4", saved.readText())
    }

    @Test
    fun otherSchemesGoToOtherAppsAndIntentUrlsFallBack() {
        val origin = serve("/fallback" to html("fallback"))
        launch()
        // mailto is not among the shadow's page schemes, so it goes to the activity's
        // openExternalUrl, which starts another app.
        view<WebView>(R.id.web_view).loadURL("mailto:someone@example.org")
        val mail = shadowOf(activity).nextStartedActivity
        assertEquals("mailto:someone@example.org", mail.dataString)
        // From here Robolectric starts only activities that resolve, so nothing handles the zxing
        // scheme and the fallback has to be used.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        // The fallback URL is encoded because it sits inside the intent URL's extras.
        val fallback = java.net.URLEncoder.encode("$origin/fallback", "UTF-8")
        view<WebView>(R.id.web_view).loadURL("intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=$fallback;end")
        idle(1000)
        assertEquals("$origin/fallback", urlField.text.toString())
    }

    @Test
    fun aVisitIsRecordedWithItsFaviconOnTheStartPage() {
        val icon = javaClass.getResourceAsStream("/favicon.png")!!.readBytes()
        // After a load ends, the shadow fetches /favicon.ico from the page's origin and reports
        // non-empty bytes to the activity.
        val origin = serve("/a" to html("a"), "/favicon.ico" to ("image/png" to icon))
        launch()
        type("$origin/a")
        // The icon is stored under favicons by host name, byte for byte.
        assertTrue(File(activity.filesDir, "favicons/127.0.0.1.png").readBytes().contentEquals(icon))
        menu("На главную")
        val tiles = view<LinearLayout>(R.id.start_tiles)
        assertEquals(View.VISIBLE, tiles.visibility)
        // The visit shows as a tile carrying the saved icon.
        assertNotNull(find(tiles) { it is ImageView })
        assertEquals(View.VISIBLE, view<View>(R.id.start_recent).visibility)
    }

    @Test
    fun pageScriptOpensAndClosesTabsGoesFullscreenDiesAndAsksForTheKeyboard() {
        launch()
        type(page("script.html", "<p>script</p>"))
        // These calls play callbacks a page would cause; a request for a new view answers with the
        // new tab's name and adds a tab.
        assertEquals("android-tab-2", engine().onNewWebViewRequested(true, 7L))
        assertEquals("2", view<android.widget.TextView>(R.id.tab_count).text.toString())
        val container = view<android.view.ViewGroup>(R.id.web_view_container)
        // The new tab's view is the container's last child; its close callback removes that tab.
        engine(container.getChildAt(container.childCount - 1) as WebView).onClosed()
        idle()
        assertEquals("1", view<android.widget.TextView>(R.id.tab_count).text.toString())

        engine().onFullscreenChanged(true)
        idle()
        // Fullscreen hides the bottom bar.
        assertEquals(View.GONE, view<View>(R.id.bottom_bar).visibility)
        activity.onBackPressed()
        // Back leaves fullscreen and brings the bar back without navigating, so the page stays the
        // same.
        assertEquals(View.VISIBLE, view<View>(R.id.bottom_bar).visibility)
        assertEquals(urlField.text.toString(), activity.cacheDir.resolve("script.html").toURI().toString())

        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        assertFalse(shadowOf(imm).isSoftInputVisible)
        // An engine report that an editable field gained focus brings up the soft keyboard.
        engine().onImeStateChanged(true, 0, 0, "", "")
        idle()
        assertTrue(shadowOf(imm).isSoftInputVisible)

        engine().onProcessDied()
        idle()
        // A dead page process shows a sheet and no toast.
        assertEquals("Страница упала", texts().first())
        assertEquals(null, ShadowToast.getLatestToast())
    }
}
