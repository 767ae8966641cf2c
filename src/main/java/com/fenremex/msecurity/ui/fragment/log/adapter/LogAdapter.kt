/*
 * Shows a flat list of scan logs in a RecyclerView, where null entries stand for date headers and
 * non-null entries for log rows. The view type comes from nullness and chooses which layout is
 * inflated. A single ViewHolder class wraps either binding, so only the bind overload that matches
 * its binding may be called. A header takes its date from the entry right after it, so the list
 * must not end in a null or hold two nulls in a row. A night flag that can change at runtime
 * switches the text colours and rebinds every row.
 */
package com.fenremex.msecurity.ui.fragment.log.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView

import com.fenremex.msecurity.R
import com.fenremex.msecurity.databinding.AdapterItemLogBinding
import com.fenremex.msecurity.databinding.AdapterItemLogDateBinding
import com.fenremex.msecurity.model.Log
import com.fenremex.msecurity.service.core.scan.Scan
import com.fenremex.msecurity.util.Utils

/**
 * listLog is typed as a read-only List, but remove casts it to MutableList, so callers must pass a
 * list that is actually mutable.
 */
class LogAdapter(private val context: Context, var listLog: List<Log?>, private var isNight:Boolean)
    : RecyclerView.Adapter<LogAdapter.ViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val dataBind: ViewDataBinding
         return when (viewType) {
            0 -> {
                dataBind = DataBindingUtil.inflate(
                    LayoutInflater.from(parent.context),
                    R.layout.adapter_item_log_date,
                    parent,
                    false
                )
                ViewHolder((dataBind as AdapterItemLogDateBinding))
            }
            else -> {
                dataBind = DataBindingUtil.inflate(
                    LayoutInflater.from(parent.context),
                    R.layout.adapter_item_log,
                    parent,
                    false
                )
                ViewHolder((dataBind as AdapterItemLogBinding))
            }
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (getItemViewType(position) == 0) {
            // A null entry is a date header; it shows the date of the following log
            holder.bind(
                Utils.formatDateForLog(context, listLog[position + 1]!!.time!!)
            )
        } else if (getItemViewType(position) == 1) {
            holder.bind(listLog[position]!!)
        }
    }

    override fun getItemViewType(position: Int): Int {
        var type = 0
        // 0 marks a null header entry and 1 marks a log; onCreateViewHolder and onBindViewHolder
        // both rely on this numbering.
        if (listLog[position] == null) type = 0
        else type = 1
        return type
    }

    override fun getItemCount(): Int {
        return listLog.size
    }

    fun setIsNight(isNight: Boolean) {
        this.isNight = isNight
        // Every row is redrawn because colours are applied only while binding.
        notifyDataSetChanged()
    }
    //Remove the RecyclerView item at the given position
    fun remove(position: Int) {
        (listLog as MutableList<Log>).removeAt(position)
        notifyItemRemoved(position)
        // Rows from the removed index onward are rebound so they see their new positions; the
        // count passed is the new list size, which is at least the number of rows after that
        // index.
        notifyItemRangeChanged(position, listLog.size)
    }

    inner class ViewHolder : RecyclerView.ViewHolder, View.OnClickListener {

        /**
         * Only one of these two bindings is set, depending on which constructor ran; reading the
         * other throws UninitializedPropertyAccessException.
         */
        lateinit var logDateBinding: AdapterItemLogDateBinding
        lateinit var logBinding: AdapterItemLogBinding

        constructor(logDateBinding: AdapterItemLogDateBinding) : super(logDateBinding.root) {
            this.logDateBinding = logDateBinding
        }

        constructor(logBinding: AdapterItemLogBinding) : super(logBinding.root) {
            this.logBinding = logBinding
        }
        fun bind(date: String) {
            logDateBinding.textLogDate.text = date
            val darkColor = ContextCompat.getColor(context, R.color.black_dark)
            if (isNight) {
                logDateBinding.textLogDate.setTextColor(Color.WHITE)
            } else {
                logDateBinding.textLogDate.setTextColor(darkColor)
            }
        }

        /**
         * The log's time and threatCount must be non-null, because the !! uses here and below
         * throw NullPointerException on null.
         */
        fun bind(item: Log) {
            //region bind log date
            val time = Utils.formatTimeForLog(item.time!!)
            // Scan types that match none of these constants fall back to a generic label instead
            // of failing.
            val type = when(item.scanType){
                Scan.FAST_SCAN -> context.getString(R.string.fast_scan)
                Scan.FULL_SCAN -> context.getString(R.string.full_scan)
                Scan.SINGLE_SCAN -> context.getString(R.string.single_scan)
                Scan.AUTO_SCAN -> context.getString(R.string.auto_scan)
                Scan.FOLDER_SCAN -> context.getString(R.string.folder_scan)
                else -> context.getString(R.string.unknown_scan)
            }

            logBinding.textDate.text = time
            logBinding.textLogType.text = type

            val grayColor = ContextCompat.getColor(context, R.color.gray_color_ui)
            val darkColor = ContextCompat.getColor(context, R.color.black_dark)

            // Any threat turns the type, message and problem count red in either mode; otherwise
            // those follow the theme, while the date is gray at night and dark by day.
            if (isNight) {
                if (item.threatCount!! > 0) {
                    logBinding.textLogType.setTextColor(Color.RED)
                    logBinding.textLogMessage.setTextColor(Color.RED)
                    logBinding.textLogProblems.setTextColor(Color.RED)

                } else {
                    logBinding.textLogType.setTextColor(Color.WHITE)
                    logBinding.textLogMessage.setTextColor(Color.WHITE)
                    logBinding.textLogProblems.setTextColor(Color.WHITE)
                }
                logBinding.textDate.setTextColor(grayColor)
            } else {
                if (item.threatCount!! > 0) {
                    logBinding.textLogType.setTextColor(Color.RED)
                    logBinding.textLogMessage.setTextColor(Color.RED)
                    logBinding.textLogProblems.setTextColor(Color.RED)

                } else {
                    logBinding.textLogType.setTextColor(Color.BLACK)
                    logBinding.textLogMessage.setTextColor(Color.BLACK)
                    logBinding.textLogProblems.setTextColor(Color.BLACK)
                }
                logBinding.textDate.setTextColor(darkColor)
            }

            // Exactly one threat uses the singular string; zero or more than one formats the count
            // into the plural text, so 3 threats fill in 3.
            if(item.threatCount==1)
                logBinding.textLogProblems.text = context.getString(R.string.problem_found)
            else logBinding.textLogProblems.text = String.format(context.getString(R.string.problems_found), item.threatCount)
            //endregion
        }

        override fun onClick(view: View) {

        }
    }
}
