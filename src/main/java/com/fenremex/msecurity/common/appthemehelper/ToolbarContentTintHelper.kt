/*
 * Chooses black or white for toolbar content from the toolbar color through
 * ColorUtils.isColorLight. It applies that color as one shared SRC_IN filter to every menu icon
 * and to the overflow icon.
 */
package com.fenremex.msecurity.common.appthemehelper

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.Menu
import androidx.appcompat.widget.Toolbar
import com.fenremex.msecurity.util.ColorUtils

object ToolbarContentTintHelper {

    /**
     * Tints the menu item icons and the overflow icon so they stand out against
     * [toolbarColor], the toolbar's background: black on a light background, white otherwise
     * (a transparent background counts as dark). Call it after the menu is inflated.
     */
    @JvmStatic
    fun handleOnCreateOptionsMenu(context: Context, toolbar: Toolbar, menu: Menu?, toolbarColor: Int) {
        val contentColor = if (ColorUtils.isColorLight(toolbarColor)) Color.BLACK else Color.WHITE
        // SRC_IN keeps each icon's shape and alpha but replaces its colors, so a multi-colored
        // icon becomes one flat color.
        val filter = PorterDuffColorFilter(contentColor, PorterDuff.Mode.SRC_IN)
        if (menu != null) {
            for (i in 0 until menu.size()) {
                val item = menu.getItem(i)
                // Items with no icon, such as text-only actions, are skipped.
                val icon = item.icon ?: continue
                // mutate() keeps the tint from reaching other users of the same drawable.
                item.icon = icon.mutate().apply { colorFilter = filter }
            }
        }
        // Setting the mutated icon back makes the toolbar use the tinted copy; a null overflow
        // icon is left alone.
        toolbar.overflowIcon?.let { toolbar.overflowIcon = it.mutate().apply { colorFilter = filter } }
    }
}
