/*
 * Shows whitelist entries in a RecyclerView, each as an app or a file row with a checkbox and a
 * delete icon. The adapter and its hosting listener share one mutable list. Row events are passed
 * back through WhiteListEntryAdapterListener as adapter positions. After each bind and each
 * checkbox change, the adapter scans that list's isChecked flags to tell the host whether a
 * "remove selected" control should show. Colors follow the isNight flag, which setIsNight changes.
 */
package com.fenremex.msecurity.ui.activity.whitelist.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView

import com.fenremex.msecurity.R
import com.fenremex.msecurity.databinding.AdapterWhiteListBinding
import com.fenremex.msecurity.model.WhiteListEntry
import com.fenremex.msecurity.util.Utils

class WhiteListEntryAdapter(
    private val context: Context,
    private var listWhiteList: MutableList<WhiteListEntry>,
    private var isNight: Boolean,
    private var whiteListEntryAdapterListener: WhiteListEntryAdapterListener
) :
    RecyclerView.Adapter<WhiteListEntryAdapter.ViewHolder>() {

    /**
     * Returns the live backing list, not a copy, so a caller's edits change what the adapter
     * shows.
     */
    fun getListWhiteList(): MutableList<WhiteListEntry> {
        return listWhiteList
    }

    /**
     * Only swaps the reference and triggers no redraw, so the caller must notify the adapter
     * afterwards.
     */
    fun setListWhiteList(listWhiteList: MutableList<WhiteListEntry>) {
        this.listWhiteList = listWhiteList
    }

    inner class ViewHolder(val binding: AdapterWhiteListBinding) :
        RecyclerView.ViewHolder(binding.root), View.OnClickListener {

        init {
            binding.relativeLayout.setOnClickListener(this)
            binding.imageDelete.setOnClickListener(this)
        }

        /**
         * A non-empty packageName marks an installed app, shown by its app name with the package
         * as subtitle. Otherwise the entry is a file, shown by its base name under a "file" label.
         */
        fun bind(item: WhiteListEntry) {
            binding.apply {
                imageFileIconWhiteList.setImageDrawable(item.icon)
                val filePath = item.fileName
                val packageName = item.packageName
                val isChecked = item.isChecked
                val fileName: String?
                val optionalText: String
                if (packageName != "") {
                    fileName = Utils.getInstalledAppName(context, packageName)
                    optionalText = item.packageName
                } else {
                    fileName = Utils.getBaseFileName(filePath)
                    optionalText = context.getString(R.string.file)
                }
                textFileBaseNameWhiteList.text = fileName
                textFileNameWhiteList.text = optionalText
                // The checked state is set before the new listener is attached, so this assignment
                // does not go through the listener installed below.
                checkBoxSelectWhiteListEntry.isChecked = isChecked
                checkBoxSelectWhiteListEntry.setOnCheckedChangeListener { _, isCheck ->
                    whiteListEntryAdapterListener.updateWhiteListIsChecked(
                        adapterPosition,
                        isCheck
                    )
                    // This reads the isChecked flags from the list, so it reflects the toggle only
                    // if updateWhiteListIsChecked has already written the new state into that
                    // list.
                    whiteListEntryAdapterListener.displayRemoveSelected(hasAnyCheckedItem())
                }
                setTheme()
                // Runs on every bind, so the remove control is refreshed whenever a row is drawn,
                // not only when a box is toggled.
                whiteListEntryAdapterListener.displayRemoveSelected(hasAnyCheckedItem())
            }
        }

        /**
         * Stops at the first checked entry. An empty list, or one with nothing checked, gives
         * false.
         */
        private fun hasAnyCheckedItem(): Boolean {
            listWhiteList.forEach {
                if (it.isChecked) {
                    return true
                }
            }
            return false
        }

        private fun setTheme() {
            val grayColor = ContextCompat.getColor(context, R.color.gray_color)
            val blackDark = ContextCompat.getColor(context, R.color.black_dark)
            val deleteIconColor = ContextCompat.getColor(context, R.color.gray_dark_3)
            binding.apply {
                // Night mode uses white titles with a gray subtitle and icon. Day mode uses the
                // dark color for both texts and a darker gray for the icon.
                if (isNight) {
                    textFileBaseNameWhiteList.setTextColor(Color.WHITE)
                    textFileNameWhiteList.setTextColor(grayColor)
                    imageDelete.setColorFilter(grayColor, PorterDuff.Mode.SRC_IN)
                } else {
                    textFileBaseNameWhiteList.setTextColor(blackDark)
                    textFileNameWhiteList.setTextColor(blackDark)
                    imageDelete.setColorFilter(deleteIconColor, PorterDuff.Mode.SRC_IN)
                }
            }
        }

        override fun onClick(view: View) {
            when (view.id) {
                R.id.relativeLayout -> {
                    // A tap anywhere on the row toggles the checkbox, which in turn fires its
                    // checked-change listener.
                    binding.checkBoxSelectWhiteListEntry.performClick()
                }

                R.id.imageDelete -> {
                    // Only reports the position. Any removal is up to the listener, for example
                    // through remove.
                    whiteListEntryAdapterListener.clickRecyclerViewItem(adapterPosition)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layout = R.layout.adapter_white_list
        val inflater = LayoutInflater.from(parent.context)
        val binding: AdapterWhiteListBinding = DataBindingUtil.inflate(inflater, layout, parent, false)

        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(listWhiteList[position])
    }

    override fun getItemCount(): Int {
        return listWhiteList.size
    }

    fun setIsNight(isNight: Boolean) {
        this.isNight = isNight
        // Every row is redrawn, so setTheme applies the new colors to rows already on screen.
        notifyDataSetChanged()
    }

    /**
     * removeAt throws if position is outside the list. The range change then rebinds the rows
     * after the removed one so their positions are current, e.g. removing index 1 of 4 rebinds
     * from index 1 on.
     */
    fun remove(position: Int) {
        listWhiteList.removeAt(position)
        notifyItemRemoved(position)
        notifyItemRangeChanged(position, listWhiteList.size)
    }

    fun removeAll() {
        // Empties the shared list in place, so anyone holding it through getListWhiteList sees it
        // empty too.
        listWhiteList.clear()
    }
}
