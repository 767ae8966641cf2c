/*
 * Colour helpers: a brightness test on a packed ARGB int, and a tint that recolours an ImageView.
 */
package com.fenremex.msecurity.util

import android.graphics.Color
import android.graphics.PorterDuff
import android.widget.ImageView

object ColorUtils {

    /**
     * True when the color is light enough to need dark content (icons, text) on top of it. Alpha
     * is ignored, so a fully transparent color counts as black, that is dark.
     */
    @JvmStatic
    fun isColorLight(color: Int): Boolean {
        // Weighted luminance over 255 gives brightness from 0 to 1. For example, pure red gives
        // 0.299, so darkness is 0.701 and the colour is dark, while yellow gives darkness about
        // 0.11 and is light.
        val darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) +
                0.114 * Color.blue(color)) / 255
        return darkness < 0.4
    }

    /**
     * Paints the image's opaque pixels in the given color.
     */
    @JvmStatic
    fun setColorFilterImageView(imageView: ImageView, color: Int) {
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN)
    }
}
