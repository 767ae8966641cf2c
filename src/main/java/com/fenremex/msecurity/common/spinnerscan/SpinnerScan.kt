/*
 * A TextView that holds a list of strings and an index into it. attachDataSource replaces the list
 * and selects the first entry. setSelectedIndex ignores indexes out of range and otherwise shows
 * that entry's text. A click builds a PopupMenu from the list with each position as the item id,
 * so the picked id maps straight back to the index given to the listener. onDraw adds a down arrow
 * in the color set by setNight.
 */
package com.fenremex.msecurity.common.spinnerscan

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.PopupMenu
import androidx.appcompat.widget.AppCompatTextView

/**
 * Shows the chosen entry of a short list (the scan types) with a down arrow. A tap opens the
 * list; picking an entry selects it and notifies the listener. setSelectedIndex selects without
 * notifying.
 */
class SpinnerScan @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    private val items = ArrayList<String>()
    /**
     * Stays 0 for an empty list; getCurrentChosenText then returns an empty string.
     */
    private var currentIndex = 0
    private var listener: OnSpinnerItemSelectedListener? = null
    private val arrowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val arrow = Path()
    private val density = resources.displayMetrics.density

    val selectedIndex: Int
        get() = currentIndex

    init {
        gravity = Gravity.CENTER_VERTICAL
        setSingleLine()
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        // Example at density 2: 16 px, giving padding of 32 left, 16 top and bottom, and 64 right.
        val pad = (8 * density).toInt()
        // The right padding leaves room for the arrow.
        setPadding(pad * 2, pad, pad * 4, pad)
        // Starts in day colors.
        setNight(false)
        setOnClickListener { showList() }
    }

    /**
     * With an empty list the old text and index stay, because setSelectedIndex(0) returns early.
     */
    fun attachDataSource(list: List<String>) {
        items.clear()
        items.addAll(list)
        setSelectedIndex(0)
    }

    fun setSelectedIndex(index: Int) {
        if (index < 0 || index >= items.size) return
        currentIndex = index
        text = items[index]
    }

    fun setOnSpinnerItemSelectedListener(listener: OnSpinnerItemSelectedListener) {
        this.listener = listener
    }

    fun getCurrentChosenText(): String = items.getOrElse(currentIndex) { "" }

    /**
     * Night uses light text and arrow on a dark box, day the opposite.
     */
    fun setNight(isNight: Boolean) {
        val background = if (isNight) 0xFF2B2B2B.toInt() else 0xFFF0F0F0.toInt()
        val foreground = if (isNight) Color.WHITE else 0xFF202020.toInt()
        setBackgroundColor(background)
        setTextColor(foreground)
        arrowPaint.color = foreground
        invalidate()
    }

    /**
     * Same as setNight.
     */
    fun setTheme(isNight: Boolean) {
        setNight(isNight)
    }

    private fun showList() {
        if (items.isEmpty()) return
        val popup = PopupMenu(context, this)
        // The menu is rebuilt on every tap, so it always reflects the current list.
        items.forEachIndexed { i, item -> popup.menu.add(0, i, i, item) }
        popup.setOnMenuItemClickListener { menuItem ->
            val position = menuItem.itemId
            setSelectedIndex(position)
            listener?.onItemSelected(this, null, position, position.toLong())
            true
        }
        popup.show()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val size = 5 * density
        // Example at density 2: size is 10 and the arrow, 20 px wide and 10 px tall, is centered
        // 34 px from the right edge, inside the 64 px right padding.
        val cx = width - 12 * density - size
        val cy = height / 2f
        arrow.reset()
        arrow.moveTo(cx - size, cy - size / 2)
        arrow.lineTo(cx + size, cy - size / 2)
        arrow.lineTo(cx, cy + size / 2)
        arrow.close()
        canvas.drawPath(arrow, arrowPaint)
    }
}
