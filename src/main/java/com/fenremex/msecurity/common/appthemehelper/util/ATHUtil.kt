/*
 * Reads a toolbar's color only when its background is a ColorDrawable; a null toolbar, a gradient
 * or an image all give 0.
 */
package com.fenremex.msecurity.common.appthemehelper.util

import android.graphics.drawable.ColorDrawable
import androidx.appcompat.widget.Toolbar

object ATHUtil {

    /**
     * The toolbar's background color when it is a plain color, else 0 (transparent).
     */
    @JvmStatic
    fun getToolbarBackgroundColor(toolbar: Toolbar?): Int =
        (toolbar?.background as? ColorDrawable)?.color ?: 0
}
