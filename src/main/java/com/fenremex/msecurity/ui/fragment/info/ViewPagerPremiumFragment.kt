/*
 * Renders one premium feature page: it picks a header and a body string by the page index in its
 * arguments and, when the theme flag is set, colours the header for night or day mode. The two
 * string lists are built in the same order, so one index selects a matching pair. Any failure
 * while filling the text is printed, and the inflated view is still returned.
 */
package com.fenremex.msecurity.ui.fragment.info

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment

import com.fenremex.msecurity.R
import com.fenremex.msecurity.databinding.ItemPremiumBinding
import com.fenremex.msecurity.util.Utils

import java.util.ArrayList

class ViewPagerPremiumFragment : Fragment() {
    private var binding: ItemPremiumBinding? = null

    // Kept in the arguments, so a page that the system re-creates keeps it.
    private val isThemeEnabled: Boolean
        get() = arguments?.getBoolean("is_theme_enabled") ?: false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Both lists stay empty when no context is attached, so the lookups below throw and are
        // caught.
        var header : List<String> = ArrayList()
        var body : List<String> = ArrayList()
        context?.let {
            header = listOf(
                it.getString(R.string.premium_realtime_protection),
                it.getString(R.string.premium_anti_keylogger),
                it.getString(R.string.premium_automatic_updates),
                it.getString(R.string.premium_technical_support)
            )
            body = listOf(
                it.getString(R.string.premium_real_time_context),
                it.getString(R.string.premium_anti_keylogger_context),
                it.getString(R.string.premium_automatic_updates_context),
                it.getString(R.string.premium_technical_support_context)
            )
        }
        binding = DataBindingUtil.inflate(
            inflater,
            R.layout.item_premium,
            container,
            false
        )
        // Without arguments the first page is shown. An index of four or more throws
        // IndexOutOfBoundsException, which is caught below and leaves the layout's own text in
        // place.
        val pos = if (arguments != null) requireArguments().getInt("pos", 0) else 0
        try {
            binding!!.textPremiumHeader.setText(header.get(pos))
            binding!!.textPremiumContent.setText(body.get(pos))
            if (isThemeEnabled) {
                // Reads the stored night flag and treats a missing value as day mode.
                val isNight = Utils.getBoolean("is_night", false)

                if (isNight) {
                    binding!!.textPremiumHeader.setTextColor(Color.WHITE)
                } else {
                    binding!!.textPremiumHeader.setTextColor(Color.BLACK)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return binding!!.root
    }
}
