/*
 * Base fragment that gives subclasses a helper to inflate a data-binding layout as their chosen
 * binding type.
 */
package com.fenremex.msecurity.ui.fragment

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.annotation.LayoutRes
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.Fragment

abstract class DataBindingFragment : Fragment() {

    @Suppress("UNCHECKED_CAST")
    protected fun <T : ViewDataBinding> binding(inflater: LayoutInflater, @LayoutRes resId: Int, container: ViewGroup?): T {
        // Passing false makes the container supply only layout params, and the unchecked cast
        // means a wrong T fails where the caller first uses the result.
        return DataBindingUtil.inflate<ViewDataBinding>(inflater, resId, container, false) as T
    }
}
