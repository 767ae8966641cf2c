/*
 * Callbacks the whitelist adapter uses to pass row positions, checked states and remove-control
 * visibility to its host.
 */
package com.fenremex.msecurity.ui.activity.whitelist.adapter

interface WhiteListEntryAdapterListener {
    fun updateWhiteListIsChecked(position: Int, isChecked: Boolean)
    fun clickRecyclerViewItem(position: Int)
    fun displayRemoveSelected(isVisible: Boolean)
}
