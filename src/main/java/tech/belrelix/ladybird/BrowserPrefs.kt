/*
 * Reads and writes two browser settings, the start page style and desktop mode, in one private
 * preferences file. Each call looks that file up by name, so callers only pass a Context.
 */
package tech.belrelix.ladybird

import android.content.Context

/**
 * Настройки браузера, хранятся в SharedPreferences.
 */
object BrowserPrefs {
    private const val PREFS = "browser_prefs"
    private const val KEY_START_PAGE = "start_page_style"
    private const val KEY_DESKTOP_MODE = "desktop_mode"

    /** Полная стартовая страница. */
    const val START_PAGE_FULL = "full"

    /** Минималистичная стартовая страница. */
    const val START_PAGE_MINIMAL = "minimal"

    /**
     * Falls back to full when the key is unset; the elvis covers the nullable return type of
     * getString.
     */
    fun startPageStyle(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_START_PAGE, START_PAGE_FULL) ?: START_PAGE_FULL

    /**
     * Any string is stored as it is; apply writes in the background, but later reads in this
     * process see the new value at once.
     */
    fun setStartPageStyle(context: Context, style: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_START_PAGE, style).apply()
    }

    /**
     * Any stored value other than minimal, including an unknown one, counts as the full page.
     */
    fun isMinimalStartPage(context: Context): Boolean =
        startPageStyle(context) == START_PAGE_MINIMAL

    /** Включён ли десктопный режим. */
    fun isDesktopMode(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_DESKTOP_MODE, false)

    fun setDesktopMode(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_DESKTOP_MODE, enabled).apply()
    }
}
