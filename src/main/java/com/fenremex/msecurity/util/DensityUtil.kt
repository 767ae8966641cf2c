/*
 * Exposes the status bar height under a density helper by delegating to Utils.
 */
package com.fenremex.msecurity.util

import android.content.Context

object DensityUtil {

    /**
     * Status bar height in pixels, or 0 when the platform does not define it.
     */
    @JvmStatic
    fun getStatusBarHeight(context: Context): Int = Utils.getStatusBarHeight(context)
}
