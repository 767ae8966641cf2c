/*
 * Serializable app record; Java callers can omit trailing defaulted arguments.
 */
package com.fenremex.msecurity.model

import java.io.Serializable

class AppInfo @JvmOverloads constructor(var sourceDir: String, var packageName: String = "", var isKeyboard: Boolean = false) :
    Serializable
