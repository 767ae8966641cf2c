/*
 * attach() lifts the first child of the window's decor view into a SlideLayout and puts the
 * wrapper in its place, so every touch on the screen passes through it. SlideLayout watches
 * touches in onInterceptTouchEvent and takes over once a move goes right past the touch slop.
 * onTouchEvent then shifts the content by translationX. On up or cancel, release() either finishes
 * the activity or springs the content back. The down position, down time and the tracking and
 * dragging flags carry the state of one gesture.
 */
package com.fenremex.msecurity.common.slideactivity

import android.annotation.SuppressLint
import android.app.Activity
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import com.fenremex.msecurity.common.slideactivity.model.SliderConfig

/**
 * Swipe-to-close for an activity: a drag to the right moves the whole screen with the finger;
 * let go past a third of the width (or after a fast fling) and the activity finishes, otherwise
 * the screen springs back.
 */
object Slider {

    /**
     * Wraps the activity's window content, so call it in onCreate; setContentView may come
     * before or after.
     */
    @JvmStatic
    fun attach(activity: Activity, config: SliderConfig) {
        val decor = activity.window.decorView as ViewGroup
        // A decor view with no children yet is left unwrapped.
        val content = decor.getChildAt(0) ?: return
        // A second attach on the same activity keeps the single existing wrapper.
        if (content is SlideLayout) return
        // The content's own layout params are reused, so the wrapped view keeps its size rules.
        val params = content.layoutParams
        decor.removeView(content)
        val slideLayout = SlideLayout(activity, config)
        slideLayout.addView(content, params)
        // Index 0 puts the wrapper in the slot the content held.
        decor.addView(slideLayout, 0, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    @SuppressLint("ViewConstructor")
    private class SlideLayout(private val activity: Activity, config: SliderConfig) : FrameLayout(activity) {

        /**
         * Float.MAX_VALUE makes the edge check always pass, so any down may start a drag; with
         * edge set, only downs within 32 dp of the screen's left edge count.
         */
        private val edgeSize = if (config.edge) 32 * resources.displayMetrics.density else Float.MAX_VALUE
        private val touchSlop = ViewConfiguration.get(activity).scaledTouchSlop
        /**
         * Example at density 2: 2000 px per second.
         */
        private val minFlingVelocity = 1000 * resources.displayMetrics.density
        private var downX = 0f
        private var downY = 0f
        private var downTime = 0L
        private var tracking = false
        private var dragging = false

        private val content get() = getChildAt(0)

        override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.rawX
                    downY = event.rawY
                    downTime = event.eventTime
                    tracking = downX <= edgeSize
                    dragging = false
                }
                MotionEvent.ACTION_MOVE -> if (tracking && !dragging) {
                    val dx = event.rawX - downX
                    val dy = event.rawY - downY
                    // Example with a 16 px slop: a move of 20 right and 10 down starts a drag,
                    // while 20 right and 25 down does not, and neither does any move to the left.
                    if (dx > touchSlop && dx > Math.abs(dy)) dragging = true
                }
            }
            // Returning true takes the rest of the gesture from the child, which receives
            // ACTION_CANCEL, and sends later events to onTouchEvent.
            return dragging
        }

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouchEvent(event: MotionEvent): Boolean {
            when (event.actionMasked) {
                // Reached only when no child took the touch: keep it if it may start a drag.
                MotionEvent.ACTION_DOWN -> {
                    // Reuses the intercept logic to record the down point and run the edge check.
                    onInterceptTouchEvent(event)
                    return tracking
                }
                MotionEvent.ACTION_MOVE -> {
                    if (!dragging) onInterceptTouchEvent(event)
                    // Clamped at 0 so the content never moves left of its place.
                    if (dragging) content?.translationX = Math.max(0f, event.rawX - downX)
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // A gesture that never became a drag leaves the content untouched.
                    if (dragging) release(event)
                    tracking = false
                    dragging = false
                }
            }
            return tracking
        }

        @Suppress("DEPRECATION")
        private fun release(event: MotionEvent) {
            val view = content ?: return
            val dx = view.translationX
            // Clamped to 1 ms so a very fast gesture never divides by zero.
            val elapsed = Math.max(1L, event.eventTime - downTime)
            // Average speed in px/s since the down. Example: 300 px in 200 ms gives 1500.
            val velocity = dx * 1000 / elapsed
            // A cancel always springs back, even past the threshold.
            if (event.actionMasked == MotionEvent.ACTION_UP &&
                (dx > width / 3f || velocity > minFlingVelocity)) {
                // The activity finishes only after the slide-out ends;
                // overridePendingTransition(0, 0) skips the system close animation because the
                // screen has already gone.
                view.animate().translationX(width.toFloat()).setDuration(150).withEndAction {
                    activity.finish()
                    activity.overridePendingTransition(0, 0)
                }.start()
            } else {
                view.animate().translationX(0f).setDuration(150).start()
            }
        }
    }
}
