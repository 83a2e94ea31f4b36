/*
 * Shows a start page with a search field, a grid of site tiles and a list of recent visits. The
 * init block inflates the layout into this view and routes both the IME Go/Search action and a
 * hardware Enter key to submitSearch, which clears the field and hides the keyboard before calling
 * onSearch. refresh must be called to fill the grid and list: it reads the minimal-start-page
 * preference and rebuilds both sections from a VisitStore. Tapping a tile or a recent row passes
 * that visit's URL to onSearch, the same callback that receives typed queries.
 */
package tech.belrelix.ladybird

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The native start page: a search field, a grid of the most-visited sites
 * and a short list of recent visits. Tapping a site (or submitting the
 * search) hands the text or URL to [onSearch].
 */
@SuppressLint("ViewConstructor")
class StartPageView(context: Context) : LinearLayout(context) {

    /** Fired with the raw search text when a query is submitted. */
    var onSearch: ((String) -> Unit)? = null

    /**
     * These views are assigned in init right after inflation, so the start_page layout must
     * contain each of these ids.
     */
    private val searchField: EditText
    private val tiles: LinearLayout
    private val recentContainer: LinearLayout
    private val tilesTitle: TextView
    private val recentTitle: TextView

    /**
     * Property initializers and init blocks run in declaration order, so palette must stay above
     * init, which reads palette.background.
     */
    private val palette = Palette()

