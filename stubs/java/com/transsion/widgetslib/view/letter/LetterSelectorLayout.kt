// Stand-in for the widget library's LetterSelectorLayout, which no registry here serves: a layout
// that draws a column of letters at its end over its content, the selected one highlighted, and
// reports touches on that column to the registered listener.
package com.transsion.widgetslib.view.letter

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import kotlin.math.floor

/**
 * A single config object shared with the layout holds the letters, selection, sizes and listener.
 * Its selection and layout-request setters invalidate the layout, so dispatchDraw repaints from
 * it. Nothing is drawn and no touch is claimed until initConfig sets a nonzero cell height and
 * letters are set. A down touch inside the column claims the gesture. Each event after that passes
 * its row to the listener, clamped into range.
 */
class LetterSelectorLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    class LetterSelectorConfig internal constructor(private val layout: LetterSelectorLayout) {

        abstract class LetterSelectorListener {
            /** touchType: 1 down, 3 move, 2 up or cancel. */
            abstract fun onTouchLetter(letter: String?, letterIndex: Int, touchType: Int, enable: Boolean)

            abstract fun enabledDrawLetters(): Boolean
        }

        var letters: Array<String> = emptyArray()
            private set
        var selectedLetter: String? = null
            private set
        internal var verticalCentre = false
        internal var cellHeight = 0f
        internal var columnWidth = 0f
        internal var listener: LetterSelectorListener? = null
        internal val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }

        fun initConfig(context: Context) {
            val density = context.resources.displayMetrics.density
            paint.textSize = 12 * density
            cellHeight = 18 * density
            columnWidth = 24 * density
        }

        fun setSelectorLettersAll(letters: Array<String>) {
            this.letters = letters
        }

        fun setSelectorSelectedLetter(letter: String?) {
            selectedLetter = letter
            layout.invalidate()
        }

        fun setVerticalCentre(centre: Boolean) {
            verticalCentre = centre
        }

        fun requestSelectorLayout() {
            layout.invalidate()
        }

        fun registerLetterSelectorListener(listener: LetterSelectorListener?) {
            this.listener = listener
        }
    }

    private val config = LetterSelectorConfig(this)
    private var showSelector = true

    /** The one column this stand-in draws needs neither of the caller's flags. */
    @Suppress("UNUSED_PARAMETER")
    fun getLetterSelectorConfig(first: Boolean, second: Boolean): LetterSelectorConfig = config

    fun setShowSelector(show: Boolean) {
        showSelector = show
    }

    private fun columnTop(): Float {
        val height = config.letters.size * config.cellHeight
        return if (config.verticalCentre) (this.height - height) / 2 else paddingTop.toFloat()
    }

    private fun isShowing() = showSelector && config.letters.isNotEmpty() && config.cellHeight > 0

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (!isShowing()) {
            return
        }
        val x = width - config.columnWidth / 2
        val top = columnTop()
        config.letters.forEachIndexed { i, letter ->
            val centreY = top + (i + 0.5f) * config.cellHeight
            if (letter == config.selectedLetter) {
                config.paint.color = Color.rgb(0x2F, 0x6F, 0xED)
                canvas.drawCircle(x, centreY, config.cellHeight / 2, config.paint)
                config.paint.color = Color.WHITE
            } else {
                config.paint.color = Color.rgb(0x44, 0x44, 0x44)
            }
            canvas.drawText(letter, x, centreY - (config.paint.ascent() + config.paint.descent()) / 2, config.paint)
        }
    }

    /** The index of the letter row at y; outside letters.indices off the column's ends. */
    private fun indexAt(y: Float) = floor((y - columnTop()) / config.cellHeight).toInt()

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return ev.actionMasked == MotionEvent.ACTION_DOWN && isShowing() &&
                ev.x >= width - config.columnWidth && indexAt(ev.y) in config.letters.indices
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN && !onInterceptTouchEvent(ev)) {
            return false
        }
        val touchType = when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> 1
            MotionEvent.ACTION_MOVE -> 3
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> 2
            else -> return true
        }
        val listener = config.listener ?: return true
        val index = indexAt(ev.y).coerceIn(0, maxOf(0, config.letters.size - 1))
        listener.onTouchLetter(config.letters.getOrNull(index), index, touchType, listener.enabledDrawLetters())
        return true
    }
}
