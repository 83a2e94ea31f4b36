/*
 * A custom Android View that shows a web page drawn by a WebViewImplementation and forwards
 * navigation, find-in-page, key, IME and touch input to it. The page is drawn by having the
 * implementation fill a bitmap that is sized to the view in onSizeChanged; onDraw then reads that
 * bitmap, so a size change has to come before the first draw. Touch handling keeps its state in
 * fields shared across events, covering pinch zoom, long-press selection, scrolling and taps. IME
 * state comes in through onImeStateChanged and is cached, and the inner ImeInputConnection reads
 * that cache back to the keyboard. The owner reacts to page events by assigning the public lambda
 * fields, which default to no-ops.
 */
package tech.belrelix.ladybird

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.text.InputType
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import kotlin.math.abs
import kotlin.math.hypot

class WebView(context: Context, attrs: AttributeSet) : View(context, attrs) {
    /**
     * Each view creates its own implementation and passes itself to it; every public navigation
     * and find call below delegates straight to it.
     */
    private val viewImpl = WebViewImplementation(this)
    /**
     * Set only in onSizeChanged; reading it before then throws, because it is lateinit.
     */
    private lateinit var contentBitmap: Bitmap
    /**
     * The callback fields default to no-ops, so an owner only needs to assign the ones it handles.
     */
    var onLoadStart: (String, Boolean) -> Unit = { _, _ -> }
    var onLoadingStateChanged: (Boolean) -> Unit = {}
    var onNavigationStateChanged: (Boolean, Boolean) -> Unit = { _, _ -> }
    var onFaviconChanged: (ByteArray?) -> Unit = { _ -> }
    var onNetworkProgress: (Int, Int) -> Unit = { _, _ -> }
    var onNewWebViewRequested: (Boolean, Long) -> String = { _, _ -> "" }
    var onClosed: () -> Unit = {}
    var onSelectedText: (String) -> Unit = { _ -> }
    var onFullscreenChanged: (Boolean) -> Unit = { _ -> }
    var onProcessDied: () -> Unit = {}
    var onContextMenu: (Int, String, String, String) -> Unit = { _, _, _, _ -> }
    var onFindInPage: (Int, Int) -> Unit = { _, _ -> }

    fun initialize(resourceDir: String) = viewImpl.initialize(resourceDir)

    fun dispose() = viewImpl.dispose()

    fun initializeForPopup(resourceDir: String, traversable: Long) =
        viewImpl.initializeForPopup(traversable)

    /**
     * Zoom persists across pinches; each pinch scales from this value and is clamped to 0.5–3.0.
     */
    private var currentZoom = 1.0

    /**
     * These are captured when the second finger lands, so zoom follows the ratio of the current
     * finger spread to the spread at that moment.
     */
    private var pinchStartDistance = 0f
    private var pinchStartZoom = 1.0
    private var isPinching = false

    // Selection state
    private var isSelecting = false
    /**
     * This single main-looper handler posts every long-press timer; the runnable is kept so that
     * move, up and cancel can remove it.
     */
    private val longPressHandler = android.os.Handler(android.os.Looper.getMainLooper())
    private var longPressRunnable: Runnable? = null

    /**
     * Reads the stored preference, passes it on, then recomputes the pixel ratio, which depends on
     * the same preference.
     */
    fun applyDesktopMode() {
        val isDesktop = BrowserPrefs.isDesktopMode(context)
        viewImpl.setDesktopMode(isDesktop)
        // When desktop mode is on, devicePixelRatio is 1.0.
        applyDevicePixelRatio()
    }

    /**
     * Outside desktop mode the display density is used, for example 2.75 on a dense phone screen.
     */
    private fun applyDevicePixelRatio() {
        val isDesktop = BrowserPrefs.isDesktopMode(context)
        viewImpl.setDevicePixelRatio(if (isDesktop) 1.0f else resources.displayMetrics.density)
    }

    /**
     * Uses only pointers 0 and 1; fingers 300 px apart in x and 400 px apart in y give 500.
     */
    private fun pointerDistance(event: MotionEvent): Float {
        if (event.pointerCount < 2) return 0f
        val dx = (event.getX(0) - event.getX(1)).toDouble()
        val dy = (event.getY(0) - event.getY(1)).toDouble()
        return hypot(dx, dy).toFloat()
    }

    init {
        // Focus is needed for key events and the soft keyboard to reach this view.
        isFocusable = true
        isFocusableInTouchMode = true
    }

