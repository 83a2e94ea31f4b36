package tech.belrelix.ladybird

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/** The thin loading line above the bottom bar: shown while a page loads, filled to its progress. */
class ProgressLine(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val paint = Paint().apply { color = 0xFF3F88E4.toInt() }
    private var fraction = 0f

    fun startLoading() {
        fraction = 0f
        visibility = VISIBLE
        invalidate()
    }

    /** [fraction] of the width, from 0 to 1, is filled. */
    fun setProgress(fraction: Float) {
        this.fraction = fraction.coerceIn(0f, 1f)
        invalidate()
    }

    fun finishLoading() {
        visibility = GONE
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawRect(0f, 0f, width * fraction, height.toFloat(), paint)
    }
}
