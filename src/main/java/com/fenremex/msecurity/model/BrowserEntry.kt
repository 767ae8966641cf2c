/*
 * Browser list row that looks up the app name, saved checked preference and icon once, when it is
 * constructed.
 */
package com.fenremex.msecurity.model

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable

import com.fenremex.msecurity.util.Utils

class BrowserEntry(context: Context, var packageName: String) {
    var name: String
    var isChecked: Boolean
    var description: String
    var icon: Drawable

    init {
        // The !! throws if Utils returns null for this package.
        name = Utils.getInstalledAppName(context, packageName)!!
        isChecked = Utils.getBrowserPref(packageName)
        description = "Browser"
        // Keeps the default activity icon when the package is not found, so icon is always
        // assigned.
        var icon: Drawable = context.packageManager.defaultActivityIcon
        try {
            icon = context.packageManager.getApplicationIcon(packageName)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        this.icon = icon
    }
}
