/*
 * Stand-in for the native page engine, which is a renderer and is not rebuilt here: a Robolectric
 * shadow of WebViewImplementation (registered in src/test/resources/robolectric.properties). Per
 * view it keeps a session history and the current page's text. It reads documents (file: from
 * disk, http and https through java.net; only this machine answers here), hands other schemes to
 * the activity, saves what is not a page as a download, and reports a load's events on the main
 * looper as the engine would. It runs no page script and draws a white page.
 */
package tech.belrelix.stubs

import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import tech.belrelix.ladybird.LadybirdActivity
import tech.belrelix.ladybird.WebViewImplementation

@Implements(value = WebViewImplementation::class, isInAndroidSdk = false)
class ShadowWebViewImplementation {
    @RealObject
    private lateinit var real: WebViewImplementation

    private class Document(val type: String, val bytes: ByteArray, val name: String)

    private val main = Handler(Looper.getMainLooper())
    private val history = ArrayList<String>()
    private var index = -1
    private var text = ""
    private var selection = ""
    private var matchCount = 0
    private var match = 0

    private val activity: LadybirdActivity
        get() {
            var context = real.view.context
            while (context !is LadybirdActivity) context = (context as ContextWrapper).baseContext
            return context
        }

    @Implementation
    fun loadURL(url: String) {
        val scheme = url.substringBefore(':', "").lowercase()
        if (scheme !in PAGE_SCHEMES) {
            activity.openExternalUrl(url)
            return
        }
        val document = read(url)
        if (document.type != "text/html" && document.type != "text/plain") {
            val path = activity.downloadPathFor(document.name)
            File(path).writeBytes(document.bytes)
            main.post { activity.onDownloadFinished(document.name, path) }
            return
        }
        while (history.size > index + 1) history.removeAt(history.size - 1)
        history.add(url)
        index = history.lastIndex
        show(url, document)
    }

    @Implementation
    fun traverseToStep(step: Int) {
        val target = index + step
        if (target < 0 || target > history.lastIndex) return
        index = target
        show(history[index], read(history[index]))
    }

    @Implementation
    fun reload() = traverseToStep(0)

    @Implementation
    fun goBack() = traverseToStep(-1)

    @Implementation
    fun goForward() = traverseToStep(1)

    @Implementation
    fun canGoBack(): Boolean = index > 0

    @Implementation
    fun canGoForward(): Boolean = index < history.lastIndex

    @Implementation
    fun historyJson(): String {
        val entries = JSONArray()
        history.forEachIndexed { i, url ->
            if (i != index) entries.put(JSONObject().put("step", i - index).put("url", url))
        }
        return entries.toString()
    }

    @Implementation
    fun findInPage(query: String) {
        matchCount = Regex(Regex.escape(query), RegexOption.IGNORE_CASE).findAll(text).count()
        match = if (matchCount > 0) 1 else 0
        real.onFindInPage(match, matchCount)
    }

    @Implementation
    fun findNext() {
        if (matchCount == 0) return
        match = match % matchCount + 1
        real.onFindInPage(match, matchCount)
    }

    @Implementation
    fun findPrevious() {
        if (matchCount == 0) return
        match = if (match <= 1) matchCount else match - 1
        real.onFindInPage(match, matchCount)
    }

    @Implementation
    fun endFindInPage() {
        matchCount = 0
        real.onFindInPage(0, -1)
    }

    @Implementation
    fun selectAll() {
        selection = text.trim()
    }

    @Implementation
    fun copySelectedText() = real.onSelectedText(selection)

    @Implementation
    fun contextMenuEvent(x: Float, y: Float) =
        real.onContextMenu(0, "", history.getOrElse(index) { "" }, selection)

    @Implementation
    fun drawIntoBitmap(bitmap: Bitmap) = bitmap.eraseColor(Color.WHITE)

    /** The events of a committed page load, in the engine's order. */
    private fun show(url: String, document: Document) {
        text = String(document.bytes).replace(Regex("<[^>]*>"), " ")
        selection = ""
        val favicon = if (url.startsWith("http")) URL(url).let { fetch("${it.protocol}://${it.authority}/favicon.ico") } else null
        main.post {
            real.onLoadingStateChanged(true)
            real.onLoadStart(url, false)
            real.onNavigationStateChanged(canGoBack(), canGoForward())
            real.onNetworkProgress(1, 1)
        }
        // As an engine does, the icon is reported once the document has loaded.
        main.postDelayed({
            real.onNetworkProgress(0, 2)
            real.onLoadingStateChanged(false)
            favicon?.takeIf { it.bytes.isNotEmpty() }?.let { real.onFaviconChanged(it.bytes) }
        }, LOAD_MILLIS)
    }

    /** The document at [url]; about:, data: and any failure read as an empty page. */
    private fun read(url: String): Document {
        val empty = Document("text/html", ByteArray(0), "")
        return try {
            when {
                url.startsWith("file:") -> {
                    val file = File(URI(url))
                    val page = file.name.substringAfterLast('.').lowercase() in listOf("html", "htm", "txt")
                    Document(if (page) "text/html" else "", file.readBytes(), file.name)
                }
                url.startsWith("http") -> fetch(url) ?: empty
                else -> empty
            }
        } catch (e: Exception) {
            empty
        }
    }

    /** A GET with a short timeout; null unless it answers 200. */
    private fun fetch(url: String): Document? = try {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 2000
        connection.readTimeout = 5000
        try {
            if (connection.responseCode != 200) null
            else Document(
                connection.contentType.orEmpty().substringBefore(';').trim().lowercase(),
                connection.inputStream.use { it.readBytes() },
                URL(url).path.substringAfterLast('/').ifEmpty { "download.bin" },
            )
        } finally {
            connection.disconnect()
        }
    } catch (e: Exception) {
        null
    }

    private companion object {
        val PAGE_SCHEMES = setOf("http", "https", "file", "about", "data")
        const val LOAD_MILLIS = 300L
    }
}
