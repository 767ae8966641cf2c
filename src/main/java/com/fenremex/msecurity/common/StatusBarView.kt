/*
 * A plain View whose measured height always comes from DensityUtil's status bar height, while its
 * width takes the usual default size from the parent's measure spec.
 */
package com.fenremex.msecurity.common

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.fenremex.msecurity.util.DensityUtil

/**
 * Spacer as tall as the system status bar. Screens draw edge to edge and color this view with
 * setBackgroundColor to paint behind the status bar.
 */
class StatusBarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Under an UNSPECIFIED width spec the width falls back to suggestedMinimumWidth.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The height always follows the platform's status bar height, whatever the layout says.
        setMeasuredDimension(
            getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
            DensityUtil.getStatusBarHeight(context)
        )
    }
}
