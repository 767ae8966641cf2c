/*
 * Keeps a target progress and a displayed value. setProgressCompat clamps the target, then either
 * sets the displayed value at once or animates it over 300 ms from wherever it is. onDraw turns
 * the displayed value into a sweep of 3.6 degrees per unit. Setting the progress property is the
 * same call without animation.
 */
package com.fenremex.msecurity.common.progressindicatorscan

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * Ring that fills clockwise from the top with the scan progress, 0 to 100: a faint full circle
 * as the track and a green arc for the part done.
 */
class ProgressIndicatorScan @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Both paints share this width, and onDraw takes half of it off the radius so the stroke is
     * not clipped at the view's edge.
     */
    private val strokeWidth = 6 * resources.displayMetrics.density
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = this@ProgressIndicatorScan.strokeWidth
        // Semi-transparent white, so the track shows over whatever lies behind the view.
        color = 0x66FFFFFF
    }
    private val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = this@ProgressIndicatorScan.strokeWidth
        strokeCap = Paint.Cap.ROUND
        color = 0xFF00C853.toInt()
    }
    private val oval = RectF()
    private var animator: ValueAnimator? = null

    private var targetProgress = 0

    /** Value drawn right now; trails [progress] while an animation runs. */
    private var shownProgress = 0f

    /**
     * The target progress, clamped to 0..100. Setting it jumps there without animation.
     */
    var progress: Int
        get() = targetProgress
        set(value) = setProgressCompat(value, false)

    fun setProgressCompat(progress: Int, animated: Boolean) {
        // Example: 150 becomes 100 and -5 becomes 0.
        val target = progress.coerceIn(0, MAX)
        // Canceling first leaves shownProgress where the old run stopped, so a new animation
        // starts from the drawn value instead of jumping.
        animator?.cancel()
        targetProgress = target
        if (animated) {
            animator = ValueAnimator.ofFloat(shownProgress, target.toFloat()).apply {
                duration = 300
                addUpdateListener {
                    shownProgress = it.animatedValue as Float
                    invalidate()
                }
                start()
            }
        } else {
            shownProgress = target.toFloat()
            invalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {
        // A circle centered in the view, as large as the shorter side allows.
        val w = width - paddingLeft - paddingRight
        val h = height - paddingTop - paddingBottom
        // Example: a 100 x 80 px view with no padding at density 2 has a 12 px stroke and a radius
        // of 40 - 6 = 34.
        val radius = minOf(w, h) / 2f - strokeWidth / 2
        // A view too small for its stroke draws nothing.
        if (radius <= 0f) return
        val cx = paddingLeft + w / 2f
        val cy = paddingTop + h / 2f
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius)
        canvas.drawOval(oval, trackPaint)
        if (shownProgress > 0f) {
            // -90 starts the arc at the top, and positive sweeps go clockwise, so a value of 25
            // draws a 90 degree quarter ring.
            canvas.drawArc(oval, -90f, 360f * shownProgress / MAX, false, arcPaint)
        }
    }

    companion object {
        private const val MAX = 100
    }
}
