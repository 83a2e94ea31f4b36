/*
 * Runs a browser screen around a native engine. On create, it unpacks bundled resources, assembles
 * a CA bundle and starts the native library. After that it manages a list of tabs, each a TabState
 * wrapping a WebView, with one active index that every view operation reads. WebView callbacks hop
 * onto the UI thread and update their own tab's state; only for the active tab do they also update
 * the shared URL field, progress bar and bottom bar. Typed, start-page and intent input all pass
 * through navigateToUserInput into doNavigate, which drops rapid repeats and queues submissions
 * made while a page loads. Open tab URLs are saved to shared preferences on each committed load
 * and on pause, and are restored at launch when the intent carries no URL.
 */
package tech.belrelix.ladybird

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.URI
import java.nio.file.Files
import java.nio.file.Paths
import java.util.zip.ZipFile

import org.json.JSONArray

import tech.belrelix.ladybird.databinding.ActivityMainBinding

class LadybirdActivity : AppCompatActivity() {
    /**
     * Called once from onCreate, after the resources and the CA bundle are in place under
     * resourceDir and before bindTab initializes the first WebView. disposeNativeCode is its
     * counterpart and runs in onDestroy only after every tab's WebView has been disposed.
     */
    private external fun initNativeCode(
        resourceDir: String,
        tag: String,
        timerService: TimerExecutorService,
        userDir: String
    )
    private external fun execMainEventLoop()
    private external fun disposeNativeCode()

    /**
     * The single timer service handed to initNativeCode; it is created with the activity and never
     * replaced.
     */
    private var timerService = TimerExecutorService()
    private lateinit var urlEditText: EditText
    private lateinit var startPage: StartPageView
    /**
     * Shared by the start page, favicon lookup and visit recording. It is created in onCreate
     * before the first tab is bound, so tab callbacks can always reach it.
     */
    private lateinit var visitStore: VisitStore
    private lateinit var resourceDir: String
    private lateinit var binding: ActivityMainBinding

    /** The open find-in-page dialog, if any. */
    private var findDialog: Dialog? = null

    /** Per-tab state. */
    inner class TabState(val webView: WebView) {
        /**
         * Set by onLoadStart for any non-empty URL that does not start with about:, and cleared by
         * goToStartPageInCurrentTab. saveSession, the URL field, the security indicator, sharing
         * and the tab switcher all read it.
         */
        var lastCommittedUrl: String = ""
        var canGoForward: Boolean = false
        /**
         * True while the shared start page stands in for this tab's WebView. saveSession writes an
         * empty string for such tabs instead of their last URL.
         */
        var atStartPage: Boolean = false
        /**
         * Mirrors onLoadingStateChanged. While it is true, navigateToUserInput stores the URL in
         * pendingNavigationUrl instead of loading it.
         */
        var isLoading: Boolean = false
        /**
         * Holds a favicon that arrived before any URL was committed. The end of the tab's next
         * load, while it is active, passes it back to storeFavicon.
         */
        var pendingFaviconPng: ByteArray? = null
        /** URL submitted while this tab's page was still loading; runs when it finishes. */
        var pendingNavigationUrl: String? = null
        /** The last URL doNavigate actually loaded — guards against accidental resubmission. */
        var lastNavigatedUrl: String = ""
        /** When doNavigate last ran; used to drop rapid repeats of the same URL. */
        var lastNavigatedAt: Long = 0L

        /** Tab title: the committed URL, or the new-tab label. */
        val title: String
            get() = when {
                atStartPage -> "Новая вкладка"
                lastCommittedUrl.isNotEmpty() -> lastCommittedUrl
                else -> "Новая вкладка"
            }
    }

    /**
     * Tabs in switcher order. Session saving, closing, switching and the tabs sheet all address
     * tabs by their index in this list.
     */
    private val tabs = ArrayList<TabState>()
    /**
     * Index of the visible tab in tabs. The view getter reads tabs[activeIndex] directly, so at
     * least one tab must exist. That holds after onCreate, because closeTab finishes the activity
     * rather than leaving the list empty.
     */
    private var activeIndex = 0
    private val view: WebView
        get() = tabs[activeIndex].webView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Extraction, the CA bundle and initNativeCode below all locate their files through
        // resourceDir, so it has to be set first.
        resourceDir = TransferAssets.transferAssets(this)

        // The presence of one extracted icon marks that the archive was already unpacked. When the
        // icon is missing, every file entry of the archive under resourceDir is written out again,
        // overwriting existing files.
        val serenityCheck = "$resourceDir/res/icons/48x48/app-browser.png"
        if (!File(serenityCheck).exists()) {
            ZipFile("$resourceDir/ladybird-assets.zip").use { zip ->
                for (entry in zip.entries()) {
                    // Directory entries are skipped; instead, each file's parent directories are
                    // created on demand just before it is written.
                    if (entry.isDirectory)
                        continue
                    val outFile = File("$resourceDir/${entry.name}")
                    if (!File(outFile.parent).exists())
                        File(outFile.parent).mkdirs()
                    zip.getInputStream(entry).use { input ->
                        outFile.outputStream().use { output -> input.copyTo(output) }
                    }
                }
            }
        }

        // Rebuild the CA bundle unless it is already large and holds GlobalSign Root R46.
        val cacertFile = File("$resourceDir/cacert.pem")
        // Opening FileOutputStream truncates the file, so every rebuild starts empty. For example,
        // a 40,000-byte file, or any file whose text lacks the marker name, is rewritten from the
        // bundled trust store followed by every regular file under the system CA directory.
        if (!cacertFile.exists() || cacertFile.length() <= 100_000
            || !cacertFile.readText().contains("GlobalSign Root R46")
        ) {
            FileOutputStream(cacertFile).use { output ->
                // 1) Mozilla's trust store bundled with the assets.
                try {
                    // A failure here is only logged and the system certificates are still
                    // appended, so the bundle can end up with just one of its two sources. A
                    // result of 100,000 bytes or less is rebuilt again on the next launch.
                    FileInputStream(File("$resourceDir/res/certs/cacert.pem")).use { it.copyTo(output) }
                } catch (e: Exception) {
                    Log.w("Ladybird", "не удалось открыть набор корней Mozilla: $e")
                }
                // 2) On top of that, append the device's system CAs.
                try {
                    val dir = Paths.get("/system/etc/security/cacerts")
                    // Files.walk also descends into subdirectories. Each regular file's bytes are
                    // appended as they are, with no separator added between files.
                    Files.walk(dir).use { paths ->
                        paths.forEach { p ->
                            if (!Files.isDirectory(p)) {
                                Files.newInputStream(p).use { input -> input.copyTo(output) }
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.w("Ladybird", "системные корни не добавились: $e")
                }
            }
        }

        val userDir = applicationContext.getExternalFilesDir(null)!!.absolutePath
        // The app's external files directory becomes the native user directory. Native init runs
        // before the layout is inflated and before bindTab calls initialize on the first WebView.
        initNativeCode(resourceDir, "Ladybird", timerService, userDir)

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Collect crash reports off the UI thread, then check for updates.
        Thread({ CrashReports.collect(applicationContext) }, "crash-reports").start()
        // force is false, so this launch-time check stays silent unless an update is found.
        checkForUpdates(false)

        window.statusBarColor = 0xFF0B0B0B.toInt()
        window.navigationBarColor = 0xFF0B0B0B.toInt()
        // Clear the light-bar appearance so the bar icons stay light on the dark bars.
        window.insetsController?.setSystemBarsAppearance(
            0,
            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
        )

        urlEditText = binding.urlEditText

        // Don't open with the keyboard up or the URL field focused.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        // The root is made focusable so it can take focus from the URL field at startup;
        // showStartPage parks focus there in the same way.
        binding.root.isFocusableInTouchMode = true
        binding.root.requestFocus()
        urlEditText.clearFocus()

        visitStore = VisitStore(this)
        startPage = StartPageView(this)
        // The start page's search box feeds the same resolve-and-navigate path as the URL field.
        startPage.onSearch = { raw -> navigateToUserInput(raw) }
        binding.webViewContainer.addView(
            startPage,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        )
        // One start page view is layered over all tabs' WebViews in the container. It starts
        // hidden, and showStartPage or hideStartPage toggles it for whichever tab is active.
        startPage.visibility = View.GONE

        binding.buttonMenu.setOnClickListener { showBrowserMenu() }
        // view resolves to the tab that is active at click time, not the tab that was active when
        // the listener was set.
        binding.buttonReload.setOnClickListener { view.reload() }
        binding.buttonTabs.setOnClickListener { showTabsDialog() }

        urlEditText.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                showBottomBar()
                // Posting selectAll lets the focus change finish first, so tapping the field
                // selects the whole address.
                v.post { (v as? EditText)?.selectAll() }
            }
        }

        urlEditText.setOnEditorActionListener { v, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_GO, EditorInfo.IME_ACTION_SEARCH -> {
                    navigateToUserInput(v.text.toString())
                }
            }
            // Returning false leaves the editor action unconsumed. The key listener below can
            // submit the same text on Enter; navigateToUserInput drops a second submission of the
            // same URL within 700 ms.
            false
        }