    init {
        orientation = VERTICAL
        setBackgroundColor(palette.background)
        val pad = dp(18)
        setPadding(pad, 0, pad, 0)

        // Passing attachToRoot = true adds the inflated children directly to this LinearLayout,
        // which is why the findViewById calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.start_page, this, true)
        searchField = findViewById(R.id.start_search)
        tiles = findViewById(R.id.start_tiles)
        recentContainer = findViewById(R.id.start_recent)
        tilesTitle = findViewById(R.id.start_tiles_title)
        recentTitle = findViewById(R.id.start_recent_title)

        // Returning true consumes the Go/Search action; any other action returns false so the
        // editor handles it normally.
        val submit = TextView.OnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_SEARCH) {
                submitSearch(v.text.toString())
                true
            } else false
        }
        searchField.setOnEditorActionListener(submit)
        // Hardware keyboards may send Enter as a key event rather than an
        // IME action; catch it too.
        searchField.setOnKeyListener { v, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN &&
                (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
                submitSearch((v as EditText).text.toString())
                true
            } else false
        }
    }

    private fun submitSearch(raw: String) {
        // Blank or whitespace-only input is ignored, and the field is left unchanged.
        if (raw.isBlank()) return
        // Clear the field and shed focus so it doesn't re-show the last query
        // (or the keyboard) when the user returns to the start page.
        searchField.setText("")
        searchField.clearFocus()
        hideKeyboard()
        // The callback runs last, after the field has been reset. With no listener set, the query
        // is dropped, but the field is still cleared.
        onSearch?.invoke(raw)
    }

    /** Hide the on-screen keyboard (if shown) from this view. */
    fun hideKeyboard() {
        // If the input method service is unavailable, the method returns without doing anything.
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        imm.hideSoftInputFromWindow(searchField.windowToken, 0)
    }

    /** Drop focus from the search field (used when leaving the start page). */
    fun clearSearchFocus() {
        searchField.clearFocus()
    }

    /** Rebuild the site grid + recent rows from the visit store. */
    fun refresh(store: VisitStore) {
        // Minimal mode reduces the grid to one row and drops the recent list.
        val minimal = BrowserPrefs.isMinimalStartPage(context)

        // Frequent sites.
        val sites = store.frequent(if (minimal) MINIMAL_TILE_COUNT else TILE_COUNT)
        // Old children are removed so repeated refresh calls do not stack duplicate rows.
        tiles.removeAllViews()
        tiles.visibility = if (sites.isEmpty()) View.GONE else View.VISIBLE
        // The section title follows its container, so an empty store hides both the heading and
        // the grid.
        tilesTitle.visibility = tiles.visibility
        // Sites are split into rows of COLUMNS; for example, 6 sites give one row of 4 and one row
        // of 2.
        sites.chunked(COLUMNS).forEach { rowSites ->
            val row = LinearLayout(context).apply {
                orientation = HORIZONTAL
                layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            }
            rowSites.forEach { v ->
                row.addView(makeTile(v), LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            }
            // Short rows are padded with empty views of weight 1. In the 6-site example, the
            // second row gets 2 fillers, so its tiles keep quarter width instead of stretching.
            repeat(COLUMNS - rowSites.size) {
                row.addView(View(context), LayoutParams(0, 1, 1f))
            }
            tiles.addView(row)
        }

        // Recent history — hidden entirely in minimal mode.
        val recent = if (minimal) emptyList() else store.recent(RECENT_COUNT)
        recentContainer.removeAllViews()
        recentContainer.visibility = if (recent.isEmpty()) View.GONE else View.VISIBLE
        recentTitle.visibility = recentContainer.visibility
        recent.forEach { recentContainer.addView(makeRecentRow(it)) }
    }

    /**
     * Returns null for a missing or empty path, a file that cannot be decoded, or any exception.
     * Callers then fall back to a letter badge.
     */
    private fun loadFavicon(path: String?): Bitmap? {
        if (path.isNullOrEmpty()) return null
        return try { BitmapFactory.decodeFile(path) } catch (_: Exception) { null }
    }

    /** A frequent-site tile: rounded icon + host, tapping navigates. */
    private fun makeTile(visit: VisitStore.Visit): View {
        val tile = LinearLayout(context).apply {
            orientation = VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(2), 0, dp(2), dp(10))
        }
        // The icon box is 58dp square; the favicon inside is 58 − 26 = 32dp, centered.
        val size = dp(58)
        val icon = FrameLayout(context).apply {
            layoutParams = LayoutParams(size, size)
            background = GradientDrawable().apply {
                cornerRadius = dp(18).toFloat()
                setColor(palette.tile)
                setStroke(dp(1), palette.line)
            }
        }
        val bitmap = loadFavicon(visit.faviconPath)
        if (bitmap != null) {
            icon.addView(ImageView(context).apply {
                val fav = size - dp(26)
                layoutParams = FrameLayout.LayoutParams(fav, fav, Gravity.CENTER)
                scaleType = ImageView.ScaleType.FIT_CENTER
                setImageBitmap(bitmap)
            })
        } else {
            icon.addView(TextView(context).apply {
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
                )
                gravity = Gravity.CENTER
                // The fallback badge shows the host's first character, uppercased.
                text = visit.host.take(1).uppercase()
                setTextColor(palette.text)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 21f)
                setTypeface(Typeface.DEFAULT, Typeface.BOLD)
            })
        }
        // The icon handles its own taps, and the tile listener below catches taps on the label and
        // padding. Both navigate to the same URL.
        icon.isClickable = true
        icon.setOnClickListener { onSearch?.invoke(visit.url) }

        val label = TextView(context).apply {
            text = visit.host
            setTextColor(palette.dim)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.5f)
            gravity = Gravity.CENTER
            maxLines = 1
            isSingleLine = true
            ellipsize = TextUtils.TruncateAt.END
            setPadding(dp(4), dp(7), dp(4), 0)
        }

        tile.addView(icon)
        tile.addView(label)
        tile.setOnClickListener { onSearch?.invoke(visit.url) }
        return tile
    }

    /** A recent-history row: favicon + host + url, tapping navigates. */
    private fun makeRecentRow(visit: VisitStore.Visit): View {
        val row = LinearLayout(context).apply {
            orientation = HORIZONTAL
            // This calls the LinearLayout setter, which sets gravity for the row's children.
            setGravity(Gravity.CENTER_VERTICAL)
            setPadding(dp(12), dp(11), dp(12), dp(11))
            background = GradientDrawable().apply {
                cornerRadius = dp(14).toFloat()
                setColor(palette.surface)
                setStroke(dp(1), palette.surfaceLine)
            }
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                // The bottom margin spaces out consecutive recent rows.
                bottomMargin = dp(9)
            }
        }
        val iconSize = dp(32)
        val icon = FrameLayout(context).apply {
            layoutParams = LayoutParams(iconSize, iconSize)
            background = GradientDrawable().apply {
                cornerRadius = dp(9).toFloat()
                setColor(palette.tile)
            }
        }
        val bitmap = loadFavicon(visit.faviconPath)
        if (bitmap != null) {
            icon.addView(ImageView(context).apply {
                // The row icon is 32dp and its favicon is 32 − 14 = 18dp, centered.
                val fav = iconSize - dp(14)
                layoutParams = FrameLayout.LayoutParams(fav, fav, Gravity.CENTER)
                scaleType = ImageView.ScaleType.FIT_CENTER
                setImageBitmap(bitmap)
            })
        } else {
            icon.addView(TextView(context).apply {
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
                )
                gravity = Gravity.CENTER
                text = visit.host.take(1).uppercase()
                setTextColor(palette.text)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                setTypeface(Typeface.DEFAULT, Typeface.BOLD)
            })
        }
        val texts = LinearLayout(context).apply {
            orientation = VERTICAL
            // Zero width with weight 1 gives the text column all space left between the icon and
            // the chevron, so long hosts and URLs are ellipsized instead of pushing the chevron
            // off the row.
            layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply {
                marginStart = dp(12)
            }
        }
        texts.addView(TextView(context).apply {
            text = visit.host
            // These two text colors are written inline instead of coming from Palette.
            setTextColor(0xFFDCDCDC.toInt())
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f)
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        })
        texts.addView(TextView(context).apply {
            text = visit.url
            setTextColor(0xFF6E6E6E.toInt())
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f)
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        })
        val chevron = View(context).apply {
            setBackgroundResource(R.drawable.ic_chevron_right)
            layoutParams = LayoutParams(dp(14), dp(14))
        }
        row.addView(icon)
        row.addView(texts)
        row.addView(chevron)
        row.setOnClickListener { onSearch?.invoke(visit.url) }
        return row
    }

    /**
     * Converts dp to pixels, truncating the result; for example, 18dp at density 2.75 is 49.5,
     * which becomes 49px.
     */
    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density).toInt()

    /**
     * Fixed colors shared by the view background, tiles and recent rows.
     */
    private inner class Palette {
        val background = Color.parseColor("#0B0B0B")
        val surface = Color.parseColor("#141414")
        val surfaceLine = Color.parseColor("#1E1E1E")
        val tile = Color.parseColor("#161616")
        val line = Color.parseColor("#242424")
        val text = Color.parseColor("#E8E8E8")
        val dim = Color.parseColor("#8A8A8A")
    }

    private companion object {
        const val COLUMNS = 4
        /**
         * Both tile counts are multiples of COLUMNS, so full results fill whole rows and need no
         * filler views.
         */
        const val TILE_COUNT = 8
        const val MINIMAL_TILE_COUNT = 4
        const val RECENT_COUNT = 3
    }
}
