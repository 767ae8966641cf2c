/*
 * Forwards reads and writes of the anti-keylogger SwitchButton straight to HomeFragment's field,
 * so holders always act on its current value.
 */
package com.fenremex.msecurity.ui.fragment.home

import com.fenremex.msecurity.common.switchbutton.SwitchButton

internal class HandleLicenseSuccessSwitchAntiKeyloggerRef(
        private val fragment: HomeFragment) {
    var switchAntiKeylogger: SwitchButton
        get() = fragment.switchAntiKeylogger
        set(value) {
            fragment.switchAntiKeylogger = value
        }
}
