/*
 * A single float, position, drives the whole drawing: onDraw blends the track and knob colors by
 * it and slides the knob along the track. toggle() flips isNight and calls the listener first. It
 * then animates position from its current value to the new end over 300 ms, reporting each frame,
 * the start and the end to the anim listener. setIsNight sets position at once. Canceling the
 * running animator before starting another keeps a single writer of position.
 */
package com.fenremex.msecurity.common.switchdaynight

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * Day/night theme switch: a sky-blue track with a yellow sun on the left for day, a navy track
 * with a pale moon on the right for night. A tap or toggle() flips it, tells the listener at once
 * and slides the knob, reporting the slide to the anim listener.
 */
class DayNightSwitch @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    var isNight = false
        private set

    private var listener: DayNightSwitchListener? = null
    private var animListener: DayNightSwitchAnimListener? = null
    private var animator: ValueAnimator? = null

    /** Knob position: 0 is day (left), 1 is night (right). */
    private var position = 0f

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val track = RectF()
    private val evaluator = ArgbEvaluator()
    private val density = resources.displayMetrics.density

    init {
        isClickable = true
        // The click listener is set here, so a caller's own setOnClickListener would replace the
        // toggling.
        setOnClickListener { toggle() }
    }

    fun setListener(listener: DayNightSwitchListener) {
        this.listener = listener
    }

    fun setAnimListener(animListener: DayNightSwitchAnimListener) {
        this.animListener = animListener
    }

    /**
     * Jumps to [isNight] without animation; the listener hears of it only if [trigListener].
     */
    fun setIsNight(isNight: Boolean, trigListener: Boolean) {
        // Canceling first stops a running toggle from moving the knob away afterwards; the cancel
        // still fires onAnimEnd on the anim listener.
        animator?.cancel()
        this.isNight = isNight
        position = if (isNight) 1f else 0f
        invalidate()
        if (trigListener) listener?.onSwitch(isNight)
    }

    fun toggle() {
        isNight = !isNight
        // The listener hears the new state before the knob starts to move.
        listener?.onSwitch(isNight)
        animator?.cancel()
        // Starting from the current position lets a second tap mid-slide reverse the knob from
        // where it is.
        animator = ValueAnimator.ofFloat(position, if (isNight) 1f else 0f).apply {
            duration = 300
            addUpdateListener {
                position = it.animatedValue as Float
                animListener?.onAnimValueChanged(position)
                invalidate()
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    animListener?.onAnimStart()
                }

                override fun onAnimationEnd(animation: Animator) {
                    animListener?.onAnimEnd()
                }
            })
            start()
        }
    }

    /**
     * Example at density 2: 128 x 64 px plus padding.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
            resolveSize((64 * density).toInt() + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize((32 * density).toInt() + paddingTop + paddingBottom, heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        val w = (width - paddingLeft - paddingRight).toFloat()
        val h = (height - paddingTop - paddingBottom).toFloat()
        if (w <= 0 || h <= 0) return
        // The track is at most half as tall as it is wide. Example: a 128 x 64 area gives a 128 x
        // 64 track with a radius of 32.
        val trackHeight = minOf(h, w / 2)
        val top = paddingTop + (h - trackHeight) / 2
        track.set(paddingLeft.toFloat(), top, paddingLeft + w, top + trackHeight)
        val radius = trackHeight / 2

        // Example: at position 0.5 the track is the halfway blend of the day and night sky colors.
        val sky = evaluator.evaluate(position, DAY_SKY, NIGHT_SKY) as Int
        paint.color = sky
        canvas.drawRoundRect(track, radius, radius, paint)

        val knobRadius = radius - 3 * density
        // The knob's center travels from one radius in from the left end to one radius in from the
        // right. Example: a 128 px track with radius 32 moves it from 32 to 96 px past track.left.
        val cx = track.left + radius + (track.width() - 2 * radius) * position
        val cy = track.centerY()
        paint.color = evaluator.evaluate(position, SUN, MOON) as Int
        canvas.drawCircle(cx, cy, knobRadius, paint)
        // The bite appears only past halfway, so the knob turns from a disc into a crescent within
        // a single frame.
        if (position > 0.5f) {
            // A sky-colored bite turns the night knob into a crescent.
            paint.color = sky
            // The bite is shifted up and to the right by fractions of the knob radius and covers
            // part of the knob in the current sky color.
            canvas.drawCircle(cx + knobRadius * 0.45f, cy - knobRadius * 0.3f, knobRadius * 0.75f, paint)
        }
    }

    companion object {
        private const val DAY_SKY = 0xFF6EC6FF.toInt()
        private const val NIGHT_SKY = 0xFF1A2340.toInt()
        private const val SUN = 0xFFFFD54F.toInt()
        private const val MOON = 0xFFE0E0E0.toInt()
    }
}
