/*
 * Collects helpers for status bar icon contrast, status bar background and toolbar icon tint, each
 * guarded by the API level it needs.
 */
package com.fenremex.msecurity.ui.activity

import android.app.Activity
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.os.Build
import android.view.View
import androidx.appcompat.widget.Toolbar
import com.fenremex.msecurity.common.StatusBarView
import com.fenremex.msecurity.util.ColorUtils

abstract class BaseActivity : DataBindingActivity() {
    fun setLightStatusbar(enabled: Boolean?) {
        setLightStatusbar(this, enabled!!)
    }

    fun setLightStatusbar(activity: Activity, lightStatusBar: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decor = activity.window.decorView
            // Only the light-status-bar bit is set or cleared, and every other visibility flag is
            // kept; below M the call does nothing.
            var flags = decor.systemUiVisibility
            if (lightStatusBar) {
                flags = flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else {
                flags = flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            }
            decor.systemUiVisibility = flags
        }
    }

    fun setLightStatusbarAuto(bgColor: Int) {
        // When ColorUtils.isColorLight returns true, the light-status-bar flag is set, which draws
        // dark icons.
        setLightStatusbar(ColorUtils.isColorLight(bgColor))
    }

    fun setStatusbarColor(color: Int, statusBarView: StatusBarView?) {
        // Nothing happens below KitKat or without a view; icon contrast is adjusted only from
        // Lollipop on, and takes effect only from M through setLightStatusbar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && statusBarView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setLightStatusbarAuto(color)
                statusBarView.setBackgroundColor(color)
            } else {
                // Below Lollipop only the view color is changed
                statusBarView.setBackgroundColor(color)
            }
        }
    }

    fun setNavigationIconColor(toolbar: Toolbar, color: Int) {
        // navigationIcon must be set, or the !! throws; Q and later use BlendModeColorFilter,
        // older levels the PorterDuff overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            toolbar.navigationIcon!!.colorFilter = BlendModeColorFilter(color, BlendMode.SRC_ATOP)
        } else {
            toolbar.navigationIcon!!.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        }
    }
}
