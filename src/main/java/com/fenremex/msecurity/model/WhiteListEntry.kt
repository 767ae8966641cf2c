/*
 * Whitelist row: app icon, path, file and package names, checked state.
 */
package com.fenremex.msecurity.model

import android.graphics.drawable.Drawable

class WhiteListEntry(var icon: Drawable, var pathName: String, var fileName: String, var packageName: String, var isChecked: Boolean)
