package com.fenremex.msecurity.common

/**
 * Callback for a tap on the item at the given adapter or pager position.
 */
interface AdapterListener : ClickableViewPager.OnItemClickListener{
    override fun onItemClick(position:Int)
}