        urlEditText.setOnKeyListener { v, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
                v.clearFocus()
                navigateToUserInput(urlEditText.text.toString())
                // Only ACTION_DOWN of Enter is consumed. The matching ACTION_UP falls to the else
                // branch and returns false.
                true
            } else {
                false
            }
        }

        // A URL in the launching intent opens in the first tab after a delay. Without one, the
        // first tab starts on the start page and the saved session is restored into it.
        val defaultUrl = intent.dataString ?: ""
        // The layout's own WebView becomes tab 0. Later tabs are inflated from tab_webview and
        // added to the same container.
        bindTab(TabState(binding.webView), defaultUrl, true)
        if (defaultUrl.isEmpty()) {
            // Restoring after bindTab means tab 0 already exists, so the first saved URL can reuse
            // it.
            restoreSession()
        }
        updateTabsButton()
    }

    private val sessionPrefs by lazy {
        getSharedPreferences("session", MODE_PRIVATE)
    }

    /** Persist open tab URLs (empty string = tab is on its start page) and the active index. */
    private fun saveSession() {
        // With no tabs nothing is written, so the last saved session survives. Example: a
        // start-page tab, a tab on URL A and a second start-page tab, with the middle one active,
        // save urls as ["", "A", ""] and active as 1.
        if (tabs.isEmpty()) return
        val arr = JSONArray()
        for (t in tabs) arr.put(if (t.atStartPage) "" else t.lastCommittedUrl)
        sessionPrefs.edit()
            .putString("urls", arr.toString())
            .putInt("active", activeIndex)
            .apply()
    }

    /** Restore tabs saved by [saveSession], up to [MAX_RESTORED_TABS]. */
    private fun restoreSession() {
        // Missing or unparsable data leaves the current single start-page tab as it is.
        val raw = sessionPrefs.getString("urls", null) ?: return
        val urls = try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { arr.optString(it, "") }
        } catch (e: Exception) { return }
        if (urls.isEmpty()) return
        // Example: 12 saved URLs with a saved active index of 11 keep only the first 8, and the
        // index is clamped to 7.
        val capped = urls.take(MAX_RESTORED_TABS)
        val focus = sessionPrefs.getInt("active", 0).coerceIn(0, capped.lastIndex)
        val firstUrl = capped.firstOrNull() ?: ""

        // The first saved URL reuses the existing tab.
        tabs.getOrNull(0)?.let { tab ->
            if (firstUrl.isNotEmpty()) {
                tab.atStartPage = false
                startPage.visibility = View.GONE
                tab.webView.visibility = View.VISIBLE
                doNavigate(tab, firstUrl)
            }
        }
        for (i in 1 until capped.size) {
            val url = capped[i]
            // openNewTab makes each new tab active, so after this loop the last restored tab is
            // the active one. An empty saved URL yields a start-page tab.
            openNewTab(url)
        }
        // The switch to the saved tab is posted 500 ms later. With only one restored tab, or a
        // saved focus on the last one, the switch finds that tab already active.
        if (focus >= 0 && focus < tabs.size) {
            binding.webView.postDelayed({ switchToTab(focus) }, 500)
        }
        Log.i("LadybirdSession", "восстановлено вкладок: ${capped.size}, активная: $focus")
    }

    /** Wire a tab's WebView callbacks; UI work hops to the UI thread. */
    private fun attachTabListeners(tab: TabState) {
        tab.webView.applyDesktopMode()
        // Each handler below hops onto the UI thread with runOnUiThread before it touches tab
        // state or views. Each lambda captures its own tab and compares it by identity with the
        // current active tab, so a background tab updates its own fields without touching the
        // shared widgets.
        tab.webView.onLoadStart = { url, _ ->
            runOnUiThread {
                // Empty and about: URLs are ignored, so lastCommittedUrl and the saved session
                // keep the last real address. Every accepted commit saves the session.
                if (url.isNotEmpty() && !url.startsWith("about:")) {
                    tab.lastCommittedUrl = url
                    saveSession()
                    if (tab === tabs.getOrNull(activeIndex)) {
                        urlEditText.setText(url, TextView.BufferType.EDITABLE)
                        refreshSecurityIndicator()
                        showBottomBar()
                    }
                }
            }
        }
        tab.webView.onLoadingStateChanged = { loading ->
            runOnUiThread {
                tab.isLoading = loading
                // Everything in this branch, including the progress bar, visit recording, pending
                // favicons and queued URLs, runs only while this tab is the active one.
                if (tab === tabs.getOrNull(activeIndex)) {
                    if (loading) binding.progressBar.startLoading()
                    else binding.progressBar.finishLoading()
                    if (!loading) {
                        urlEditText.clearFocus()
                        hideSoftKeyboard()
                        tab.webView.invalidate()
                        // A finished load with a committed URL records a visit and stores any
                        // favicon held back in pendingFaviconPng.
                        if (tab.lastCommittedUrl.isNotEmpty()) {
                            visitStore.record(tab.lastCommittedUrl)
                            tab.pendingFaviconPng?.let { storeFavicon(tab, it) }
                        }
                        // A URL queued by navigateToUserInput runs now, unless the load that just
                        // finished already committed it. The slot is cleared first, so the queued
                        // URL runs at most once.
                        tab.pendingNavigationUrl?.let { queued ->
                            tab.pendingNavigationUrl = null
                            if (tab.lastCommittedUrl != queued) {
                                doNavigate(tab, queued)
                            }
                        }
                    }
                }
            }
        }
        // Only the forward flag is kept, for the Forward menu item; onBackPressed asks the view
        // directly whether it can go back.
        tab.webView.onNavigationStateChanged = { _, canGoForward ->
            runOnUiThread { tab.canGoForward = canGoForward }
        }
        tab.webView.onFaviconChanged = { png ->
            runOnUiThread { storeFavicon(tab, png) }
        }
        tab.webView.onNetworkProgress = { remaining, done ->
            runOnUiThread {
                if (tab === tabs.getOrNull(activeIndex)) {
                    // Example: 3 requests remaining and 1 done give 1 / 4 = 0.25. Updates with a
                    // total of zero, or for a tab that is not loading, are ignored.
                    val total = remaining + done
                    if (tab.isLoading && total > 0) {
                        binding.progressBar.setProgress(done / total.toFloat())
                    }
                }
            }
        }
        // Scroll direction moves the bottom bar only when it comes from the active tab.
        tab.webView.onScrollDirection = { direction ->
            runOnUiThread {
                if (tab === tabs.getOrNull(activeIndex)) onPageScrolled(direction)
            }
        }
        // Unlike the other handlers, this one is not wrapped in runOnUiThread, because the caller
        // needs the tab name that createPopupTab returns.
        tab.webView.onNewWebViewRequested = { activate, traversable ->
            createPopupTab(activate, traversable)
        }
        tab.webView.onSelectedText = { text ->
            runOnUiThread { copyToClipboard(text) }
        }
        tab.webView.onFullscreenChanged = { on ->
            runOnUiThread { setBrowserFullscreen(on) }
        }
        tab.webView.onProcessDied = {
            runOnUiThread { handlePageProcessDied() }
        }
        tab.webView.onContextMenu = { type, linkUrl, pageUrl, selection ->
            runOnUiThread { showContextMenu(type, linkUrl, pageUrl, selection) }
        }
        tab.webView.onFindInPage = { current, count ->
            runOnUiThread {
                // findStatusView is non-null only while a find dialog is open, so results that
                // arrive after it closes are dropped. A negative count clears the line and zero
                // shows the no-match text; otherwise, for example, current 2 and count 5 read as
                // position 2 of 5.
                findStatusView?.text = when {
                    count < 0 -> ""
                    count == 0 -> "нет совпадений"
                    else -> "$current из $count"
                }
            }
        }
        tab.webView.onClosed = {
            // The page closed itself: close its tab on the UI thread.
            binding.root.post {
                val index = tabs.indexOf(tab)
                if (index >= 0) closeTab(index)
            }
        }
    }

    /** Add [tab], make it active and either show the start page or load [url] shortly after. */
    private fun bindTab(tab: TabState, url: String, isFirst: Boolean = false) {
        // The new tab becomes active before its listeners are attached and before initialize, so
        // its callbacks already see it as the active tab.
        tabs.add(tab)
        activeIndex = tabs.size - 1
        attachTabListeners(tab)
        tab.webView.initialize(resourceDir)
        tab.webView.applyDesktopMode()
        // An empty URL puts the tab on the start page and returns without starting any navigation.
        if (url.isEmpty()) {
            tab.atStartPage = true
            tab.webView.visibility = View.GONE
            urlEditText.setText("", TextView.BufferType.EDITABLE)
            binding.progressBar.finishLoading()
            if (tab === tabs.getOrNull(activeIndex)) {
                showStartPage(tab)
                urlEditText.clearFocus()
            }
            return
        }
        // The first navigation is delayed: 1500 ms for the launch tab and 600 ms for later tabs.
        // Only the launch tab writes the URL into the field here; other tabs get it from
        // onLoadStart once the load commits.
        tab.webView.postDelayed({
            Log.i("LadybirdTab", "отложенный doNavigate")
            if (isFirst) {
                urlEditText.setText(url, TextView.BufferType.EDITABLE)
                urlEditText.clearFocus()
            }
            doNavigate(tab, url)
        }, if (isFirst) 1500L else 600L)
    }

    // region Tabs
    private fun inflateTabView(): WebView = LayoutInflater.from(this).inflate(
        R.layout.tab_webview,
        binding.webViewContainer,
        false
    ) as WebView

    /**
     * Time of the last back press that showed the exit toast, measured with
     * SystemClock.elapsedRealtime. Only the last-tab branch of onBackPressed reads and writes it.
     */
    private var lastBackPressAt: Long = 0L

    private fun openNewTab(url: String = "") {
        val wv = inflateTabView()
        binding.webViewContainer.addView(wv)
        // Every existing tab is hidden and put to sleep before the new one is bound and made
        // active.
        for (t in tabs) { t.webView.visibility = View.GONE; t.webView.setSystemVisibility(false) }
        wv.visibility = View.VISIBLE
        val tab = TabState(wv)
        bindTab(tab, url)
        // A tab that loads a page gets its view woken right away.
        if (!tab.atStartPage) {
            wv.setSystemVisibility(true)
            binding.progressBar.startLoading()
        }
        // The field is cleared even when a URL was given; onLoadStart fills it in when the load
        // commits.
        urlEditText.setText("", TextView.BufferType.EDITABLE)
        updateTabsButton()
        showBottomBar()
    }

    /** A page asked for a new window: adopt it as a tab. Returns the new tab's handle name. */
    private fun createPopupTab(activate: Boolean, traversable: Long): String {
        // Unlike openNewTab, this does not go through bindTab. The view is attached to the given
        // traversable through initializeForPopup, and no URL is loaded here.
        val wv = inflateTabView()
        binding.webViewContainer.addView(wv)
        val tab = TabState(wv)
        // The popup tab is appended whether or not it is activated; a background popup leaves
        // activeIndex untouched.
        tabs.add(tab)
        attachTabListeners(tab)
        wv.initializeForPopup(resourceDir, traversable)
        wv.applyDesktopMode()
        tab.atStartPage = false
        wv.visibility = View.GONE
        if (activate) {
            for (t in tabs) { if (t !== tab) { t.webView.visibility = View.GONE; t.webView.setSystemVisibility(false) } }
            activeIndex = tabs.size - 1
            wv.visibility = View.VISIBLE
            wv.setSystemVisibility(true)
            startPage.visibility = View.GONE
            binding.progressBar.startLoading()
            showBottomBar()
        } else {
            // Background tab: it stays hidden until switched to.
            wv.setSystemVisibility(false)
        }
        updateTabsButton()
        // The name uses the tab count after the append. For example, a popup that becomes the
        // third tab returns android-tab-3.
        return "android-tab-${tabs.size}"
    }

    private fun switchToTab(index: Int) {
        // Indexes out of range and the tab that is already active are ignored.
        if (index < 0 || index >= tabs.size || index == activeIndex) return
        tabs[activeIndex].webView.visibility = View.GONE
        tabs[activeIndex].webView.setSystemVisibility(false)
        activeIndex = index
        val tab = tabs[index]
        // A start-page tab keeps its WebView hidden and asleep; only the shared start page is
        // shown for it.
        if (tab.atStartPage) {
            showStartPage(tab)
            updateTabsButton()
            binding.progressBar.finishLoading()
            return
        }
        startPage.visibility = View.GONE
        tab.webView.visibility = View.VISIBLE
        tab.webView.setSystemVisibility(true)
        urlEditText.setText(tab.lastCommittedUrl, TextView.BufferType.EDITABLE)
        refreshSecurityIndicator()
        urlEditText.clearFocus()
        hideSoftKeyboard()
        if (tab.isLoading) binding.progressBar.startLoading()
        else binding.progressBar.finishLoading()
        updateTabsButton()
        showBottomBar()
        // A tab that was asleep is repainted through the delayed hide and show steps below.
        scheduleTabRefresh(tab.webView)
    }

    /** After a tab switch, briefly hide and re-show the view a few times and nudge its
     *  viewport so it repaints; each step only acts while the view is still active. */
    private fun scheduleTabRefresh(tabView: WebView) {
        // Example: the three steps hide the view at 200, 900 and 1800 ms and show it again 120 ms
        // later each time, at 320, 1020 and 1920 ms.
        val steps = longArrayOf(200, 900, 1800)
        for (delay in steps) {
            // Posted on tabView, which is attached, since the layout's first tab may be closed.
            tabView.postDelayed({
                val tab = tabs.getOrNull(activeIndex) ?: return@postDelayed
                // Each step and each re-show checks by identity that tabView still belongs to the
                // active tab, so switching away makes the remaining steps do nothing.
                if (tabView !== tab.webView) return@postDelayed
                tabView.setSystemVisibility(false)
                tabView.postDelayed({
                    val still = tabs.getOrNull(activeIndex) ?: return@postDelayed
                    if (tabView === still.webView) {
                        tabView.setSystemVisibility(true)
                        tabView.nudgeViewport()
                    }
                }, 120)
            }, delay)
        }
    }

    /** Close the tab at [index]; closing the last one finishes the activity. */
    private fun closeTab(index: Int) {
        if (index < 0 || index >= tabs.size) return
        val tab = tabs[index]
        tab.webView.visibility = View.GONE
        binding.webViewContainer.removeView(tab.webView)
        tab.webView.dispose()
        tabs.removeAt(index)
        if (tabs.isEmpty()) {
            finish()
            return
        }
        // The same tab stays active where possible. With tabs [A, B, C]: closing C while it is
        // active gives index 1 (B); closing A while C is active moves the index from 2 to 1, so C
        // stays active; closing C while A is active leaves the index at 0.
        if (activeIndex >= tabs.size) activeIndex = tabs.size - 1
        else if (index < activeIndex) activeIndex--
        val active = tabs[activeIndex]
        // A start-page tab only needs the shared start page shown; its WebView is not woken.
        if (active.atStartPage) {
            showStartPage(active)
            return
        }
        startPage.visibility = View.GONE
        active.webView.visibility = View.VISIBLE
        active.webView.setSystemVisibility(true)
        urlEditText.setText(active.lastCommittedUrl, TextView.BufferType.EDITABLE)
        refreshSecurityIndicator()
        if (active.isLoading) binding.progressBar.startLoading()
        else binding.progressBar.finishLoading()
        updateTabsButton()
    }

    private fun updateTabsButton() {
        binding.tabCount.text = tabs.size.toString()
    }

    /** Bottom sheet with the open tabs plus a "New tab" action row. */
    private fun showTabsDialog() {
        // Rows follow the order of tabs, with the new-tab row appended last, so an index equal to
        // tabs.size means that row. The subtitle is dropped when the URL is empty or equal to the
        // title.
        val items = tabs.mapIndexed { i, t ->
            val title = tabTitle(t)
            val url = t.lastCommittedUrl
            LucentDialogs.Item(
                title = title,
                subtitle = url.takeIf { it.isNotEmpty() && it != title },
                icon = faviconFor(url),
                isChecked = i == activeIndex,
            )
        } + listOf(
            LucentDialogs.Item(
                title = "Новая вкладка",
                iconRes = R.drawable.ic_plus,
                isPrimary = true,
            )
        )
        // The first callback closes the tab in that row unless it is the only tab, and ignores the
        // new-tab row. The trailing callback opens a tab for the last row and otherwise switches
        // to the chosen tab.
        LucentDialogs.sheet(this, "Вкладки", items, { index ->
            if (index < tabs.size) {
                if (tabs.size > 1)
                    closeTab(index)
                else
                    Toast.makeText(this, "Последнюю вкладку закрыть нельзя", Toast.LENGTH_SHORT)
                        .show()
            }
        }) { index ->
            if (index == tabs.size) openNewTab()
            else switchToTab(index)
        }
    }

    /** Title for a tab in the switcher: the page's host, or the URL itself. */
    private fun tabTitle(tab: TabState): String = when {
        // A committed URL shows just its host. A URL that URI cannot parse, or one with no host,
        // is shown in full.
        tab.atStartPage || tab.lastCommittedUrl.isEmpty() -> "Новая вкладка"
        else -> runCatching { URI(tab.lastCommittedUrl).host }.getOrNull()
            ?: tab.lastCommittedUrl
    }

    /** Cached favicon bitmap for the URL's host (see [storeFavicon]), or null. */
    private fun faviconFor(url: String): Bitmap? {
        if (url.isEmpty()) return null
        val host = runCatching { URI(url).host }.getOrNull() ?: return null
        // Only hosts among the entries returned by visitStore.frequent(VisitStore.MAX_ENTRIES) can
        // supply an icon, and the host match ignores case. A missing or undecodable file gives
        // null.
        val path = visitStore.frequent(VisitStore.MAX_ENTRIES)
            .firstOrNull { it.host.equals(host, ignoreCase = true) }?.faviconPath
            ?: return null
        return runCatching { BitmapFactory.decodeFile(path) }.getOrNull()
    }

    // endregion

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent current for later reads. The intent's data is then resolved
        // and navigated in the active tab like typed input; an intent without data is ignored.
        setIntent(intent)
        val data = intent.dataString ?: return
        navigateToUserInput(resolveUserInput(data))
    }

    override fun onResume() {
        super.onResume()
        // Wake only the visible tab; the others stay asleep.
        view.setSystemVisibility(true)
        // Resume a pending update install, if one is ready.
        UpdateInstaller.retryIfReady(this)
    }

    override fun onPause() {
        // The session is saved before every tab is put to sleep; onResume wakes only the active
        // tab again.
        saveSession()
        for (t in tabs) t.webView.setSystemVisibility(false)
        super.onPause()
    }

    override fun onDestroy() {
        // Dialogs are dismissed and every tab's WebView is disposed before the native side is torn
        // down.
        LucentDialogs.dismissCurrent()
        findDialog?.dismiss()
        findDialog = null
        for (t in tabs) t.webView.dispose()
        disposeNativeCode()
        super.onDestroy()
        // A finishing activity ends the whole process.
        if (isFinishing) android.os.Process.killProcess(android.os.Process.myPid())
    }

    override fun onBackPressed() {
        if (isBrowserFullscreen) {
            // Leave page fullscreen first — never close the app from fullscreen.
            tabs.getOrNull(activeIndex)?.webView?.exitFullscreen()
            setBrowserFullscreen(false)
            return
        }

        val currentTab = tabs.getOrNull(activeIndex)
        Log.i("LadybirdNav", "back: canGoBack=${view.canGoBack()} стартовая=${currentTab?.atStartPage} вкладок=${tabs.size}")
        // Back falls through in order: the shown page's own history, then leaving a page for the
        // start page in the same tab, then closing a tab that is not the last. Only on the last
        // tab, already on its start page, does a double press exit.
        when {
            currentTab?.atStartPage != true && view.canGoBack() -> {
                view.goBack()
            }
            currentTab != null && !currentTab.atStartPage -> {
                showStartPage(currentTab)
            }
            tabs.size > 1 -> {
                closeTab(activeIndex)
            }
            else -> {
                val now = SystemClock.elapsedRealtime()
                // Example: a press at 10,000 ms shows the toast; a second press at 11,500 ms
                // finishes the activity, while one at 12,500 ms shows the toast again and restarts
                // the window.
                if (now - lastBackPressAt < DOUBLE_BACK_WINDOW_MS) {
                    finish()
                } else {
                    lastBackPressAt = now
                    Toast.makeText(this, "Нажмите ещё раз, чтобы выйти", Toast.LENGTH_SHORT)
                        .show()
                }
            }
        }
    }

    companion object {
        /**
         * Two back presses on the last start-page tab must fall within this many milliseconds to
         * exit.
         */
        const val DOUBLE_BACK_WINDOW_MS = 2000L
        private const val MAX_RESTORED_TABS = 8

        /**
         * Runs when the class is initialized, before onCreate, so the external functions above are
         * bound to this library before their first call.
         */
        init { System.loadLibrary("Ladybird") }
    }

    /** Resolve a free-typed string and navigate the active tab — the single
     *  entry point shared by the URL field, the start page search and incoming intents. */
    private fun navigateToUserInput(raw: String) {
        val tab = tabs.getOrNull(activeIndex) ?: return
        val url = resolveUserInput(raw)
        Log.i("LadybirdNav", "навигация: ввод='$raw' url='$url'")
        if (url.isEmpty()) return
        // Drop a repeat of the same URL within 700 ms.
        val now = System.currentTimeMillis()
        // Example: URL X submitted at time t and again at t + 300 ms loads only once, but at t +
        // 800 ms it loads again. doNavigate also stamps these fields, so restored, delayed and
        // queued loads count as the last navigation too.
        if (url == tab.lastNavigatedUrl && now - tab.lastNavigatedAt < 700L) return
        tab.lastNavigatedUrl = url
        tab.lastNavigatedAt = now
        // The start page is left before the URL is loaded or queued, so the tab's WebView shows
        // even while an earlier load is still finishing.
        hideStartPage(tab)
        urlEditText.setText(url, TextView.BufferType.EDITABLE)
        urlEditText.clearFocus()
        hideSoftKeyboard()
        // Only one URL is queued; a later submission during the same load replaces it.
        if (tab.isLoading) {
            // While a page loads, queue the URL; it runs when loading finishes.
            tab.pendingNavigationUrl = url
            Log.i("LadybirdNav", "страница грузится — переход отложен")
        } else {
            doNavigate(tab, url)
        }
    }

    /** Load [url] in [tab] and remember it as the tab's last navigation. */
    private fun doNavigate(tab: TabState, url: String) {
        Log.i("LadybirdNav", "loadURL($url)")
        tab.lastNavigatedUrl = url
        tab.lastNavigatedAt = System.currentTimeMillis()
        tab.webView.loadURL(url)
    }

    private fun resolveUserInput(raw: String): String = SearchEngine.resolve(this, raw)

    /** Save a page favicon under files/favicons by host and register it with the visit store.
     *  Before the tab has a committed URL, the icon is kept until loading finishes. */
    private fun storeFavicon(tab: TabState, png: ByteArray?) {
        Log.i("LadybirdStart", "favicon: bytes=${png?.size} url='${tab.lastCommittedUrl}'")
        if (png == null || png.isEmpty()) return
        // Without a committed URL there is no host to file the icon under, so the bytes are kept
        // in the tab until its load ends.
        if (tab.lastCommittedUrl.isEmpty()) {
            tab.pendingFaviconPng = png
            return
        }
        val host = try { URI(tab.lastCommittedUrl).host } catch (e: Exception) { null }
        if (host.isNullOrEmpty()) return
        val dir = File(filesDir, "favicons")
        if (!dir.exists() && !dir.mkdirs()) return
        // Every character other than ASCII letters, digits, dot and hyphen becomes '_'. For
        // example, a host sub.example.org is stored as sub.example.org.png, replacing any earlier
        // icon for that host.
        val file = File(dir, host.replace(Regex("[^A-Za-z0-9.-]"), "_") + ".png")
        try {
            file.writeBytes(png)
        } catch (e: Exception) {
            Log.w("LadybirdStart", "иконка не сохранилась: $e")
            return
        }
        Log.i("LadybirdStart", "favicon сохранена: host=$host path=${file.absolutePath}")
        visitStore.setFavicon(host, file.absolutePath)
        // The pending bytes are cleared only after a successful write and registration; an early
        // return above leaves them in place.
        tab.pendingFaviconPng = null
        if (tabs.getOrNull(activeIndex) === tab && tab.atStartPage) {
            startPage.refresh(visitStore)
        }
    }

    /** Hide the bottom bar for a negative scroll direction, show it again for a positive one. */
    private fun onPageScrolled(direction: Int) {
        val bar = binding.bottomBar
        // The bar counts as hidden once it has slid more than half its height. Example: with a
        // height of 120 px and a translation of 120, the bar is hidden, so a positive direction
        // slides it back to 0 over 180 ms; a negative direction on a visible bar slides it down by
        // its full height.
        val hidden = bar.translationY > bar.height / 2f
        when {
            direction < 0 && !hidden -> {
                bar.animate().translationY(bar.height.toFloat()).setDuration(180).start()
            }
            direction > 0 && hidden -> {
                bar.animate().translationY(0f).setDuration(180).start()
            }
        }
    }

    /** Update the security icon for the active tab's URL; tapping it opens the connection sheet. */
    private fun refreshSecurityIndicator() {
        val indicator = binding.securityIcon

        val currentUrl = tabs.getOrNull(activeIndex)?.lastCommittedUrl ?: ""
        // Only the scheme prefix picks the icon: https, http, or anything else, including an empty
        // URL on a start page. The click listener captures the URL as it is at this call.
        val (icon, tint, description) = when {
            currentUrl.startsWith("https://") ->
                Triple(R.drawable.ic_lock, 0xFF3F88E4.toInt(), "Соединение защищено")
            currentUrl.startsWith("http://") ->
                Triple(R.drawable.ic_warning, 0xFFFFA94D.toInt(), "Соединение не защищено")
            else ->
                Triple(R.drawable.ic_globe, 0xFF8A8A8A.toInt(), "Локальная страница")
        }
        indicator.setImageResource(icon)
        indicator.imageTintList = ColorStateList.valueOf(tint)
        indicator.contentDescription = description
        indicator.setOnClickListener { showSecuritySheet(currentUrl, description) }
    }

    /** Sheet describing the connection to [url]. */
    private fun showSecuritySheet(url: String, description: String) {
        val host = runCatching { URI(url).host }.getOrNull() ?: url
        val items = when {
            url.startsWith("https://") -> listOf(
                LucentDialogs.Item("Соединение защищено", host),
                LucentDialogs.Item("Сертификат проверен по доверенным корням (Mozilla + система)", "шифрование TLS"),
                LucentDialogs.Item("Закрыть"),
            )
            url.startsWith("http://") -> listOf(
                LucentDialogs.Item("Соединение не защищено", host),
                LucentDialogs.Item("Сайт открыт по HTTP: трафик не шифруется", isPrimary = true),
                LucentDialogs.Item("Закрыть"),
            )
            else -> listOf(
                LucentDialogs.Item(description),
                LucentDialogs.Item("Закрыть"),
            )
        }
        // The sheet is informational only; its selection callback does nothing.
        LucentDialogs.sheet(this, "Соединение", items) { }
    }

    /** Show the bottom address bar (it slides off while reading). */
    private fun showBottomBar() {
        val bar = binding.bottomBar
        if (bar.translationY == 0f) return
        bar.animate().translationY(0f).setDuration(150).start()
    }

    // Long-press menu: a link → open/copy, selected text → copy, anywhere → select all /
    // copy page URL / share / reload.
    private fun showContextMenu(kind: Int, linkUrl: String, pageUrl: String, selectedText: String) {
        // items and actions are parallel lists, so the row at index i runs the action at index i.
        // Example: a long press on a link with no selection gives six rows, and row 0 opens the
        // link in a new tab. The four page actions are always present.
        val items = ArrayList<LucentDialogs.Item>()
        val actions = ArrayList<() -> Unit>()
        if (linkUrl.isNotEmpty()) {
            items.add(LucentDialogs.Item("Открыть в новой вкладке", iconRes = R.drawable.ic_plus))
            actions.add { openNewTab(linkUrl) }
            items.add(LucentDialogs.Item("Копировать адрес ссылки", iconRes = R.drawable.ic_copy))
            actions.add { copyToClipboard(linkUrl) }
        }
        if (selectedText.isNotEmpty()) {
            items.add(LucentDialogs.Item("Копировать выделенное", iconRes = R.drawable.ic_copy))
            actions.add { copyToClipboard(selectedText) }
        }
        items.add(LucentDialogs.Item("Выделить всё", iconRes = R.drawable.ic_select))
        // view resolves to the active tab when the row is tapped.
        actions.add { view.selectAll() }
        items.add(LucentDialogs.Item("Копировать адрес страницы", iconRes = R.drawable.ic_copy))
        actions.add { copyToClipboard(pageUrl) }
        items.add(LucentDialogs.Item("Поделиться", iconRes = R.drawable.ic_share))
        actions.add { shareCurrentPage() }
        items.add(LucentDialogs.Item("Обновить", iconRes = R.drawable.ic_reload))
        actions.add { view.reload() }
        if (items.isEmpty()) return
        LucentDialogs.sheet(this, null, items) { index -> actions.getOrNull(index)?.invoke() }
    }

    private fun copyToClipboard(text: String) {
        if (text.isEmpty()) {
            Toast.makeText(this, "Нечего копировать", Toast.LENGTH_SHORT).show()
            return
        }
        val cm = getSystemService(CLIPBOARD_SERVICE) as? ClipboardManager
        cm?.setPrimaryClip(ClipData.newPlainText("Ladybird", text))
        Toast.makeText(this, "Скопировано", Toast.LENGTH_SHORT).show()
    }

    private fun shareCurrentPage() {
        // Only a non-empty committed URL of the active tab is shared; a start-page tab shares
        // nothing.
        val url = tabs.getOrNull(activeIndex)?.lastCommittedUrl ?: return
        if (url.isEmpty()) return
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, url)
        }
        startActivity(Intent.createChooser(intent, "Поделиться ссылкой"))
    }

    // region Find on page
    // Floating find bar for the active tab; opening it replaces any open one.
    private var findStatusView: TextView? = null

    /**
     * The dialog captures the tab that is active when it opens, so typing and the arrows keep
     * searching that tab even if another tab becomes active. findStatusView is the link that lets
     * onFindInPage write results into this dialog.
     */
    private fun showFindDialog() {
        val tab = tabs.getOrNull(activeIndex) ?: return
        if (isFinishing || isDestroyed) return
        // A find bar that is already open is dismissed before the new one is built.
        findDialog?.dismiss()

        fun actionButton(label: String, onClick: () -> Unit): TextView = TextView(this).apply {
            text = label
            setTextColor(0xFF3F88E4.toInt())
            textSize = 16f
            setPadding(24, 16, 24, 16)
            setOnClickListener { onClick() }
        }

        val dialog = Dialog(this, R.style.Theme_Ladybird_Sheet)
        val root = LucentDialogs.panel(this).apply { setPadding(56, 48, 56, 40) }
        val title = TextView(this).apply {
            text = "Поиск по странице"
            setTextColor(0xFF8A8A8A.toInt())
            textSize = 13f
            letterSpacing = 0.08f
        }
        val field = EditText(this).apply {
            hint = "Что найти"
            setTextColor(0xFFE8E8E8.toInt())
            setHintTextColor(0xFF8A8A8A.toInt())
            setBackgroundColor(0xFF1B1B1B.toInt())
            setPadding(28, 20, 28, 20)
            background = GradientDrawable().apply {
                setColor(0xFF1B1B1B.toInt())
                cornerRadius = 28f
            }
            textSize = 16f
            isSingleLine = true
            // Every edit sends the whole current text; an empty field sends an empty query.
            addTextChangedListener(FindTextWatcher(tab))
        }
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, 24, 0, 0)
            addView(
                actionButton("Назад") { tab.webView.findPrevious() },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            )
            addView(
                actionButton("Дальше") { tab.webView.findNext() },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            )
            addView(
                actionButton("Закрыть") { dialog.dismiss() },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            )
        }
        val status = TextView(this).apply {
            setTextColor(0xFF8A8A8A.toInt())
            textSize = 13f
            setPadding(0, 8, 0, 0)
        }
        findStatusView = status
        root.addView(title)
        root.addView(
            field,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = 16 }
        )
        root.addView(status)
        root.addView(row)
        dialog.setContentView(root)
        // Closing the dialog ends the search in its tab. findDialog is cleared only if it still
        // refers to this dialog, so a newer dialog already stored there is kept.
        dialog.setOnDismissListener {
            tab.webView.endFindInPage()
            findStatusView = null
            if (findDialog === dialog) findDialog = null
        }
        findDialog = dialog
        dialog.show()
        // The width is set after show. Example: a display 1080 px wide gives 993 px (1080 × 0.92 =
        // 993.6, truncated).
        val width = (resources.displayMetrics.widthPixels * 0.92f).toInt()
        dialog.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        field.requestFocus()
        // The search field takes focus, and the keyboard hide is posted so it runs after that
        // focus change.
        field.post { hideSoftKeyboard() }
    }

    // endregion

    // MARK: - Desktop/mobile mode

    private fun toggleDesktopMode() {
        // The preference is flipped first and then reapplied to every tab. Only the active tab
        // reloads, and only when it has a committed URL.
        val newMode = !BrowserPrefs.isDesktopMode(this)
        BrowserPrefs.setDesktopMode(this, newMode)
        for (tab in tabs) tab.webView.applyDesktopMode()
        tabs.getOrNull(activeIndex)?.let {
            if (it.lastCommittedUrl.isNotEmpty()) it.webView.reload()
        }
        Toast.makeText(
            this,
            if (newMode) "Версия для ПК включена" else "Мобильная версия включена",
            Toast.LENGTH_SHORT
        ).show()
    }

    // MARK: - Software update check

    /** [force]: report the outcome even when there is no update. */
    fun checkForUpdates(force: Boolean) {
        // UpdateChecker.check runs on its own thread, and the outcome is shown on the UI thread.
        // An update always opens the sheet. With force false, the no-update and error outcomes
        // stay silent; with force true, they show as a long toast, with the error text taking
        // priority.
        Thread({
            val result = UpdateChecker.check(applicationContext, force)
            runOnUiThread {
                val update = result.update
                when {
                    update != null -> showUpdateSheet(update)
                    force -> Toast.makeText(
                        this,
                        result.error ?: "Обновлений нет: версия ${UpdateChecker.currentVersionName(this)}",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }, "update-check").start()
    }

    private fun showUpdateSheet(update: UpdateChecker.UpdateInfo) {
        if (isFinishing || isDestroyed) return
        val current = UpdateChecker.currentVersionName(this)
        // The notes prefix is left out when the notes are empty, so the subtitle then shows just
        // the installed version.
        val prefix = if (update.notes.isEmpty()) "" else "${update.notes} · "
        LucentDialogs.sheet(
            this,
            title = "Обновление ${update.versionName}",
            items = listOf(
                LucentDialogs.Item("Скачать и установить", "${prefix}у вас $current", isPrimary = true),
                LucentDialogs.Item("Позже"),
            ),
        ) { choice ->
            if (choice == 0) {
                UpdateInstaller.downloadAndInstall(this, update)
            }
        }
    }

    // region Browser actions menu
    /** Main browser menu behind the menu button. */
    private fun showBrowserMenu() {
        // Indexes in the handler below follow this list's order exactly, so adding or moving a row
        // means renumbering the when. Forward is enabled only when the active tab reports it can
        // go forward, and Close tab only when more than one tab is open.
        val items = listOf(
            LucentDialogs.Item("Вперёд", iconRes = R.drawable.ic_forward,
                enabled = tabs.getOrNull(activeIndex)?.canGoForward == true),
            LucentDialogs.Item("Обновить", iconRes = R.drawable.ic_reload),
            LucentDialogs.Item("История", iconRes = R.drawable.ic_history),
            LucentDialogs.Item("Найти на странице", iconRes = R.drawable.ic_search),
            LucentDialogs.Item("Поделиться", iconRes = R.drawable.ic_share),
            LucentDialogs.Item("На главную", iconRes = R.drawable.ic_home),
            LucentDialogs.Item(
                if (BrowserPrefs.isDesktopMode(this)) "Версия для телефона" else "Версия для ПК",
                iconRes = R.drawable.ic_globe,
            ),
            LucentDialogs.Item("Новая вкладка", iconRes = R.drawable.ic_plus),
            LucentDialogs.Item("Закрыть вкладку", iconRes = R.drawable.ic_close,
                enabled = tabs.size > 1),
            LucentDialogs.Item("Настройки", iconRes = R.drawable.ic_settings),
        )
        LucentDialogs.sheet(this, null, items) { idx ->
            when (idx) {
                0 -> view.goForward()
                1 -> view.reload()
                2 -> showHistoryDialog()
                3 -> showFindDialog()
                4 -> shareCurrentPage()
                5 -> goToStartPageInCurrentTab()
                6 -> toggleDesktopMode()
                7 -> openNewTab()
                8 -> closeTab(activeIndex)
                9 -> showSettingsDialog()
            }
        }
    }

    /** The page process died: offer to restart the browser; the saved session brings
     *  the tabs back. */
    private fun handlePageProcessDied() {
        // Nothing is shown once the activity is finishing or destroyed.
        if (isFinishing || isDestroyed) return
        LucentDialogs.sheet(
            this,
            title = "Страница упала",
            items = listOf(
                LucentDialogs.Item("Перезапустить браузер", "вкладки восстановятся", isPrimary = true),
                LucentDialogs.Item("Остаться как есть"),
            ),
        ) { idx ->
            if (idx == 0) restartBrowser()
        }
    }

    /** Save the session, relaunch the activity in a fresh task and kill this process. */
    private fun restartBrowser() {
        // Saving first lets the new process bring the tabs back through restoreSession, because
        // the relaunch intent carries no URL. CLEAR_TASK together with NEW_TASK starts the
        // activity in a fresh task before this process is killed.
        saveSession()
        val intent = Intent(this, LadybirdActivity::class.java)
        intent.flags =
            Intent.FLAG_ACTIVITY_CLEAR_TASK or
                Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        android.os.Process.killProcess(android.os.Process.myPid())
    }

    /**
     * Set only by setBrowserFullscreen. While it is true, back leaves fullscreen instead of
     * navigating.
     */
    private var isBrowserFullscreen = false

    /** Page fullscreen: hide the bottom bar and the system bars (swipe shows them briefly). */
    private fun setBrowserFullscreen(on: Boolean) {
        // The flag is set before the insets controller check, so onBackPressed sees fullscreen
        // even when there is no controller.
        isBrowserFullscreen = on
        val controller = window.insetsController ?: return
        if (on) {
            binding.bottomBar.visibility = View.GONE
            controller.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
            controller.systemBarsBehavior =
                WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            binding.bottomBar.visibility = View.VISIBLE
            controller.show(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
        }
    }

    /** "На главную": show the start page in the current tab and forget its URL. */
    private fun goToStartPageInCurrentTab() {
        val tab = tabs.getOrNull(activeIndex) ?: return
        // Clearing lastCommittedUrl makes the next saveSession, the tab title and sharing treat
        // the tab as empty. The WebView's own history is left untouched.
        tab.atStartPage = true
        tab.lastCommittedUrl = ""
        tab.webView.visibility = View.GONE
        urlEditText.setText("", TextView.BufferType.EDITABLE)
        urlEditText.clearFocus()
        showStartPage(tab)
        binding.progressBar.finishLoading()
        updateTabsButton()
    }

    /** Back/forward history of the active tab; picking an entry traverses to its step. */
    private fun showHistoryDialog() {
        // historyJson is read as an array of objects with step and url fields; missing fields
        // default to 0 and an empty string, and entries without a URL are dropped. Unparsable JSON
        // is logged and treated as an empty history.
        val raw = view.historyJson()
        val entries: List<Pair<Int, String>> = try {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                Pair(o.optInt("step", 0), o.optString("url", ""))
            }.filter { it.second.isNotEmpty() }
        } catch (e: Exception) {
            Log.w("LadybirdNav", "история не разобралась: $e")
            emptyList()
        }
        if (entries.isEmpty()) {
            Toast.makeText(this, "История пуста — вы на первой странице", Toast.LENGTH_SHORT).show()
            return
        }

        // Negative steps are labelled back, and zero or positive steps forward. The chosen entry's
        // step is passed to traverseToStep unchanged.
        val items = entries.map { (step, url) ->
            val subtitle = if (step < 0) "назад" else "вперёд"
            LucentDialogs.Item(url, subtitle, iconRes = R.drawable.ic_history)
        }
        LucentDialogs.sheet(this, title = "История", items = items) { idx ->
            view.traverseToStep(entries[idx].first)
        }
    }

    // endregion

    // region Start page
    /** Show the start page in place of [tab]'s web view. */
    private fun showStartPage(tab: TabState) {
        // The flag is set here as well, so back handling and the saved session treat the tab as
        // being on its start page. lastCommittedUrl is kept.
        tab.atStartPage = true
        tab.webView.visibility = View.GONE
        tab.webView.setSystemVisibility(false)
        startPage.visibility = View.VISIBLE
        startPage.refresh(visitStore)
        urlEditText.setText("", TextView.BufferType.EDITABLE)
        urlEditText.clearFocus()
        binding.progressBar.finishLoading()
        startPage.clearSearchFocus()
        hideSoftKeyboard()
        // Park input focus on the root so no text field holds it.
        binding.root.requestFocus()
        updateTabsButton()
    }

    /** Leave the start page and show [tab]'s web view if it is the active tab. */
    private fun hideStartPage(tab: TabState) {
        // The flag changes for any tab, but only the active tab's WebView is shown and woken.
        tab.atStartPage = false
        startPage.visibility = View.GONE
        startPage.hideKeyboard()
        if (tab === tabs.getOrNull(activeIndex)) {
            tab.webView.visibility = View.VISIBLE
            tab.webView.setSystemVisibility(true)
        }
    }
    // endregion

    private fun showSettingsDialog() {
        val items = listOf(
            LucentDialogs.Item(
                "Поисковик",
                SearchEngine.active(this).title,
                iconRes = R.drawable.ic_globe,
            ),
            LucentDialogs.Item(
                "Стартовая страница",
                if (BrowserPrefs.isMinimalStartPage(this)) "минимальная" else "обычная",
                iconRes = R.drawable.ic_tabs,
            ),
            LucentDialogs.Item("Очистить журнал посещений", iconRes = R.drawable.ic_close),
        )
        LucentDialogs.sheet(this, title = "Настройки", items = items) { idx ->
            when (idx) {
                0 -> showSearchEngineDialog()
                1 -> showStartPageDialog()
                2 -> clearVisits()
            }
        }
    }

    private fun showSearchEngineDialog() {
        val engines = SearchEngine.engines
        val activeId = SearchEngine.activeId(this)
        val items = engines.map { engine ->
            LucentDialogs.Item(engine.title, isChecked = engine.id == activeId)
        }
        LucentDialogs.sheet(this, title = "Поисковик по умолчанию", items = items) { idx ->
            val engine = engines[idx]
            SearchEngine.setActiveId(this, engine.id)
            Toast.makeText(this, "Поисковик: ${engine.title}", Toast.LENGTH_SHORT).show()
        }
    }

    private fun showStartPageDialog() {
        val minimal = BrowserPrefs.isMinimalStartPage(this)
        LucentDialogs.sheet(
            this,
            title = "Стартовая страница",
            items = listOf(
                LucentDialogs.Item("Обычная", "поиск, 8 сайтов, недавно", isChecked = !minimal),
                LucentDialogs.Item("Минимальная", "только поиск и 4 сайта", isChecked = minimal),
            ),
        ) { idx ->
            BrowserPrefs.setStartPageStyle(
                this,
                if (idx == 0) BrowserPrefs.START_PAGE_FULL else BrowserPrefs.START_PAGE_MINIMAL,
            )
            tabs.getOrNull(activeIndex)?.takeIf { it.atStartPage }?.let {
                startPage.refresh(visitStore)
            }
        }
    }

    private fun clearVisits() {
        LucentDialogs.confirm(
            this,
            title = "Очистить журнал?",
            message = "Плитки частых сайтов и список «недавно» опустеют",
            confirmLabel = "Очистить",
        ) {
            visitStore.clear()
            File(filesDir, "favicons").deleteRecursively()
            tabs.getOrNull(activeIndex)?.takeIf { it.atStartPage }?.let {
                startPage.refresh(visitStore)
            }
        }
    }

    private fun hideSoftKeyboard() {
        val inputManager = getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        inputManager.hideSoftInputFromWindow(binding.urlEditText.windowToken, 0)
    }

    /** Free path in the app's Downloads dir for a download named [suggestedName]:
     *  unsafe characters become '_', and a -N suffix avoids overwriting existing files. */
    fun downloadPathFor(suggestedName: String): String {
        // App-private Downloads dir, or the internal files dir when external storage is missing.
        val dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?: filesDir
        if (!dir.exists()) dir.mkdirs()
        // Characters outside ASCII letters, the Cyrillic ranges А–Я and а–я, digits, dot,
        // underscore, space and hyphen become '_'. An empty result becomes download.bin.
        val name = suggestedName.replace(Regex("[^A-Za-zА-Яа-я0-9._ -]"), "_").ifEmpty { "download.bin" }
        val dot = name.lastIndexOf('.')
        // A leading dot counts as part of the base. Example: if report.pdf exists, the result is
        // report-1.pdf, then report-2.pdf; .config yields .config-1.
        val base = if (dot > 0) name.substring(0, dot) else name
        val ext = if (dot > 0) name.substring(dot) else ""
        var file = File(dir, name)
        var n = 1
        while (file.exists()) { file = File(dir, "$base-$n$ext"); n++ }
        return file.absolutePath
    }

    /** Called when a download has finished: offer to open or share the file. */
    fun onDownloadFinished(name: String, path: String) {
        Log.i("LadybirdDownload", "скачан $name -> $path")
        LucentDialogs.sheet(
            this,
            title = "Скачано",
            items = listOf(
                LucentDialogs.Item("Открыть файл", name, iconRes = R.drawable.ic_download),
                LucentDialogs.Item("Поделиться файлом", iconRes = R.drawable.ic_share),
            ),
        ) { choice ->
            when (choice) {
                0 -> openDownloadedFile(name, path)
                1 -> shareDownloadedFile(name, path)
            }
        }
    }

    /**
     * The extension after the last dot is compared in lower case, so Photo.JPG maps to image/jpeg.
     * No dot, or an unknown extension, gives the wildcard type.
     */
    private fun mimeTypeFor(name: String): String = when (
        name.substringAfterLast('.', "").lowercase()
    ) {
        "pdf" -> "application/pdf"
        "txt" -> "text/plain"
        "json" -> "application/json"
        "jpg", "jpeg" -> "image/jpeg"
        "png" -> "image/png"
        "gif" -> "image/gif"
        "webp" -> "image/webp"
        "zip" -> "application/zip"
        "apk" -> "application/vnd.android.package-archive"
        "mp3" -> "audio/mpeg"
        "mp4" -> "video/mp4"
        "html", "htm" -> "text/html"
        else -> "*/*"
    }

    /** FileProvider content URI for the file at [path]. */
    private fun fileUriFor(path: String): Uri =
        FileProvider.getUriForFile(this, "$packageName.files", File(path))

    /** Open a downloaded file in a matching app, granting it read access to the content URI. */
    private fun openDownloadedFile(name: String, filePath: String) {
        try {
            // getUriForFile throws when no provider with that authority covers the path. That
            // failure and a missing handler app both land in the catch, which shows the same
            // toast.
            val uri = fileUriFor(filePath)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, mimeTypeFor(name))
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(intent)
        } catch (e: Exception) {
            Log.w("LadybirdDownload", "не удалось открыть $filePath: ${e.message}")
            Toast.makeText(this, "Нет приложения для этого файла", Toast.LENGTH_SHORT).show()
        }
    }

    /** Share a downloaded file via the system chooser (ACTION_SEND + a content-URI stream). */
    private fun shareDownloadedFile(name: String, filePath: String) {
        try {
            val uri = fileUriFor(filePath)
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = mimeTypeFor(name)
                putExtra(Intent.EXTRA_STREAM, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // Failures here are only logged; no toast is shown.
            startActivity(Intent.createChooser(intent, "Поделиться файлом"))
        } catch (e: Exception) {
            Log.w("LadybirdDownload", "не удалось поделиться $filePath: ${e.message}")
        }
    }

    /** Hand a URL to the app that handles its scheme (mailto:, tel:, intent:, …).
     *  Returns true when a handler opened or a fallback URL was loaded. */
    fun openExternalUrl(url: String): Boolean {
        // Any exception from parsing or from starting the activity falls to the catch below.
        return try {
            // intent: URLs are parsed rather than opened as VIEW.
            val intent = if (url.startsWith("intent:", ignoreCase = true))
                Intent.parseUri(url, Intent.URI_INTENT_SCHEME).apply {
                    // A page-supplied intent may only reach browsable activities.
                    addCategory(Intent.CATEGORY_BROWSABLE)
                    // Clearing the component and selector leaves only the action, data and
                    // categories to choose the target.
                    component = null
                    selector = null
                }
            else
                Intent(Intent.ACTION_VIEW, Uri.parse(url))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            true
        } catch (e: Exception) {
            Log.w("LadybirdNav", "внешняя ссылка не открылась: $url (${e.message})")
            // A failed intent: URL may carry a browser_fallback_url to load instead.
            if (url.startsWith("intent:", ignoreCase = true)) {
                // The fallback comes from a second parse of the same intent: URL. It goes through
                // navigateToUserInput, so it is resolved, deduplicated and queued like typed
                // input, and the call counts as handled.
                val fallback = try {
                    Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                        ?.getStringExtra("browser_fallback_url")
                } catch (ignore: Exception) { null }
                if (!fallback.isNullOrEmpty()) {
                    navigateToUserInput(fallback)
                    return true
                }
            }
            // Non-intent URLs that fail, and intent: URLs without a fallback, return false.
            false
        }
    }

    /** Queue one pass of the native main event loop on the main thread. */
    private fun scheduleEventLoop() {
        mainExecutor.execute { execMainEventLoop() }
    }

}
