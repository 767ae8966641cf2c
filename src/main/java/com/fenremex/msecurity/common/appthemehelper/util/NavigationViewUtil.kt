/*
 * Builds two-state color lists for NavigationView item icons and text: one color for the checked
 * item and one for every other item.
 */
package com.fenremex.msecurity.common.appthemehelper.util

import android.content.res.ColorStateList
import com.google.android.material.navigation.NavigationView

object NavigationViewUtil {

    @JvmStatic
    fun setItemIconColors(navigationView: NavigationView, normalColor: Int, selectedColor: Int) {
        // Replaces any icon tint from the theme or XML; each menu item's checked state picks its
        // color.
        navigationView.itemIconTintList = colors(normalColor, selectedColor)
    }

    /**
     * In colors() the empty state set matches every state, so it must come after state_checked; in
     * the other order every item would get normalColor.
     */
    @JvmStatic
    fun setItemTextColors(navigationView: NavigationView, normalColor: Int, selectedColor: Int) {
        navigationView.itemTextColor = colors(normalColor, selectedColor)
    }

    /** [selectedColor] for the checked item, [normalColor] for the rest. */
    private fun colors(normalColor: Int, selectedColor: Int) = ColorStateList(
        arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
        intArrayOf(selectedColor, normalColor)
    )
}
