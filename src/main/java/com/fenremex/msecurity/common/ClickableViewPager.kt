/*
 * ViewPager that reports single taps to an OnItemClickListener and turns its pages by itself on a
 * timer. Both constructors call setup. setup reads the page count from a resource and attaches a
 * gesture detector that watches touches without consuming them. It also starts a Handler loop that
 * calls next every 6 seconds.
 */
package com.fenremex.msecurity.common

import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.fenremex.msecurity.R

class ClickableViewPager : ViewPager {
    private var mOnItemClickListener: OnItemClickListener? = null

    /**
     * Replaced in setup by the view_pager_page_count resource.
     */
    private var listSize = 4

    constructor(context: Context) : super(context) {
        setup()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setup()
    }

    private fun setup() {
        listSize = resources.getInteger(R.integer.view_pager_page_count)
        val gestureDetector = GestureDetector(context, TapGestureListener())
        setOnTouchListener(OnTouchListener { v: View?, event: MotionEvent ->
            gestureDetector.onTouchEvent(event)
            // Returning false lets ViewPager still handle the event, so swiping keeps working.
            false
        })
        // Advance to the next page every 6 seconds, until the pager has left its window
        val handler = Handler()
        handler.postDelayed(object : Runnable {
            override fun run() {
                try {
                    next()
                    // The loop runs first 6000 ms after construction and stops rescheduling once
                    // the pager is detached.
                    if (isAttachedToWindow) handler.postDelayed(this, 6000)
                } catch (e: Exception) {

                }
            }
        }, 6000)
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener?) {
        mOnItemClickListener = onItemClickListener!!
    }

    fun next() {
        // Wraps around. For example, with listSize 4, item 3 goes to (3 + 1) % 4 = 0.
        currentItem = (currentItem + 1) % listSize
    }

    private inner class TapGestureListener : GestureDetector.SimpleOnGestureListener() {
        /**
         * Fires only for a tap that is not part of a double tap. It reports the page on screen at
         * that moment.
         */
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            if (mOnItemClickListener != null) {
                mOnItemClickListener!!.onItemClick(currentItem)
            }
            return true
        }
    }

    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }
}
