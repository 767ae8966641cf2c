package com.fenremex.msecurity.util

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View
import android.view.ViewGroup
import androidx.core.view.animation.PathInterpolatorCompat
import androidx.core.view.children

/**
 * Plays one shared bounce animation on a view and, for a view group, on its direct children.
 */
class AnimUtils {

    /**
     * Creates a compound overshoot & bring back animation when a new view comes in.
     * Child views of a view group are animated along with it.
     */
    internal fun View.bounceAnimation() {
        val anim = AnimatorSet()

        // The view rises from 60px below, overshoots 15px above, then settles at 0. Its height
        // shrinks from 130% to normal size.
        anim.playTogether(
            ObjectAnimator.ofFloat(this, "translationY", 60f, -15f, 0f),
            ObjectAnimator.ofFloat(this, "scaleY", 1.3f, 1f)
        )

        if (this is ViewGroup) {
            for (child in children) {
                // Children join the same set, so they start with the parent and share its delay,
                // duration and interpolator. Their height grows from 70% instead.
                anim.playTogether(
                    ObjectAnimator.ofFloat(child, "translationY", 60f, -15f, 0f),
                    ObjectAnimator.ofFloat(child, "scaleY", 0.7f, 1f)
                )
            }
        }

        // Set on the whole set, so it overrides each child animator's interpolator.
        anim.interpolator = PathInterpolatorCompat.create(0.53f, 0.995f)
        anim.startDelay = 100
        anim.duration = 700
        anim.start()
    }

}
