/*
 * Runs a find-in-page on the tab's WebView after each edit of the search text; the other two
 * callbacks do nothing.
 */
package tech.belrelix.ladybird

import android.text.Editable
import android.text.TextWatcher

/** Ищет подстроку в WebView по мере ввода. */
internal class FindTextWatcher(private val tab: LadybirdActivity.TabState) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        // A null Editable searches for the empty string.
        tab.webView.findInPage(s?.toString() ?: "")
    }
}
