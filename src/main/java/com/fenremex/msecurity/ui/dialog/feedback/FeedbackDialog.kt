/*
 * A titleless dialog with a text box and two buttons for entering feedback. Send hands the typed
 * text to FeedbackDialogListener and then closes the dialog. Back closes it without calling the
 * listener. Views are bound in onCreate, so the button handlers exist only once the dialog has
 * been created.
 */
package com.fenremex.msecurity.ui.dialog.feedback

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Window
import android.widget.Button
import android.widget.EditText

import com.fenremex.msecurity.databinding.DialogFeedbackBinding

class FeedbackDialog(
    context: Context,
    style: Int,
    val feedbackDialogListener: FeedbackDialogListener
) : Dialog(context, style) {

    private lateinit var binding: DialogFeedbackBinding
    private lateinit var buttonBack: Button
    private lateinit var buttonSend: Button
    private lateinit var editTextFeedback: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The window feature must be requested before setContentView, or Android rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        binding = DialogFeedbackBinding.inflate(LayoutInflater.from(context))
        setContentView(binding.root)
        setViews()
    }

    private fun setViews() {
        buttonBack = binding.buttonBack
        buttonSend = binding.buttonSend
        editTextFeedback = binding.editTextFeedback

        // The text is fixed to black whatever the theme.
        editTextFeedback.setTextColor(Color.BLACK)

        buttonBack.setOnClickListener {
            dismiss()
        }

        buttonSend.setOnClickListener {
            // The text is passed as typed, even if empty, and the dialog closes right after the
            // call.
            feedbackDialogListener.onSendButtonClick(editTextFeedback.text.toString())
            dismiss()
        }
    }
}
