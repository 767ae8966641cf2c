/*
 * A CompoundButton that draws itself from isChecked and isEnabled alone. The checked state changes
 * through the setChecked override, which repaints. toggle() and a click go through
 * toggle(Boolean), which also calls the SwitchButton listener. onMeasure asks for 48 x 28 dp plus
 * padding. onDraw fits a full-width track into the space, at most 1/1.7 as tall as it is wide.
 */
package com.fenremex.msecurity.common.switchbutton

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.CompoundButton

/**
 * On/off switch drawn as a rounded track with a round thumb: green track with the thumb on the
 * right when checked, gray track with the thumb on the left when not.
 *
 * setChecked and `isChecked = x` change the state silently. toggle(), toggle(Boolean) and a tap
 * change it and notify the [OnCheckedChangeListener]. A disabled switch ignores touches, so they
 * reach the parent (the feature tile or drawer row handles them).
 */
class SwitchButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : CompoundButton(context, attrs, defStyleAttr) {

    interface OnCheckedChangeListener {
        fun onCheckedChanged(view: SwitchButton, isChecked: Boolean)
    }

    /**
     * This is the switch's own listener type, kept apart from CompoundButton's listener.
     */
    private var switchListener: SwitchButton.OnCheckedChangeListener? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val track = RectF()
    private val density = resources.displayMetrics.density

    init {
        // Clearing the theme's background and button drawable leaves only the shapes from onDraw.
        background = null
        buttonDrawable = null
        isClickable = true
    }

    fun setOnCheckedChangeListener(listener: SwitchButton.OnCheckedChangeListener) {
        switchListener = listener
    }

    override fun setChecked(checked: Boolean) {
        super.setChecked(checked)
        invalidate()
    }

    override fun toggle() {
        toggle(true)
    }

    /**
     * Flips the state and notifies the listener. The change is shown at once; [animate] is
     * accepted for the callers' sake and has no visible effect.
     */
    fun toggle(animate: Boolean) {
        isChecked = !isChecked
        // The listener runs after the flip, so it reads the new state.
        switchListener?.onCheckedChanged(this, isChecked)
    }

    override fun performClick(): Boolean {
        // Toggles only; click listeners set on the switch are not called.
        toggle()
        // Returns true to report the click as handled.
        return true
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        return super.onTouchEvent(event)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Example at density 2: 96 x 56 px plus padding; resolveSize lets an EXACTLY spec override
        // this and caps it under AT_MOST.
        setMeasuredDimension(
            resolveSize((48 * density).toInt() + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize((28 * density).toInt() + paddingTop + paddingBottom, heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        val w = (width - paddingLeft - paddingRight).toFloat()
        val h = (height - paddingTop - paddingBottom).toFloat()
        if (w <= 0 || h <= 0) return
        // Example: a 96 x 56 area gives a track 96 wide and 56 tall, since 96 / 1.7 is about 56.5.
        val trackHeight = minOf(h, w / 1.7f)
        val top = paddingTop + (h - trackHeight) / 2
        track.set(paddingLeft.toFloat(), top, paddingLeft + w, top + trackHeight)
        val radius = trackHeight / 2
        // A disabled switch draws track and thumb at 110 of 255 opacity.
        val alpha = if (isEnabled) 255 else 110

        paint.color = if (isChecked) COLOR_ON else COLOR_OFF
        // Alpha is set after the color, because setting the color also replaces the alpha.
        paint.alpha = alpha
        canvas.drawRoundRect(track, radius, radius, paint)

        // The thumb leaves a 2 dp ring of track around it.
        val thumbRadius = radius - 2 * density
        // The thumb's center sits one track radius in from either end, so the thumb jumps between
        // ends with no in-between position.
        val cx = if (isChecked) track.right - radius else track.left + radius
        paint.color = Color.WHITE
        paint.alpha = alpha
        canvas.drawCircle(cx, track.centerY(), thumbRadius, paint)
    }

    companion object {
        private const val COLOR_ON = 0xFF43A047.toInt()
        private const val COLOR_OFF = 0xFFB0B0B0.toInt()
    }
}
