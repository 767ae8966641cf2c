package com.fenremex.msecurity.extension

import android.view.View

fun View.visible() {
    this.visibility = View.VISIBLE
}

fun View.gone() {
    this.visibility = View.GONE
}

fun View.invisible() {
    this.visibility = View.INVISIBLE
}

// Call forms visible(view), gone(view) and invisible(view). The JVM names differ from the
// extensions', whose static methods already take a single View.
@JvmName("visibleOf") fun visible(view: View) = view.visible()
@JvmName("goneOf") fun gone(view: View) = view.gone()
@JvmName("invisibleOf") fun invisible(view: View) = view.invisible()

/**
 * Not rounded: 16 dp at density 2.0 gives 32.0 px.
 */
fun View.dp2Px(dp: Int): Float {
    return dp.toFloat() * resources.displayMetrics.density
}
