/*
 * Shows detected threats in a RecyclerView, each row an expandable layout whose header holds the
 * threat name, the app name and a circle-cropped icon, and whose second part holds the package
 * name, the install date and the shared scan date. Binding looks the package up through
 * PackageManager; if it is not installed, the row falls back to the base file name and a blank
 * install date. Tapping the header toggles expansion, and the take-action button opens a dialog
 * whose three choices each remove the row from listThreatInfo before handing the ThreatInfo to
 * ThreatInfoAdapterListener. One night flag is shared by all rows, and setIsNight rebinds them so
 * setTheme recolours each.
 */
package com.fenremex.msecurity.ui.activity.threatlist.adapter

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.fenremex.msecurity.R
import com.fenremex.msecurity.databinding.AdapterThreatInfoBinding
import com.fenremex.msecurity.extension.gone
import com.fenremex.msecurity.extension.visible
import com.fenremex.msecurity.model.AppInfo
import com.fenremex.msecurity.model.ThreatInfo
import com.fenremex.msecurity.util.Utils

/**
 * listThreatInfo is changed in place by remove and removeAll, and the same scanDate string is
 * shown as the found date on every row.
 */
class ThreatInfoAdapter(
    private val context: Context,
    var listThreatInfo: MutableList<ThreatInfo>,
    var scanDate: String?,
    private var isNight: Boolean,
    val threatInfoAdapterListener: ThreatInfoAdapterListener
) : RecyclerView.Adapter<ThreatInfoAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // adapter_threat_info is the layout that generates AdapterThreatInfoBinding.
        val binding = DataBindingUtil.inflate<AdapterThreatInfoBinding>(
            LayoutInflater.from(parent.context),
            R.layout.adapter_threat_info, parent, false
        )

        return ViewHolder(binding)

    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Reads the item at the holder's current adapter position rather than the position
        // argument.
        holder.bind(listThreatInfo[holder.adapterPosition])

    }

    override fun getItemCount(): Int = listThreatInfo.size

    fun setIsNight(isNight: Boolean) {
        this.isNight = isNight
        // Without the full rebind, rows already on screen would keep the colours of the old theme
        // until recycled.
        this.notifyDataSetChanged()
    }

    /**
     * position must be in 0 until size, or removeAt throws IndexOutOfBoundsException.
     */
    fun remove(position: Int) {
        listThreatInfo.removeAt(position)
        notifyItemRemoved(position)
        // Later rows are rebound so their holders report shifted positions; the count passed is
        // the new list size.
        notifyItemRangeChanged(position, listThreatInfo.size)
    }

    /**
     * Only clears the list and sends no notification, so callers must notify the adapter
     * themselves.
     */
    fun removeAll() {
        listThreatInfo.clear()
    }

    /**
     * Inner, so it reads the adapter's context, isNight, scanDate and listener directly.
     */
    inner class ViewHolder(val binding: AdapterThreatInfoBinding) :
        RecyclerView.ViewHolder(binding.root),
        View.OnClickListener {
        fun bind(threatInfo: ThreatInfo) {

            // Header views are found in parentLayout and detail views in secondLayout, looked up
            // again on every bind.
            binding.expandableLayout.parentLayout.findViewById<TextView>(R.id.text_threat_name).text =
                threatInfo.threat

            // getPackageInfo throws NameNotFoundException when the package is not installed, and
            // any such throw inside this block switches the row to the fallback below.
            try {
                binding.expandableLayout.parentLayout.findViewById<TextView>(R.id.text_app_name).text =
                    Utils.getInstalledAppName(context, threatInfo.packageName)

                Glide.with(context)
                    .load(Utils.getApplicationIcon(context, AppInfo(threatInfo.fileName, threatInfo.packageName)))
                    .apply(RequestOptions.circleCropTransform()).fitCenter().into(
                        binding.expandableLayout.parentLayout.findViewById(
                            R.id.image_app
                        )
                    )

                // firstInstallTime is in milliseconds since the epoch; flags 0 asks for no extra
                // package data.
                val installTime =
                    context.packageManager.getPackageInfo(threatInfo.packageName, 0).firstInstallTime
                binding.expandableLayout.secondLayout.findViewById<TextView>(R.id.text_install_date).text =
                    Utils.formatDate(context, installTime, false)

            } catch (e: PackageManager.NameNotFoundException) {
                // Package is not installed: show the file name instead of the app name
                e.printStackTrace()
                binding.expandableLayout.parentLayout.findViewById<TextView>(R.id.text_app_name).text =
                    Utils.getBaseFileName(threatInfo.fileName)
                // No install date either, whatever the recycled row showed before.
                binding.expandableLayout.secondLayout.findViewById<TextView>(R.id.text_install_date).text = ""
                // The icon is loaded the same way as for an installed app, so a row still gets an
                // image from the same Utils call.
                Glide.with(context)
                    .load(Utils.getApplicationIcon(context, AppInfo(threatInfo.fileName, threatInfo.packageName)))
                    .apply(RequestOptions.circleCropTransform()).fitCenter().into(
                        binding.expandableLayout.parentLayout.findViewById(
                            R.id.image_app
                        )
                    )
            }

            // Both branches are needed because views are recycled: a row with an empty packageName
            // must hide a block a previous row showed.
            if (threatInfo.packageName.isNotEmpty()) {
                binding.expandableLayout.secondLayout.findViewById<LinearLayout>(R.id.linear_package_info)
                    .visible()
                binding.expandableLayout.secondLayout.findViewById<TextView>(R.id.text_package_name).text =
                    threatInfo.packageName
            } else {
                binding.expandableLayout.secondLayout.findViewById<LinearLayout>(R.id.linear_package_info)
                    .gone()
            }

            binding.expandableLayout.secondLayout.findViewById<TextView>(R.id.text_date_found).text =
                scanDate

            // The listener is replaced on each bind, so a recycled header toggles only its current
            // row.
            binding.expandableLayout.parentLayout.setOnClickListener {
                if (binding.expandableLayout.isExpanded) binding.expandableLayout.collapse() else binding.expandableLayout.expand()
            }

            // The closure captures this bind's threatInfo, so the dialog acts on the item shown
            // when the button was pressed.
            binding.expandableLayout.secondLayout.findViewById<FrameLayout>(R.id.button_take_action)
                .setOnClickListener {
                    handleTakeAction(threatInfo)
                }

            setTheme()

        }

        override fun onClick(v: View) {

        }

        /**
         * Each choice removes the row first and then calls the listener, so the listener runs
         * after the list no longer holds the item. adapterPosition is read when the button is
         * tapped, not when the dialog opens, so earlier removals are already reflected.
         */
        fun handleTakeAction(threatInfo: ThreatInfo) {
            val dialog = MaterialDialog(context)
            dialog.title(R.string.threat_info_adapter_dialog_title)
            // A choice made after the row is gone (a second dialog on the same row) does nothing.
            dialog.positiveButton(R.string.save_to_whitelist) {
                // Example: with rows A, B, C, removing A before B's choice makes B's
                // adapterPosition 0, which is the index remove then uses.
                if (adapterPosition == RecyclerView.NO_POSITION) return@positiveButton
                remove(adapterPosition)
                threatInfoAdapterListener.saveToWhiteList(threatInfo)
            }
            dialog.negativeButton(R.string.set_as_false_positive) {
                if (adapterPosition == RecyclerView.NO_POSITION) return@negativeButton
                remove(adapterPosition)
                threatInfoAdapterListener.setAsFalsePositive(threatInfo)
            }
            dialog.neutralButton(R.string.delete_threat) {
                if (adapterPosition == RecyclerView.NO_POSITION) return@neutralButton
                remove(adapterPosition)
                threatInfoAdapterListener.deleteThreat(threatInfo)
            }
            dialog.show()
        }

        /**
         * Every colour is set in both branches so a recycled row never keeps the other theme's
         * colours.
         */
        private fun setTheme() {

            val colorLightGray = ContextCompat.getColor(context, R.color.light_gray_2)
            val colorGray = ContextCompat.getColor(context, R.color.gray_color)
            val colorGrayDark = ContextCompat.getColor(context, R.color.gray_dark)
            val colorGrayDark5 = ContextCompat.getColor(context, R.color.gray_dark_5)
            val colorBlackDark = ContextCompat.getColor(context, R.color.black_dark)


            if (isNight) {
                binding.expandableLayout.parentLayout.setBackgroundColor(colorBlackDark)
                binding.expandableLayout.parentLayout.findViewById<TextView>(R.id.text_app_name)
                    .setTextColor(Color.WHITE)

                binding.expandableLayout.parentLayout.findViewById<TextView>(R.id.text_threat_name)
                    .setTextColor(colorGray)

                // The spinner colour is set and then updateSpinner is called, the same pair as in
                // the day branch.
                binding.expandableLayout.setSpinnerColor(colorGray)
                binding.expandableLayout.updateSpinner()

                // This parent_layout is looked up inside secondLayout and is the background of the
                // details part, not the header.
                binding.expandableLayout.secondLayout.findViewById<ConstraintLayout>(R.id.parent_layout)
                    .setBackgroundColor(colorGrayDark5)
                binding.expandableLayout.secondLayout.findViewById<TextView>(R.id.text_package_title)
                    .setTextColor(Color.WHITE)
                binding.expandableLayout.secondLayout.findViewById<TextView>(R.id.text_package_name)
                    .setTextColor(Color.WHITE)
                binding.expandableLayout.secondLayout.findViewById<TextView>(R.id.text_date_found_title)
                    .setTextColor(Color.WHITE)
                binding.expandableLayout.secondLayout.findViewById<TextView>(R.id.text_date_found)
                    .setTextColor(Color.WHITE)
                binding.expandableLayout.secondLayout.findViewById<TextView>(R.id.text_install_date_title)
                    .setTextColor(Color.WHITE)
                binding.expandableLayout.secondLayout.findViewById<TextView>(R.id.text_install_date)
                    .setTextColor(Color.WHITE)
            } else {
                binding.expandableLayout.parentLayout.setBackgroundColor(Color.WHITE)
                binding.expandableLayout.parentLayout.findViewById<TextView>(R.id.text_app_name)
                    .setTextColor(Color.BLACK)

                binding.expandableLayout.parentLayout.findViewById<TextView>(R.id.text_threat_name)
                    .setTextColor(colorGrayDark)

                binding.expandableLayout.setSpinnerColor(colorBlackDark)
                binding.expandableLayout.updateSpinner()
                binding.expandableLayout.secondLayout.findViewById<ConstraintLayout>(R.id.parent_layout)
                    .setBackgroundColor(colorLightGray)
                binding.expandableLayout.secondLayout.findViewById<TextView>(R.id.text_package_title)
                    .setTextColor(Color.BLACK)
                binding.expandableLayout.secondLayout.findViewById<TextView>(R.id.text_package_name)
                    .setTextColor(Color.BLACK)
                binding.expandableLayout.secondLayout.findViewById<TextView>(R.id.text_date_found_title)
                    .setTextColor(Color.BLACK)
                binding.expandableLayout.secondLayout.findViewById<TextView>(R.id.text_date_found)
                    .setTextColor(Color.BLACK)
                binding.expandableLayout.secondLayout.findViewById<TextView>(R.id.text_install_date_title)
                    .setTextColor(Color.BLACK)
                binding.expandableLayout.secondLayout.findViewById<TextView>(R.id.text_install_date)
                    .setTextColor(Color.BLACK)
            }
        }
    }
}
