package tech.belrelix.ladybird

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Launches LadybirdActivity as the system would and drives it as a person would. */
abstract class BrowserTestSupport {
    lateinit var controller: ActivityController<LadybirdActivity>
    val activity: LadybirdActivity get() = controller.get()
    private var server: HttpServer? = null

    fun launch(url: String? = null) {
        val intent = Intent(Intent.ACTION_VIEW).apply { if (url != null) data = Uri.parse(url) }
        controller = Robolectric.buildActivity(LadybirdActivity::class.java, intent).setup()
        idle(2000)
    }

    fun idle(millis: Long = 500) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** What the server answers for each path: a content type and a body. */
    val pages = HashMap<String, Pair<String, ByteArray>>()
    val requests = java.util.concurrent.CopyOnWriteArrayList<String>()

    /** A server on this machine, answering [pages]; returns its origin. */
    fun serve(vararg served: Pair<String, Pair<String, ByteArray>>): String {
        pages.putAll(served)
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { exchange ->
            requests.add(exchange.requestURI.path)
            val (type, body) = pages[exchange.requestURI.path] ?: ("text/plain" to ByteArray(0))
            exchange.responseHeaders.add("Content-Type", type)
            exchange.sendResponseHeaders(if (exchange.requestURI.path in pages) 200 else 404, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        http.start()
        server = http
        return "http://127.0.0.1:${http.address.port}"
    }

    /** Lets background threads finish their work and post it to the main looper. */
    fun waitFor(done: () -> Boolean) = repeat(250) {
        if (!done()) { Thread.sleep(20); idle(10) }
    }

    @After
    fun close() {
        server?.stop(0)
        if (::controller.isInitialized && !activity.isDestroyed) controller.pause().stop().destroy()
        // FileProvider keeps each authority's roots, which name this test's folders, for the process.
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache")
            .apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    fun html(body: String) = "text/html" to "<html><body>$body</body></html>".toByteArray()

    val urlField: EditText get() = activity.findViewById(R.id.urlEditText)

    fun <T : View> view(id: Int): T = activity.findViewById(id)

    /** Types [text] into the URL field and presses Go, then lets the load finish. */
    fun type(text: String, wait: Long = 1000) {
        urlField.setText(text)
        urlField.onEditorAction(EditorInfo.IME_ACTION_GO)
        idle(wait)
    }

    val startPageShown: Boolean
        get() = find(view(R.id.web_view_container)) { it is StartPageView }!!.visibility == View.VISIBLE

    val dialog: Dialog get() = ShadowDialog.getLatestDialog()

    fun texts(root: View = dialog.window!!.decorView): List<String> = when (root) {
        is TextView -> listOf(root.text.toString())
        is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
        else -> emptyList()
    }

    fun find(root: View, predicate: (View) -> Boolean): View? {
        if (predicate(root)) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), predicate)?.let { return it }
        return null
    }

    /** Taps the row of the shown dialog (or of [root]) that holds [text]. */
    fun tap(text: String, root: View = dialog.window!!.decorView) {
        var target: View = find(root) { it is TextView && it.text.toString() == text }
            ?: error("no \"$text\" in ${texts(root)}")
        while (!target.isClickable) target = target.parent as View
        target.performClick()
        idle()
    }

    /** The engine bridge of [webView], through which the engine reports what page script does. */
    fun engine(webView: WebView = view(R.id.web_view)): WebViewImplementation =
        WebView::class.java.getDeclaredField("viewImpl").apply { isAccessible = true }.get(webView) as WebViewImplementation

    fun page(name: String, text: String): String =
        File(activity.cacheDir, name).apply { writeText(text) }.toURI().toString()

    /** Opens the menu and taps [row]. */
    fun menu(row: String) {
        view<View>(R.id.button_menu).performClick()
        tap(row)
    }
}
