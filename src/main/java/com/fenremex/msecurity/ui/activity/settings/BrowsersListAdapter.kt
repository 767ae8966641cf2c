/*
 * Shows each BrowserEntry as a row with an icon, a name, a description and a switch, and saves
 * switch changes to the entry and to browser preferences through Utils. Every row depends on the
 * shared "web_protection" boolean. While it is false, bind shows every switch as off, and the
 * listener forces the switch back off and warns the user if they tried to turn it on. Tapping
 * anywhere on a row toggles its switch, so row taps and direct switch taps take the same path.
 */
package com.fenremex.msecurity.ui.activity.settings

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView

import com.fenremex.msecurity.R
import com.fenremex.msecurity.common.switchbutton.SwitchButton
import com.fenremex.msecurity.databinding.ListEntryLayoutBinding
import com.fenremex.msecurity.model.BrowserEntry
import com.fenremex.msecurity.util.Utils

/**
 * RecyclerView.Adapter for Browser selection
 */
class BrowsersListAdapter constructor(
    private val context: Context,
    val entries: List<BrowserEntry>
) : RecyclerView.Adapter<BrowsersListAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        // attachToRoot is false because the RecyclerView attaches the row view itself.
        val binding = DataBindingUtil.inflate<ListEntryLayoutBinding>(
            LayoutInflater.from(parent.context)
            , R.layout.list_entry_layout
            , parent
            , false
        )

        return ViewHolder(binding)

    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(entries[position])
    }

    override fun getItemCount(): Int {
        return entries.size
    }

    /**
     * Ids equal positions, so an id follows the position and not the browser entry.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Custom ViewHolder
     */
    inner class ViewHolder(val binding: ListEntryLayoutBinding) :
        RecyclerView.ViewHolder(binding.getRoot()), View.OnClickListener {

        init {
            binding.getRoot().setOnClickListener(this)
            binding.switchOption.setOnCheckedChangeListener(object :
                SwitchButton.OnCheckedChangeListener {
                override fun onCheckedChanged(
                    view: SwitchButton,
                    isChecked: Boolean
                ) {
                    // Browsers can only be toggled while web protection is enabled
                    if (!Utils.getBoolean("web_protection", false)) {

                        // Forces the switch off and returns before the entry or preference is
                        // updated, so nothing is saved while protection is off.
                        binding.switchOption.setChecked(false)
                        // The toast appears only for an attempt to turn a browser on, not for
                        // changes to off.
                        if (isChecked) {
                            Toast.makeText(
                                context.applicationContext,
                                context.getString(R.string.enable_web_protection_first),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                        return
                    }
                    // adapterPosition finds the current row when the event fires, because holders
                    // are reused for different entries. Updating the in-memory flag keeps later
                    // binds in step with the saved preference.
                    entries[adapterPosition].isChecked = isChecked
                    Utils.setBrowserPref(
                        entries[adapterPosition].packageName,
                        isChecked
                    )
                }
            })
        }

        fun bind(entry: BrowserEntry) {
            binding.imageIcon.setImageDrawable(entry.icon)
            binding.textName.text = entry.name
            binding.textDesc.text = entry.description
            // With protection off, the switch is shown off but entry.isChecked is left unchanged,
            // so the saved choice shows again once protection is on.
            if (!Utils.getBoolean("web_protection", false)) {
                binding.switchOption.isChecked = false
            } else {
                binding.switchOption.isChecked = entry.isChecked
            }
            // The setTextAppearance overload without a context exists from API 23. Older versions
            // need the overload that takes a context.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                binding.textName.setTextAppearance(R.style.Text)
                binding.textDesc.setTextAppearance(R.style.Text_Small)
            } else {
                binding.textName.setTextAppearance(context, R.style.Text)
                binding.textDesc.setTextAppearance(context, R.style.Text_Small)
            }
            // A true theme flag gives white text and false gives black. It runs after
            // setTextAppearance, so it overrides the style's color.
            if (Utils.getAppTheme()) {
                binding.textName.setTextColor(Color.WHITE)
                binding.textDesc.setTextColor(Color.WHITE)
            } else {
                binding.textName.setTextColor(Color.BLACK)
                binding.textDesc.setTextColor(Color.BLACK)
            }
        }

        /**
         * toggle goes through the same checked-change listener, so the web protection check also
         * covers row taps.
         */
        override fun onClick(v: View) {
            binding.switchOption.toggle()
        }

    }
}
