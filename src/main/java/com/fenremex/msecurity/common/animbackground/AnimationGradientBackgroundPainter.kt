/*
 * Loops a view's background through a list of drawable resources. Each fade goes from the drawable
 * just shown to the next one, wrapping to the start of the list. Each fade lasts a random 2000 to
 * 4500 ms, and the next is scheduled only while the view stays attached.
 */
package com.fenremex.msecurity.common.animbackground

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.TransitionDrawable
import android.os.Handler
import android.view.View
import androidx.core.content.ContextCompat
import java.util.Random

class AnimationGradientBackgroundPainter(
    private val target: View,
    private var drawables: IntArray
) {
    private val context: Context
    /**
     * Handler() binds to the constructing thread's Looper, so the painter must be created on a
     * thread that has one.
     */
    private val handler: Handler = Handler()
    private lateinit var mFirst: Drawable
    private lateinit var mSecond: Drawable
    private val random: Random = Random()

    init {
        context = target.context.applicationContext
    }

    private fun animate(firstDrawable: Int, secondDrawable: Int, duration: Int) {
        var second = secondDrawable
        // Wraps an index past the end to 0; with three drawables fades run 0 to 1, 1 to 2, 2 to 0,
        // then 0 to 1.
        if (second >= drawables.size) {
            second = 0
        }

        mFirst = ContextCompat.getDrawable(context, drawables[firstDrawable])!!
        mSecond = ContextCompat.getDrawable(context, drawables[second])!!

        val transitionDrawable = TransitionDrawable(arrayOf(mFirst, mSecond))
        target.background = transitionDrawable
        // With cross-fade off, the first layer stays opaque while the second fades in over it.
        transitionDrawable.isCrossFadeEnabled = false
        transitionDrawable.startTransition(duration)

        // Schedule the next transition, starting from the drawable just faded in
        val nextFirst = second
        val nextSecond = nextFirst + 1
        // Fires as this fade ends, so transitions run back to back while the target is on screen.
        handler.postDelayed({
            if (target.isAttachedToWindow) animate(nextFirst, nextSecond, randomInt(MIN, MAX))
        }, duration.toLong())
    }

    private fun setDrawables(
        drawables: IntArray,
        firstDrawable: Int,
        secondDrawable: Int
    ) {
        this.drawables = drawables
        mFirst = ContextCompat.getDrawable(context, drawables[firstDrawable])!!
        mSecond = ContextCompat.getDrawable(context, drawables[secondDrawable])!!
    }

    fun start() {
        val randomMs = randomInt(MIN, MAX)
        animate(0, 1, randomMs)
    }

    private fun randomInt(min: Int, max: Int): Int {
        // With MIN and MAX this is nextInt(2501) plus 2000, so results span 2000 to 4500
        // inclusive.
        return random.nextInt(max - min + 1) + min
    }

    companion object {
        const val MIN = 2000
        const val MAX = 4500
    }
}
