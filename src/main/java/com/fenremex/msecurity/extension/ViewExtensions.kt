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

/**
 * Not rounded: 16 dp at density 2.0 gives 32.0 px.
 */
fun View.dp2Px(dp: Int): Float {
    return dp.toFloat() * resources.displayMetrics.density
}
