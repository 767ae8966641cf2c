/*
 * Sets an animator's interpolator from the ExpandableAnimation choice used by the expandable
 * layout.
 */
package com.fenremex.msecurity.extension

import android.animation.Animator
import android.view.animation.AccelerateInterpolator
import android.view.animation.BounceInterpolator
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator
import com.fenremex.msecurity.common.expandablelayout.ExpandableAnimation

fun Animator.applyInterpolator(liftAnimation: ExpandableAnimation) {
    // NORMAL gives constant speed, ACCELERATE starts slow and speeds up, BOUNCE bounces at the
    // end, and OVERSHOOT passes the target and then settles back. Any interpolator set earlier is
    // replaced.
    when (liftAnimation) {
        ExpandableAnimation.NORMAL -> this.interpolator = LinearInterpolator()
        ExpandableAnimation.ACCELERATE -> this.interpolator = AccelerateInterpolator()
        ExpandableAnimation.BOUNCE -> this.interpolator = BounceInterpolator()
        ExpandableAnimation.OVERSHOOT -> this.interpolator = OvershootInterpolator()
    }
}
