/*
 * Callback that SpinnerScan invokes after it has already updated its own selection and text.
 */
package com.fenremex.msecurity.common.spinnerscan

import android.view.View

interface OnSpinnerItemSelectedListener {
    /**
     * Called when the user picks an item from the list. [view] is the picked row, if any, and
     * [id] equals [position].
     */
    fun onItemSelected(parent: SpinnerScan, view: View?, position: Int, id: Long)
}
