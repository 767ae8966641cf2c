/*
 * Shows a rating prompt that branches on the star value. Ratings at or above the builder's
 * threshold open the Play Store rating page and record an opt-out. Lower ratings replace the
 * prompt with a feedback form whose text is sent through Utils. Night mode recolors the text, and
 * every button ends by dismissing the dialog.
 */
package com.fenremex.msecurity.ui.dialog.rate

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Window
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.fenremex.msecurity.R
import com.fenremex.msecurity.databinding.DialogRateBinding
import com.fenremex.msecurity.extension.gone
import com.fenremex.msecurity.extension.visible
import com.fenremex.msecurity.ui.dialog.rate.builder.Rate
import com.fenremex.msecurity.util.Utils

class RateDialog(
    context: Context,
    private val rate: Rate,
    private var isNight: Boolean,
    style: Int

) : Dialog(context, style), RatingBar.OnRatingBarChangeListener {
    /**
     * Created in onCreate; the lateinit view fields below are assigned from it only in setViews,
     * so touching them earlier throws.
     */
    private lateinit var binding: DialogRateBinding
    private lateinit var textNever: TextView
    private lateinit var textNotNow: TextView
    private lateinit var textFeedbackTitle: TextView
    private lateinit var ratingBar: RatingBar
    private lateinit var editTextFeedback: EditText
    private lateinit var textRateQuestion: TextView
    private lateinit var linearFeedbackButtons: LinearLayout
    private lateinit var textCancel: TextView
    private lateinit var textRateSubmit: TextView
    private lateinit var relativeDialog: RelativeLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        binding = DialogRateBinding.inflate(LayoutInflater.from(context))
        setContentView(binding.root)
        // setViews must run before setTheme, which reads the lateinit views.
        setViews()
        setTheme()
        // Outside touches dismiss the dialog only when the builder's cancelable flag is set.
        setCanceledOnTouchOutside(rate.cancelable)
    }

    private fun setViews() {
        textNever = binding.textRateNever
        textNotNow = binding.textRateNotNow
        textFeedbackTitle = binding.textFeedbackTitle
        ratingBar = binding.ratingBar
        editTextFeedback = binding.editTextFeedback
        textRateQuestion = binding.textRateQuestion
        linearFeedbackButtons = binding.linearFeedbackButtons
        textCancel = binding.textRateCancel
        textRateSubmit = binding.textRateSubmit
        relativeDialog = binding.relativeDialog

        // Never stores the opt-out flag before closing; Not now and Cancel only dismiss.
        textNever.setOnClickListener {
            activateNever()
            dismiss()
        }
        textNotNow.setOnClickListener {
            dismiss()
        }

        textCancel.setOnClickListener {
            dismiss()
        }

        // Sends the text as typed, even when empty, then closes.
        textRateSubmit.setOnClickListener {
            Utils.sendFeedback(context, editTextFeedback.text.toString())
            dismiss()
        }

        ratingBar.onRatingBarChangeListener =
            RatingBar.OnRatingBarChangeListener { ratingBar, rating, fromUser ->
                onRatingChanged(ratingBar, rating, fromUser)
            }
    }

    /**
     * 'Never' button
     */
    private fun activateNever() {
        // The same key is set by the Never button and by a high rating.
        Utils.setBoolean("rate_dialog_never", true)
    }

    override fun onRatingChanged(ratingBar: RatingBar?, rating: Float, fromUser: Boolean) {
        // With a threshold of 3, a rating of 3.0 opens the store page and sets the opt-out, while
        // 2.5 switches to feedback. fromUser is not checked, and the dialog stays open in both
        // cases.
        if (rating >= rate.threshold) {
            Utils.rateAppOnGooglePlay(context)
            activateNever()
        } else {
            displayFeedback()
        }
    }

    /**
     * Swaps the rating screen for the feedback form by hiding the rating controls and showing the
     * title, text field and button row.
     */
    private fun displayFeedback() {
        gone(textNever)
        gone(textNotNow)
        gone(ratingBar)
        gone(textRateQuestion)
        visible(textFeedbackTitle)
        visible(editTextFeedback)
        visible(linearFeedbackButtons)
    }

    /**
     * Only night mode recolors; day mode keeps the layout's own colors.
     */
    private fun setTheme() {
        if (isNight) {
            textRateQuestion.setTextColor(Color.WHITE)
            textFeedbackTitle.setTextColor(Color.WHITE)

            val wordColor = ContextCompat.getColor(context, R.color.blue_normal_for_dark)

            textNever.setTextColor(wordColor)
            textNotNow.setTextColor(wordColor)
            textCancel.setTextColor(wordColor)
            textRateSubmit.setTextColor(wordColor)
        }
    }
}
