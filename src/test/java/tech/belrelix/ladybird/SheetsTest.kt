/*
 * Checks the bottom sheets the activity opens: the menu with items enabled by state, the tab list
 * with switching and closing, settings for the search engine, the start page and the visit
 * journal, and the connection sheet. It also checks that the progress line shows only while a page
 * loads, using the shadow engine's 300 ms load time.
 */
package tech.belrelix.ladybird

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SheetsTest : BrowserTestSupport() {
    /**
     * The enabled flag sits on the row that holds the label, two parents above the matched text
     * view.
     */
    private fun rowEnabled(text: String): Boolean =
        (find(dialog.window!!.decorView) { it is TextView && it.text == text }!!.parent.parent as View).isEnabled

    private val tabCount get() = view<TextView>(R.id.tab_count).text.toString()
    private val securityText get() = view<ImageView>(R.id.security_icon).contentDescription

    @Test
    fun theMenuSheetDisablesWhatCannotRunAndOpensTabs() {
        launch()
        view<View>(R.id.button_menu).performClick()
        // After launch there is no forward history and only one tab, so these rows are disabled
        // while reload is not.
        assertFalse(rowEnabled("Вперёд"))
        assertFalse(rowEnabled("Закрыть вкладку"))
        assertTrue(rowEnabled("Обновить"))
        // A second tab makes closing a tab possible.
        tap("Новая вкладка")
        assertEquals("2", tabCount)
        view<View>(R.id.button_menu).performClick()
        assertTrue(rowEnabled("Закрыть вкладку"))
    }

    @Test
    fun theTabsSheetSwitchesAndClosesTabs() {
        val origin = serve("/a" to html("a"))
        launch()
        type("$origin/a")
        menu("Новая вкладка")
        assertTrue(startPageShown)
        view<View>(R.id.button_tabs).performClick()
        // The first tab lists its host and URL; the new tab shows its title twice, with a check
        // mark on the active tab.
        assertEquals(listOf("Вкладки", "127.0.0.1", "$origin/a", "Новая вкладка", "✓", "Новая вкладка"), texts())
        tap("127.0.0.1")
        assertFalse(startPageShown)
        assertEquals("$origin/a", urlField.text.toString())
        view<View>(R.id.button_tabs).performClick()
        // The first close button belongs to the /a tab, now active, so closing it leaves the
        // start-page tab.
        find(dialog.window!!.decorView) { it is ImageView && it.contentDescription == "Закрыть" }!!.performClick()
        idle()
        assertEquals("1", tabCount)
        assertTrue(startPageShown)
        view<View>(R.id.button_tabs).performClick()
        find(dialog.window!!.decorView) { it is ImageView && it.contentDescription == "Закрыть" }!!.performClick()
        // The only remaining tab cannot be closed; a toast says so and the count stays 1.
        assertEquals("Последнюю вкладку закрыть нельзя", ShadowToast.getTextOfLatestToast())
        assertEquals("1", tabCount)
    }

    @Test
    fun aSwitchOrACloseShowsTheNewActiveTabsPageAndConnection() {
        val origin = serve("/a" to html("a"))
        launch()
        type("$origin/a")
        menu("Новая вкладка")
        type("x y")
        view<View>(R.id.button_tabs).performClick()
        tap("127.0.0.1")
        // The icon follows the tab switched to, here the HTTP page.
        assertEquals("Соединение не защищено", securityText)
        menu("Новая вкладка")
        // Back from the fresh tab's start page lands on a tab showing the HTTPS search, and the
        // icon follows it.
        activity.onBackPressed()
        assertFalse(startPageShown)
        assertEquals("Соединение защищено", securityText)
    }

    @Test
    fun settingsChooseTheSearchEngineTheStartPageAndClearTheJournal() {
        val origin = serve("/a" to html("a"))
        launch()
        menu("Настройки")
        tap("Поисковик")
        tap("Google")
        type("a b")
        // The chosen engine takes effect for the next search at once.
        assertEquals("https://www.google.com/search?q=a+b", urlField.text.toString())

        type("$origin/a")
        menu("На главную")
        assertEquals(View.VISIBLE, view<View>(R.id.start_recent).visibility)
        menu("Настройки")
        tap("Стартовая страница")
        tap("Минимальная")
        // The minimal start page hides the recent visits but keeps the tiles.
        assertEquals(View.GONE, view<View>(R.id.start_recent).visibility)
        assertEquals(View.VISIBLE, view<View>(R.id.start_tiles).visibility)

        menu("Настройки")
        tap("Очистить журнал посещений")
        tap("Очистить")
        // Clearing the journal leaves nothing for the tiles to show, so they hide.
        assertEquals(View.GONE, view<View>(R.id.start_tiles).visibility)
    }

    @Test
    fun theSecurityIconOpensTheConnectionSheet() {
        val origin = serve("/a" to html("a"))
        launch()
        type("$origin/a")
        view<View>(R.id.security_icon).performClick()
        // For an HTTP page the sheet gives the host and says the traffic is not encrypted.
        assertEquals(listOf("Соединение", "Соединение не защищено", "127.0.0.1",
            "Сайт открыт по HTTP: трафик не шифруется", "Закрыть"), texts())
    }

    @Test
    fun theProgressLineShowsWhileAPageLoads() {
        launch()
        val line = view<ProgressLine>(R.id.progress_bar)
        // 100 ms is inside the 300 ms load, and 1000 ms is well past it.
        type(page("p.html", "<p>p</p>"), wait = 100)
        assertEquals(View.VISIBLE, line.visibility)
        idle(1000)
        assertEquals(View.GONE, line.visibility)
    }
}
