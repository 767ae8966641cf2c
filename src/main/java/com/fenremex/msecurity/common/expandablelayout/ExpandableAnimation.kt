/*
 * Four named interpolation styles; ExpandableLayout always passes NORMAL to applyInterpolator.
 */
package com.fenremex.msecurity.common.expandablelayout

/**
 * Timing of the expand/collapse animation; see extension/AnimatorExtension.kt.
 */
enum class ExpandableAnimation {
    NORMAL,
    ACCELERATE,
    BOUNCE,
    OVERSHOOT
}
