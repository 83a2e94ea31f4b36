/*
 * Builds dialogs from plain views: sheet and confirm fill a fresh Dialog with labels on the shared
 * rounded panel and pass it to show. show turns away finishing activities, dismisses the dialog
 * recorded in current, records the new one and sizes its window once it is showing. Its dismiss
 * listener clears current only while current is still its own dialog.
 */
package tech.belrelix.ladybird

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/** The app's sheets and confirm dialogs, one shown at a time, in Theme.Ladybird.Sheet. */
object LucentDialogs {
    /**
     * ARGB colors: TEXT for titles, DIM for sheet titles, subtitles, messages and the cancel
     * button, ACCENT for primary rows, the check mark and the confirm button.
     */
    private const val TEXT = 0xFFE8E8E8.toInt()
    private const val DIM = 0xFF8A8A8A.toInt()
    private const val ACCENT = 0xFF3F88E4.toInt()

    /** A row: [icon] when given, else [iconRes] (0 for none). */
    class Item(
        val title: String,
        val subtitle: String? = null,
        val icon: Bitmap? = null,
        val iconRes: Int = 0,
        val isChecked: Boolean = false,
        val isPrimary: Boolean = false,
        val enabled: Boolean = true,
    )

    /**
     * The dialog last passed to show, or null after dismissCurrent or after that dialog's own
     * dismissal.
     */
    private var current: Dialog? = null

    /**
     * A sheet at the bottom of the screen. Tapping an enabled row dismisses it and calls
     * [onSelect] with the row's index; with [onClose], each row also has a close control that
     * dismisses the sheet and calls [onClose] with that index.
     */
    fun sheet(
        activity: Activity,
        title: String?,
        items: List<Item>,
        onClose: ((Int) -> Unit)? = null,
        onSelect: (Int) -> Unit,
    ) {
        val dialog = Dialog(activity, R.style.Theme_Ladybird_Sheet)
        val list = panel(activity)
        if (title != null) list.addView(label(activity, title, 13f, DIM).apply { setPadding(8, 0, 8, 24) })
        items.forEachIndexed { index, item ->
            val row = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(8, 22, 8, 22)
                isEnabled = item.enabled
                // Disabled rows are dimmed to 40% opacity and get no click listener, so tapping
                // them neither dismisses the sheet nor calls onSelect.
                alpha = if (item.enabled) 1f else 0.4f
                if (item.enabled) setOnClickListener { dialog.dismiss(); onSelect(index) }
            }
            // With both set, the bitmap wins; with neither, the row starts directly with its text
            // column.
            if (item.icon != null || item.iconRes != 0) {
                row.addView(ImageView(activity).apply {
                    if (item.icon != null) setImageBitmap(item.icon) else setImageResource(item.iconRes)
                }, LinearLayout.LayoutParams(56, 56).apply { marginEnd = 32 })
            }
            val texts = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
            texts.addView(label(activity, item.title, 16f, if (item.isPrimary) ACCENT else TEXT))
            item.subtitle?.let { texts.addView(label(activity, it, 13f, DIM)) }
            // Width 0 with weight 1 gives the text column whatever space the other views leave, so
            // long titles ellipsize rather than push those views off.
            row.addView(texts, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            if (item.isChecked) row.addView(label(activity, "✓", 18f, ACCENT))
            // The close control has its own click listener, so tapping it calls only onClose,
            // never onSelect.
            if (onClose != null) {
                row.addView(ImageView(activity).apply {
                    setImageResource(R.drawable.ic_close)
                    contentDescription = "Закрыть"
                    setPadding(12, 12, 12, 12)
                    setOnClickListener { dialog.dismiss(); onClose(index) }
                }, LinearLayout.LayoutParams(72, 72).apply { marginStart = 16 })
            }
            list.addView(row)
        }
        // The ScrollView lets a list taller than the screen scroll inside the sheet.
        show(activity, dialog, ScrollView(activity).apply { addView(list) }, Gravity.BOTTOM)
    }

    /** The message with a cancel button and [confirmLabel], which calls [onConfirm]. */
    fun confirm(activity: Activity, title: String, message: String, confirmLabel: String, onConfirm: () -> Unit) {
        val dialog = Dialog(activity, R.style.Theme_Ladybird_Sheet)
        val root = panel(activity)
        root.addView(label(activity, title, 18f, TEXT).apply { setTypeface(typeface, Typeface.BOLD) })
        root.addView(label(activity, message, 14f, DIM).apply { setPadding(0, 16, 0, 24) })
        val buttons = LinearLayout(activity).apply { gravity = Gravity.END }
        buttons.addView(label(activity, "Отмена", 16f, DIM).apply {
            setPadding(24, 16, 24, 16)
            setOnClickListener { dialog.dismiss() }
        })
        buttons.addView(label(activity, confirmLabel, 16f, ACCENT).apply {
            setPadding(24, 16, 24, 16)
            setOnClickListener { dialog.dismiss(); onConfirm() }
        })
        root.addView(buttons)
        show(activity, dialog, root, Gravity.CENTER)
    }

    /** Dismisses the sheet or dialog that is shown, if any. */
    fun dismissCurrent() {
        current?.dismiss()
        current = null
    }

    /** The rounded dark panel that sheets, confirm dialogs and the find bar are built on. */
    fun panel(activity: Activity) = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        // Padding, corner radius and stroke width are raw pixels, not dp, so they look smaller on
        // denser screens.
        setPadding(48, 40, 48, 40)
        background = GradientDrawable().apply {
            setColor(0xFF161616.toInt())
            cornerRadius = 56f
            setStroke(2, 0xFF262626.toInt())
        }
    }

    private fun label(activity: Activity, text: String, size: Float, color: Int) = TextView(activity).apply {
        this.text = text
        textSize = size
        setTextColor(color)
        // Every label, messages included, stops at two lines and ends in an ellipsis when cut.
        maxLines = 2
        ellipsize = TextUtils.TruncateAt.END
    }

    private fun show(activity: Activity, dialog: Dialog, content: View, gravity: Int) {
        // For a finishing or destroyed activity nothing is shown and the recorded dialog stays as
        // it was.
        if (activity.isFinishing || activity.isDestroyed) return
        dismissCurrent()
        dialog.setContentView(content)
        // The identity check keeps the dismissal of a replaced dialog from clearing current once
        // it already points at the newer one.
        dialog.setOnDismissListener { if (current === dialog) current = null }
        current = dialog
        dialog.show()
        dialog.window?.apply {
            // Sizing happens after show(), at 96% of the display width with height taken from the
            // content; a 1080 px wide display gives 1036 px, since 1036.8 is truncated.
            setLayout((activity.resources.displayMetrics.widthPixels * 0.96f).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
            setGravity(gravity)
            setBackgroundDrawableResource(android.R.color.transparent)
        }
    }
}
