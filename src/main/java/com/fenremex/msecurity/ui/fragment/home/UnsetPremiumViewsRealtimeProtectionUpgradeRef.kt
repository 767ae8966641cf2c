/*
 * Forwards reads and writes of the real-time protection upgrade button straight to HomeFragment's
 * field, so holders always act on its current value.
 */
package com.fenremex.msecurity.ui.fragment.home

import android.widget.Button

internal class UnsetPremiumViewsRealtimeProtectionUpgradeRef(
        private val fragment: HomeFragment) {
    var buttonGridRealtimeProtectionUpgrade: Button
        get() = fragment.buttonGridRealtimeProtectionUpgrade
        set(value) {
            fragment.buttonGridRealtimeProtectionUpgrade = value
        }
}
