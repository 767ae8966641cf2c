/*
 * Receives the feedback text when the dialog's send button is pressed.
 */
package com.fenremex.msecurity.ui.dialog.feedback

interface FeedbackDialogListener {
    fun onSendButtonClick(message: String)
}
