/*
 * Forwards calls in both directions between a WebView and the native engine. The external
 * functions have no Kotlin body and run native code. The engine calls back through the plain
 * methods, and each of these passes its arguments unchanged to the handler of the same name on
 * view and returns what that handler returns. The only state kept here is isImeEnabled, which the
 * engine's IME callback updates.
 */
package tech.belrelix.ladybird

import android.graphics.Bitmap

/**
 * The bridge between a [WebView] and the native page engine. The external functions are the
 * engine's entry points; the engine calls the methods below them, which hand their arguments on to
 * the view's handlers.
 */
class WebViewImplementation(val view: WebView) {
    /** Whether the focused page element takes text input; set by the engine. */
    var isImeEnabled = false

    external fun initialize(resourceDir: String)
    external fun initializeForPopup(traversable: Long)
    external fun dispose()
    external fun setDesktopMode(enabled: Boolean)
    external fun setDevicePixelRatio(ratio: Float)
    external fun setViewportGeometry(width: Int, height: Int)
    external fun setZoomLevel(zoom: Double)
    external fun setSystemVisibility(visible: Boolean)
    external fun drawIntoBitmap(bitmap: Bitmap)

    external fun loadURL(url: String)
    external fun reload()
    external fun stopLoading()
    external fun goBack()
    external fun goForward()
    external fun traverseToStep(step: Int)
    external fun canGoBack(): Boolean
    external fun canGoForward(): Boolean
    external fun historyJson(): String

    external fun findInPage(query: String)
    external fun findNext()
    external fun findPrevious()
    external fun endFindInPage()
    external fun selectAll()
    external fun copySelectedText()
    external fun exitFullscreen()

    /** [type] 0 presses and 1 releases; a long press sends a [clickCount] of 2. */
    external fun mouseEvent(type: Int, x: Float, y: Float, rawX: Float, rawY: Float, clickCount: Int = 1)
    external fun mouseMove(x: Float, y: Float, rawX: Float, rawY: Float)
    external fun wheelEvent(x: Float, y: Float, deltaX: Float, deltaY: Float)
    external fun contextMenuEvent(x: Float, y: Float)
    external fun keyEvent(keyCode: Int, unicodeChar: Int, metaState: Int, down: Boolean)
    external fun commitText(text: String, selectionStart: Int, selectionEnd: Int)
    external fun setMarkedText(text: String)
    external fun unmarkText()
    external fun deleteBackward()

    // Called by the engine.

    fun onLoadStart(url: String, isRedirect: Boolean) = view.onLoadStart(url, isRedirect)

    fun onLoadingStateChanged(loading: Boolean) = view.onLoadingStateChanged(loading)

    fun onNavigationStateChanged(canGoBack: Boolean, canGoForward: Boolean) =
        view.onNavigationStateChanged(canGoBack, canGoForward)

    fun onFaviconChanged(png: ByteArray?) = view.onFaviconChanged(png)

    fun onNetworkProgress(remaining: Int, done: Int) = view.onNetworkProgress(remaining, done)

    /**
     * The String that the view's handler returns goes back to the engine as the result of this
     * call.
     */
    fun onNewWebViewRequested(activate: Boolean, traversable: Long): String =
        view.onNewWebViewRequested(activate, traversable)

    fun onClosed() = view.onClosed()

    fun onSelectedText(text: String) = view.onSelectedText(text)

    fun onFullscreenChanged(fullscreen: Boolean) = view.onFullscreenChanged(fullscreen)

    /**
     * This only forwards. The bridge keeps no record of the dead process, and isImeEnabled keeps
     * its last value.
     */
    fun onProcessDied() = view.onProcessDied()

    fun onContextMenu(type: Int, linkUrl: String, pageUrl: String, selection: String) =
        view.onContextMenu(type, linkUrl, pageUrl, selection)

    fun onFindInPage(current: Int, count: Int) = view.onFindInPage(current, count)

    fun onImeStateChanged(
        enabled: Boolean, cursorPosition: Int, anchorPosition: Int,
        textBeforeCursor: String, textAfterCursor: String,
    ) {
        // This is stored before forwarding, so the view's handler, and anything it calls, already
        // reads the new value through this bridge.
        isImeEnabled = enabled
        view.onImeStateChanged(enabled, cursorPosition, anchorPosition, textBeforeCursor, textAfterCursor)
    }
}
