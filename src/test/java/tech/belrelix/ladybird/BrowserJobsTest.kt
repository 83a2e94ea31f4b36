/*
 * Robolectric tests that run the real activity through BrowserTestSupport and act as a user would:
 * typing into the URL field, tapping rows by their visible labels, pressing back, sending intents
 * and dispatching touches. Pages are cache files or paths on a local HTTP server. The main looper
 * is idled after each action so that posted work lands before the assertions run.
 */
package tech.belrelix.ladybird

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import java.io.File
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BrowserJobsTest : BrowserTestSupport() {
    private val tabCount get() = view<android.widget.TextView>(R.id.tab_count).text.toString()

    @Test
    fun theSessionComesBackAtTheNextLaunch() {
        launch()
        val first = page("first.html", "1")
        val third = page("third.html", "3")
        type(first)
        menu("Новая вкладка")
        menu("Новая вкладка")
        type(third)
        view<View>(R.id.button_tabs).performClick()
        // Of the rows labelled this way, the blank second tab's row comes first, so this tap
        // selects it and it is the active tab at shutdown.
        tap("Новая вкладка")
        controller.pause().stop().destroy()

        launch()
        assertEquals("3", tabCount)
        assertTrue(startPageShown)
        view<View>(R.id.button_tabs).performClick()
        // Sheet title, then a row per tab with untitled pages shown by URL and the check mark
        // after the active one, then a last row carrying the blank tab's label.
        assertEquals(listOf("Вкладки", first, "Новая вкладка", "✓", third, "Новая вкладка"), texts())
        controller.pause().stop().destroy()

        val urls = JSONArray((1..10).map { page("p$it.html", "$it") })
        RuntimeEnvironment.getApplication().getSharedPreferences("session", Context.MODE_PRIVATE)
            .edit().putString("urls", urls.toString()).putInt("active", 9).commit()
        launch()
        // The launch restores 8 of the 10 saved URLs.
        assertEquals("8", tabCount)
    }

    @Test
    fun backGoesBackThenHomeThenClosesTheTabThenExitsOnASecondPress() {
        launch()
        val a = page("a.html", "a")
        type(a)
        type(page("b.html", "b"))
        activity.onBackPressed()
        idle()
        assertEquals(a, urlField.text.toString())
        activity.onBackPressed()
        assertTrue(startPageShown)
        menu("Новая вкладка")
        // On the start page of the second tab, back closes that tab, leaving 1.
        activity.onBackPressed()
        assertEquals("1", tabCount)
        // With a single tab on its start page, the first back only shows a toast and the second
        // finishes the activity.
        activity.onBackPressed()
        assertEquals("Нажмите ещё раз, чтобы выйти", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aNewIntentLoadsItsUrlInTheActiveTab() {
        launch()
        val url = page("intent.html", "intent")
        // The VIEW intent reaches the running activity, and its URL replaces the start page.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        idle(1000)
        assertEquals(url, urlField.text.toString())
        assertFalse(startPageShown)
    }

    @Test
    fun desktopModeFlipsReloadsAndRenamesItsRow() {
        val origin = serve("/a" to html("a"))
        launch()
        type("$origin/a")
        // requests records each path asked of the local server, so switching modes must fetch /a a
        // second time.
        assertEquals(1, requests.count { it == "/a" })
        menu("Версия для ПК")
        assertTrue(BrowserPrefs.isDesktopMode(activity))
        assertEquals(2, requests.count { it == "/a" })
        // The row is labelled for the mode it switches to, so after the first switch it carries
        // the other label.
        menu("Версия для телефона")
        assertFalse(BrowserPrefs.isDesktopMode(activity))
    }

    @Test
    fun shareSendsThePageUrlAndNothingFromTheStartPage() {
        launch()
        menu("Поделиться")
        assertNull(shadowOf(activity).nextStartedActivity)
        val url = page("share.html", "share")
        type(url)
        menu("Поделиться")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(url, send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun theStartPageShowsFrequentTilesAndRecentRows() {
        val origin = serve("/top" to html("top"))
        val store = VisitStore(RuntimeEnvironment.getApplication())
        for (i in 1..9) store.record("http://site$i.test/")
        // This makes ten distinct sites: nine visited once and the local origin visited three
        // times, so the local origin ranks first.
        repeat(3) { store.record("$origin/top") }
        launch()
        val tiles = view<LinearLayout>(R.id.start_tiles)
        // Each tile contributes two texts with its label second, so the odd indexes are the
        // labels; 8 of the 10 sites get tiles.
        val labels = texts(tiles).filterIndexed { i, _ -> i % 2 == 1 }
        assertEquals(8, labels.size)
        assertEquals("127.0.0.1", labels.first())
        assertEquals(3, view<LinearLayout>(R.id.start_recent).childCount)
        BrowserPrefs.setStartPageStyle(activity, BrowserPrefs.START_PAGE_MINIMAL)
        menu("На главную")
        // In the minimal style the tiles give 8 texts instead of 16, one per tile, and the recent
        // rows are hidden.
        assertEquals(8, texts(tiles).size)
        assertEquals(View.GONE, view<View>(R.id.start_recent).visibility)
        tap("127.0.0.1", tiles)
        idle(1000)
        assertEquals("$origin/top", urlField.text.toString())
    }

    @Test
    fun scrollingUpHidesTheBottomBarAndScrollingDownShowsIt() {
        launch()
        type(page("scroll.html", "scroll"))
        val webView = view<WebView>(R.id.web_view)
        val bar = view<View>(R.id.bottom_bar)
        val t = SystemClock.uptimeMillis()
        // Builds one pointer per y value, all at x 50 with the same timestamps, and dispatches the
        // event to the page view.
        fun touch(action: Int, vararg ys: Float) = webView.dispatchTouchEvent(MotionEvent.obtain(t, t, action, ys.size,
            Array(ys.size) { MotionEvent.PointerProperties().apply { id = it } },
            Array(ys.size) { i -> MotionEvent.PointerCoords().apply { x = 50f; y = ys[i] } }, 0, 0, 1f, 1f, 0, 0, 0, 0))
        touch(MotionEvent.ACTION_DOWN, 300f)
        touch(MotionEvent.ACTION_MOVE, 280f)
        idle()
        // A 20 px move up, from 300 to 280, slides the bar down by its full height.
        assertEquals(bar.height.toFloat(), bar.translationY)
        touch(MotionEvent.ACTION_MOVE, 320f)
        idle()
        assertEquals(0f, bar.translationY)
        touch(MotionEvent.ACTION_UP, 320f)

        // A slow drag, 4 px a move, scrolls once it is 8 px from where it began.
        touch(MotionEvent.ACTION_DOWN, 300f)
        // 296 is 4 px from the start, 292 reaches 8 px and begins the scroll, and 288 continues it
        // upward, so the bar hides.
        for (y in listOf(296f, 292f, 288f)) touch(MotionEvent.ACTION_MOVE, y)
        idle()
        assertEquals(bar.height.toFloat(), bar.translationY)
        touch(MotionEvent.ACTION_UP, 288f)

        // After a pinch the finger left down scrolls from where it is, here 10 px up.
        touch(MotionEvent.ACTION_DOWN, 300f)
        // The second finger goes down at 500, and its pointer index 1 is packed into the action
        // bits.
        touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300f, 500f)
        touch(MotionEvent.ACTION_MOVE, 290f, 520f)
        // With no index bits this lifts pointer 0, the first finger at 290, leaving the second
        // finger at 520. Its move to 510 is the 10 px; measured from 290 instead, the same move
        // would read as 220 px down.
        touch(MotionEvent.ACTION_POINTER_UP, 290f, 520f)
        touch(MotionEvent.ACTION_MOVE, 510f)
        idle()
        assertEquals(bar.height.toFloat(), bar.translationY)
    }

    @Test
    fun aPageViewLaidOutWithNoHeightStillDraws() {
        launch()
        val webView = view<WebView>(R.id.web_view)
        webView.layout(0, 0, 320, 0)
        // createBitmap rejects a zero height, so the canvas is 1 px tall.
        webView.draw(android.graphics.Canvas(android.graphics.Bitmap.createBitmap(320, 1, android.graphics.Bitmap.Config.ARGB_8888)))
    }

    @Test
    fun crashesInTheExitHistoryAreSavedAsText() {
        val app = RuntimeEnvironment.getApplication()
        val exits = shadowOf(app.getSystemService(ActivityManager::class.java))
        exits.addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
            .setReason(ApplicationExitInfo.REASON_CRASH).setTimestamp(111).setProcessName("tech.belrelix.ladybird")
            .setTraceInputStream("short\u0000java.lang.IllegalStateException\u0001at X".byteInputStream()).build())
        exits.addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
            .setReason(ApplicationExitInfo.REASON_LOW_MEMORY).setTimestamp(222).setProcessName("low")
            .setTraceInputStream("java.lang.OutOfMemoryError".byteInputStream()).build())
        launch()
        val dir = File(app.filesDir, "crash-reports")
        waitFor { dir.list().orEmpty().isNotEmpty() }
        assertEquals(listOf("111-tech.belrelix.ladybird.txt"), dir.list()!!.toList())
        assertEquals("java.lang.IllegalStateException\n", File(dir, "111-tech.belrelix.ladybird.txt").readText())
    }

    @Test
    fun downloadNamesAreFreeAndSafe() {
        launch()
        val first = activity.downloadPathFor("report.pdf")
        File(first).writeText("pdf")
        // A name already taken gets -1 before the extension.
        assertEquals(File(File(first).parent, "report-1.pdf").path, activity.downloadPathFor("report.pdf"))
        assertEquals("a_b_c_.txt", File(activity.downloadPathFor("a/b:c?.txt")).name)
    }

    @Test
    fun searchEngineRules() {
        launch()
        SearchEngine.setActiveId(activity, "gone")
        // An unknown engine id still yields a search URL, here this one, with the space encoded as
        // +.
        assertEquals("https://html.duckduckgo.com/html/?q=a+b", SearchEngine.resolve(activity, "a b"))
        assertEquals("https://example.org:8080/x", SearchEngine.resolve(activity, "example.org:8080/x"))
        assertEquals("about:blank", SearchEngine.resolve(activity, "about:blank"))
        type("   ")
        assertTrue(startPageShown)
        assertFalse(view<WebView>(R.id.web_view).canGoBack())
        // Blank input keeps the start page and adds no navigation: historyJson is exactly 2
        // characters long.
        assertEquals(0, view<WebView>(R.id.web_view).historyJson().length - 2)
    }
}
