package com.fenremex.msecurity.ui.fragment.log.adapter

/**
 * Declares an empty callback type for the log adapter, with no methods.
 */
interface LogAdapterListener {
}
