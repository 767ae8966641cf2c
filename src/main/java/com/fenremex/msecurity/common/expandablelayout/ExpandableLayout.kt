/*
 * A vertical LinearLayout with two children: a header that stays visible and a body that opens and
 * closes by animating its layout height. expand() and collapse() flip isExpanded at once.
 * animateTo() then drives a single ValueAnimator that writes the body's height and the arrow's
 * rotation on every frame. dispatchDraw() paints the arrow over the children from that rotation.
 * The animator field is canceled before a new run starts, so only one run ever writes these
 * values.
 */
package com.fenremex.msecurity.common.expandablelayout

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.fenremex.msecurity.R
import com.fenremex.msecurity.extension.applyInterpolator

/**
 * A header ([parentLayout]) that is always shown, and below it a body ([secondLayout]) that
 * expand() slides open and collapse() slides shut. Both are inflated from the layouts named by
 * `app:expandable_parentLayout` and `app:expandable_secondLayout`; without them each is an empty
 * FrameLayout. A down arrow (the spinner) at the header's right end turns up while expanded.
 */
class ExpandableLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    val parentLayout: View
    val secondLayout: View

    var isExpanded = false
        private set

    private var spinnerColor = Color.DKGRAY
    private var spinnerRotation = 0f
    private val spinnerPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val spinnerPath = Path()
    private val density = resources.displayMetrics.density
    private var animator: ValueAnimator? = null

    init {
        orientation = VERTICAL
        setWillNotDraw(false)
        // Without attrs both ids read 0 and the color keeps its DKGRAY default.
        val a = context.obtainStyledAttributes(attrs, R.styleable.ExpandableLayout)
        val parentRes = a.getResourceId(R.styleable.ExpandableLayout_expandable_parentLayout, 0)
        val secondRes = a.getResourceId(R.styleable.ExpandableLayout_expandable_secondLayout, 0)
        spinnerColor = a.getColor(R.styleable.ExpandableLayout_expandable_spinnerColor, spinnerColor)
        a.recycle()
        val inflater = LayoutInflater.from(context)
        // Inflating with attachToRoot false keeps the layout params of the XML root, read against
        // this LinearLayout; addView below attaches the view.
        parentLayout = if (parentRes != 0) inflater.inflate(parentRes, this, false) else FrameLayout(context)
        secondLayout = if (secondRes != 0) inflater.inflate(secondRes, this, false) else FrameLayout(context)
        addView(parentLayout)
        addView(secondLayout)
        // The body starts closed, matching isExpanded's initial false.
        secondLayout.visibility = View.GONE
    }

    fun setSpinnerColor(color: Int) {
        spinnerColor = color
    }

    /** Redraws the spinner after setSpinnerColor. */
    fun updateSpinner() {
        invalidate()
    }

    fun expand() {
        // A second expand() while the body is open or opening returns here without restarting the
        // animation.
        if (isExpanded) return
        isExpanded = true
        // Measures the body at full width to know the height to open to.
        secondLayout.measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        )
        // Opens from 0 even when a collapse is halfway done, so the body snaps shut before it
        // grows. If the view has not been laid out, width is 0 and the target is the body's height
        // at zero width.
        animateTo(0, secondLayout.measuredHeight, 0f, 180f)
    }

    fun collapse() {
        if (!isExpanded) return
        isExpanded = false
        // Closes from the body's current height, so a collapse during an expand continues from
        // where the body is.
        animateTo(secondLayout.height, 0, 180f, 0f)
    }

    private fun animateTo(fromHeight: Int, toHeight: Int, fromRotation: Float, toRotation: Float) {
        // Canceling fires the old run's onAnimationEnd, which already reads the new isExpanded.
        // When a collapse interrupts, that handler sets GONE, and the next line makes the body
        // visible again.
        animator?.cancel()
        secondLayout.visibility = View.VISIBLE
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = DURATION
            applyInterpolator(ExpandableAnimation.NORMAL)
            addUpdateListener {
                val f = it.animatedValue as Float
                // Example: collapsing from 300 px, at f = 0.5 the height is 150 and the rotation
                // is 90.
                secondLayout.layoutParams.height = (fromHeight + (toHeight - fromHeight) * f).toInt()
                spinnerRotation = fromRotation + (toRotation - fromRotation) * f
                // The height change shows only after requestLayout; invalidate repaints the arrow,
                // which this view draws itself.
                secondLayout.requestLayout()
                invalidate()
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // Back to wrap_content, so the open body follows later content changes.
                    secondLayout.layoutParams.height = LayoutParams.WRAP_CONTENT
                    // This also runs on cancel, so the final state follows the current isExpanded
                    // rather than the point where the run stopped.
                    spinnerRotation = if (isExpanded) 180f else 0f
                    // Only a closed body is hidden; GONE removes it from layout, leaving the
                    // header alone.
                    if (!isExpanded) secondLayout.visibility = View.GONE
                    secondLayout.requestLayout()
                    invalidate()
                }
            })
            start()
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        // The arrow is drawn after the children, so it sits on top of the header's own content.
        super.dispatchDraw(canvas)
        // The arrow sits over the header's right end, vertically centered.
        val size = 6 * density
        // Example at density 2: size is 12 px and the arrow's center is 40 px left of the header's
        // right edge.
        val cx = parentLayout.right - 20 * density
        val cy = parentLayout.top + parentLayout.height / 2f
        spinnerPath.reset()
        // The triangle is built around the origin, pointing down, so the rotation below turns it
        // about its own center.
        spinnerPath.moveTo(-size, -size / 2)
        spinnerPath.lineTo(size, -size / 2)
        spinnerPath.lineTo(0f, size / 2)
        spinnerPath.close()
        spinnerPaint.color = spinnerColor
        canvas.save()
        canvas.translate(cx, cy)
        // At 180 degrees the triangle points up.
        canvas.rotate(spinnerRotation)
        canvas.drawPath(spinnerPath, spinnerPaint)
        canvas.restore()
    }

    companion object {
        private const val DURATION = 250L
    }
}
