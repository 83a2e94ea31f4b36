package tech.belrelix.ladybird

import android.content.Context
import java.net.URLEncoder

/**
 * Поисковые системы адресной строки: URL-шаблоны (query вкраплён через %s)
 * и выбор активного провайдера с сохранением.
 */
object SearchEngine {
    /**
     * Preferences file and key shared by activeId and setActiveId, so both touch the same stored
     * choice.
     */
    private const val PREFS = "browser_prefs"
    private const val KEY_ENGINE = "search_engine"

    const val DEFAULT_ID = "duckduckgo"

    /**
     * The template holds one %s that searchUrl replaces with the encoded query.
     */
    data class Engine(val id: String, val title: String, val template: String)

    val engines: List<Engine> = listOf(
        Engine("duckduckgo", "DuckDuckGo", "https://html.duckduckgo.com/html/?q=%s"),
        Engine("google", "Google", "https://www.google.com/search?q=%s"),
        Engine("yandex", "Яндекс", "https://yandex.ru/search/?text=%s"),
        Engine("bing", "Bing", "https://www.bing.com/search?q=%s"),
        Engine("startpage", "Startpage", "https://www.startpage.com/sp/search?query=%s"),
        Engine("mailru", "Mail.ru", "https://go.mail.ru/search?q=%s"),
    )

    /**
     * Returns the stored id without checking it against engines; active handles unknown ids.
     */
    fun activeId(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_ENGINE, DEFAULT_ID) ?: DEFAULT_ID

    fun setActiveId(context: Context, id: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_ENGINE, id).apply()
    }

    /**
     * An id matching no engine falls back to the first entry, DuckDuckGo.
     */
    fun active(context: Context): Engine =
        engines.firstOrNull { it.id == activeId(context) } ?: engines.first()

    /**
     * URLEncoder uses form encoding, so "cats & dogs" becomes "cats+%26+dogs" before filling the
     * template.
     */
    fun searchUrl(context: Context, query: String): String =
        active(context).template.format(URLEncoder.encode(query, "UTF-8"))

    /** URL, если ввод похож на домен, иначе поиск. */
    fun resolve(context: Context, raw: String): String {
        val input = raw.trim()
        // Blank input stays an empty string rather than starting a search.
        if (input.isEmpty()) return input
        if (input.startsWith("http://") || input.startsWith("https://") ||
            input.startsWith("about:") || input.startsWith("file:")
        ) return input
        // A dotted host with optional port and path, e.g. "example.com:8080/a", gets https
        // prepended; "localhost" has no dot and goes to search.
        if (input.contains('.') && !input.contains(' ') &&
            input.matches(Regex("^[A-Za-z0-9.-]+(?::[0-9]+)?(/.*)?$"))
        ) return "https://$input"
        return searchUrl(context, input)
    }
}
