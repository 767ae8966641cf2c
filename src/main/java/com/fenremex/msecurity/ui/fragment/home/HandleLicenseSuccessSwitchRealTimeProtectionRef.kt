/*
 * Forwards reads and writes of the real-time protection SwitchButton straight to HomeFragment's
 * field, so holders always act on its current value.
 */
package com.fenremex.msecurity.ui.fragment.home

import com.fenremex.msecurity.common.switchbutton.SwitchButton

internal class HandleLicenseSuccessSwitchRealTimeProtectionRef(
        private val fragment: HomeFragment) {
    var switchRealTimeProtection: SwitchButton
        get() = fragment.switchRealTimeProtection
        set(value) {
            fragment.switchRealTimeProtection = value
        }
}
