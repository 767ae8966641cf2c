package com.fenremex.msecurity.service.webprotection.listener

/**
 * Callback that asks the implementer to show the accessibility prompt.
 */
interface WebProtectionAccessibilityDialogListener {
    /**
     * This method displays a dialog that takes the user to accessibility settings to enable accessibility
     */
    fun displayAccessibilityDialog()
}