    fun selectAll() = viewImpl.selectAll()

    fun exitFullscreen() = viewImpl.exitFullscreen()

    fun copySelectedText() = viewImpl.copySelectedText()

    fun findInPage(query: String) {
        // An empty query ends the current search instead of searching for nothing.
        if (query.isEmpty()) {
            viewImpl.endFindInPage()
        } else {
            viewImpl.findInPage(query)
        }
    }

    fun findNext() = viewImpl.findNext()

    fun findPrevious() = viewImpl.findPrevious()

    fun endFindInPage() = viewImpl.endFindInPage()

    /**
     * Receives -1 when the finger moves up the screen and 1 when it moves down.
     */
    var onScrollDirection: (Int) -> Unit = {}
    /**
     * Set on ACTION_DOWN; they are the origin for the 8 px slop test and the press point sent for
     * a tap.
     */
    private var downX = 0f
    private var downY = 0f

    fun loadURL(url: String) = viewImpl.loadURL(url)

    fun canGoBack(): Boolean = viewImpl.canGoBack()
    fun canGoForward(): Boolean = viewImpl.canGoForward()
    fun historyJson(): String = viewImpl.historyJson()

    fun traverseToStep(step: Int) = viewImpl.traverseToStep(step)
    fun goForward() = viewImpl.goForward()

    fun goBack() = viewImpl.goBack()
    fun reload() = viewImpl.reload()
    fun stopLoading() = viewImpl.stopLoading()

