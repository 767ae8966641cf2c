/*
 * Forwards reads and writes of the anti-keylogger upgrade button straight to HomeFragment's field,
 * so holders always act on its current value.
 */
package com.fenremex.msecurity.ui.fragment.home

import android.widget.Button

internal class HandleLicenseSuccessAntiKeyloggerUpgradeRef(
        private val fragment: HomeFragment) {
    var buttonGridAntiKeyloggerUpgrade: Button
        get() = fragment.buttonGridAntiKeyloggerUpgrade
        set(value) {
            fragment.buttonGridAntiKeyloggerUpgrade = value
        }
}
