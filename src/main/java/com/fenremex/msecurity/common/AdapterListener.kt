package com.fenremex.msecurity.common

/**
 * Callback for a tap on the item at the given adapter position.
 */
interface AdapterListener{
    fun onItemClick(position:Int)
}
