package com.fenremex.msecurity.service.webprotection.listener

/**
 * Callback used to open the system accessibility settings screen.
 */
interface NavigateAccessibilityDialogListener {
    /**
     * This method navigates to Android Accessibility settings
     * to activate the accessibility
     */
    fun navigateToAccessibilitySettingsDialogEvent()
}