    fun setSystemVisibility(visible: Boolean) = viewImpl.setSystemVisibility(visible)

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Returning false leaves the back key unhandled, so it passes on to the system.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false
        }
        viewImpl.keyEvent(keyCode, event.unicodeChar, event.metaState, true)
        return true
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false
        }
        // Key-up sends 0 as the character, so only key-down carries text.
        viewImpl.keyEvent(keyCode, 0, event.metaState, false)
        return true
    }

    /**
     * Reads the cached imeTextBefore and imeTextAfter of the enclosing view.
     */
    private inner class ImeInputConnection : android.view.inputmethod.BaseInputConnection(this@WebView, false) {

        override fun commitText(text: CharSequence?, newCursorPosition: Int): Boolean {
            // newCursorPosition is not passed on, and null text is dropped but still reported as
            // handled.
            text?.toString()?.let { viewImpl.commitText(it, 0, 0) }
            return true
        }

        override fun setComposingText(text: CharSequence?, newCursorPosition: Int): Boolean {
            viewImpl.setMarkedText(text?.toString() ?: "")
            return true
        }

        override fun finishComposingText(): Boolean {
            viewImpl.unmarkText()
            return true
        }

        override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean {
            // Only pure backward deletion is translated, for example (3, 0) becomes three
            // deleteBackward calls; any other combination goes to the base class.
            if (beforeLength > 0 && afterLength == 0) {
                repeat(beforeLength) { viewImpl.deleteBackward() }
                return true
            }
            return super.deleteSurroundingText(beforeLength, afterLength)
        }

        override fun getTextBeforeCursor(length: Int, flags: Int): CharSequence? {
            val s = imeTextBefore
            // Returns the tail of the cached text; with "hello" cached and length 3, this is
            // "llo".
            return if (length >= s.length) s else s.takeLast(length)
        }

        override fun getTextAfterCursor(length: Int, flags: Int): CharSequence? {
            val s = imeTextAfter
            // Returns the head of the cached text after the cursor.
            return if (length >= s.length) s else s.take(length)
        }
    }

    /**
     * Created once on first request and reused for every later onCreateInputConnection call.
     */
    private var inputConnection: ImeInputConnection? = null
    private var imeEnabled = false
    private var imeCursor = 0
    private var imeAnchor = 0
    private var imeTextBefore = ""
    private var imeTextAfter = ""

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection {
        outAttrs.inputType =
            InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_FLAG_AUTO_CORRECT or
                    InputType.TYPE_TEXT_FLAG_MULTI_LINE
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_FULLSCREEN or EditorInfo.IME_ACTION_NONE
        // The cached cursor and anchor become the keyboard's initial selection start and end.
        outAttrs.initialSelStart = imeCursor
        outAttrs.initialSelEnd = imeAnchor
        if (inputConnection == null) inputConnection = ImeInputConnection()
        return inputConnection!!
    }

    /**
     * Each tap posts its own check 250 ms later, which reads the implementation's isImeEnabled at
     * that time rather than the cached flag.
     */
    private fun scheduleImeCheck() {
        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
            if (isAttachedToWindow && viewImpl.isImeEnabled) {
                if (!hasFocus()) requestFocus()
                val imm =
                    context.getSystemService(Context.INPUT_METHOD_SERVICE) as?
                            android.view.inputmethod.InputMethodManager
                imm?.restartInput(this)
                imm?.showSoftInput(this, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT)
            }
        }, 250)
    }

    /**
     * Every call refreshes the cache, but the keyboard is shown or hidden only when the enabled
     * flag flips; a cursor move while enabled just updates the cache.
     */
    fun onImeStateChanged(
        enabled: Boolean, cursorPosition: Int, anchorPosition: Int,
        textBeforeCursor: String, textAfterCursor: String,
    ) {
        val wasEnabled = imeEnabled
        imeEnabled = enabled
        imeCursor = cursorPosition
        imeAnchor = anchorPosition
        imeTextBefore = textBeforeCursor
        imeTextAfter = textAfterCursor
        if (wasEnabled == enabled) return
        // Keyboard calls are posted to the main looper, so they run after this method returns.
        android.os.Handler(android.os.Looper.getMainLooper()).post {
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? android.view.inputmethod.InputMethodManager
                ?: return@post
            if (!enabled) {
                imm.hideSoftInputFromWindow(windowToken, 0)
                return@post
            }
            if (!hasFocus()) requestFocus()
            imm.restartInput(this)
            imm.showSoftInput(this, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT)
        }
    }

    /**
     * Pointer down and up are handled first, then moves during a pinch, and finally single-finger
     * gestures.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Multi-touch pinch zoom takes priority over selection/scroll.
        when (event.actionMasked) {
            MotionEvent.ACTION_POINTER_DOWN -> {
                if (event.pointerCount >= 2) {
                    pinchStartDistance = pointerDistance(event)
                    pinchStartZoom = currentZoom
                    isPinching = true
                    // Marking the gesture past slop stops the pending long press from starting a
                    // selection and keeps the later ACTION_UP from counting as a tap.
                    touchSlopReached = true
                }
                return true
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // During ACTION_POINTER_UP the lifting pointer is still counted, so one is
                // subtracted to get the pointers that remain.
                // The finger left down scrolls on from where it is now, not from where it was
                // before the pinch.
                if (event.pointerCount - 1 < 2) {
                    isPinching = false
                    // With two fingers down, lifting index 0 leaves index 1 and the reverse.
                    val remaining = if (event.actionIndex == 0) 1 else 0
                    lastTouchX = event.getX(remaining)
                    lastTouchY = event.getY(remaining)
                }
                return true
            }
        }
        if (isPinching) {
            when (event.actionMasked) {
                MotionEvent.ACTION_MOVE -> {
                    if (event.pointerCount >= 2) {
                        val distance = pointerDistance(event)
                        if (pinchStartDistance > 0f) {
                            // Fingers that start 200 px apart and reach 300 px apart take zoom 1.0
                            // to 1.5; a spread of 800 px would give 4.0, which is clamped to 3.0.
                            currentZoom = (pinchStartZoom * (distance / pinchStartDistance)).coerceIn(0.5, 3.0)
                            viewImpl.setZoomLevel(currentZoom)
                        }
                        return true
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // Clearing slop here means the next gesture starts fresh; any move left over
                    // from this pinch does not scroll.
                    isPinching = false
                    touchSlopReached = false
                    return true
                }
            }
        }
        // Pointer-indexed actions have already returned above, so event.action matches the masked
        // values here.
        return when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                if (!hasFocus()) requestFocus()
                lastTouchY = event.y
                lastTouchX = event.x
                touchSlopReached = false
                downX = event.x
                downY = event.y
                longPressX = event.x
                longPressY = event.y

                // Start long press timer — if finger stays still, begin selection
                longPressRunnable?.let { longPressHandler.removeCallbacks(it) }
                // The runnable captures the fields, so it uses the down position even if the
                // finger has drifted within the slop.
                longPressRunnable = Runnable {
                    // This runs 500 ms after the down unless a move 8 px away, an up or a cancel
                    // removed it first. It still checks slop and pinch, since either can change
                    // before it fires.
                    if (!touchSlopReached && !isPinching) {
                        touchSlopReached = true
                        isSelecting = true
                        viewImpl.mouseEvent(0, longPressX, longPressY, longPressX, longPressY, 2)
                    }
                }
                longPressHandler.postDelayed(longPressRunnable!!, 500)
                true
            }

            MotionEvent.ACTION_MOVE -> {
                // Jitter within 8 px of the down point leaves the long-press timer running.
                val pastSlop = abs(event.y - downY) >= 8 || abs(event.x - downX) >= 8
                if (pastSlop) {
                    longPressRunnable?.let { longPressHandler.removeCallbacks(it) }
                    longPressRunnable = null
                }

                // While selecting, moves go to mouseMove with both view and raw coordinates and
                // never scroll.
                if (isSelecting) {
                    viewImpl.mouseMove(event.x, event.y, event.rawX, event.rawY)
                    lastTouchY = event.y
                    lastTouchX = event.x
                    true
                } else {
                    val deltaY = event.y - lastTouchY
                    val deltaX = event.x - lastTouchX
                    lastTouchY = event.y
                    lastTouchX = event.x
                    if (!touchSlopReached) {
                        // The 8 px test compares against the down point, so a slow drag scrolls
                        // too. Once one move passes it, every later move in the gesture scrolls.
                        if (!pastSlop) return true
                        touchSlopReached = true
                    }
                    // Deltas are negated: a finger moving up 10 px gives deltaY -10, which sends a
                    // wheel delta of +10 and onScrollDirection(-1).
                    viewImpl.wheelEvent(event.x, event.y, -deltaX, -deltaY)
                    if (deltaY != 0f) onScrollDirection(if (deltaY < 0) -1 else 1)
                    true
                }
            }

            MotionEvent.ACTION_UP -> {
                longPressRunnable?.let { longPressHandler.removeCallbacks(it) }
                longPressRunnable = null

                if (isSelecting) {
                    isSelecting = false
                    touchSlopReached = false
                    // Ending a selection sends the up at the lift point, then a context-menu event
                    // at the same point.
                    viewImpl.mouseEvent(1, event.x, event.y, event.rawX, event.rawY)
                    viewImpl.contextMenuEvent(event.x, event.y)
                    true
                } else {
                    if (!touchSlopReached) {
                        // A tap sends the down at the original press point and the up at the lift
                        // point, then schedules the IME check.
                        viewImpl.mouseEvent(0, downX, downY, event.rawX, event.rawY)
                        viewImpl.mouseEvent(1, event.x, event.y, event.rawX, event.rawY)
                        scheduleImeCheck()
                    }
                    touchSlopReached = false
                    true
                }
            }

            MotionEvent.ACTION_CANCEL -> {
                longPressRunnable?.let { longPressHandler.removeCallbacks(it) }
                longPressRunnable = null
                if (isSelecting) {
                    isSelecting = false
                    // A cancelled selection still gets its closing up event, so the implementation
                    // sees a matched down and up.
                    viewImpl.mouseEvent(1, event.x, event.y, event.rawX, event.rawY)
                }
                touchSlopReached = false
                true
            }

            else -> super.onTouchEvent(event)
        }
    }

    /**
     * Once true, the gesture is no longer a tap or a long-press candidate; every path that ends a
     * gesture resets it.
     */
    private var touchSlopReached = false
    private var lastTouchX = 0f
    private var lastTouchY = 0f
    private var longPressX = 0f
    private var longPressY = 0f

    fun nudgeViewport() {
        if (width > 0 && height > 0) {
            // Force a fresh frame by toggling the viewport size.
            viewImpl.setViewportGeometry(width, height + 1)
            viewImpl.setViewportGeometry(width, height)
            invalidate()
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        // Allocate new bitmap for the new size, at least 1x1, since a bitmap can't be empty
        contentBitmap = Bitmap.createBitmap(w.coerceAtLeast(1), h.coerceAtLeast(1), Bitmap.Config.ARGB_8888)

        // The pixel ratio is set before the new geometry is sent.
        applyDevicePixelRatio()
        viewImpl.setViewportGeometry(w, h)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Render the page into our bitmap
        viewImpl.drawIntoBitmap(contentBitmap)

        // Draw the bitmap to the canvas
        canvas.drawBitmap(contentBitmap, 0f, 0f, null)
    }

    /**
     * Returning true lets the input method framework treat this view as a text editor.
     */
    override fun onCheckIsTextEditor(): Boolean = true
}
