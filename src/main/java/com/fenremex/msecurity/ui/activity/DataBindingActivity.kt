/*
 * binding returns a Lazy that calls setContentView with the layout on first read, so the view is
 * set only when the property is first used.
 */
package com.fenremex.msecurity.ui.activity

import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding

abstract class DataBindingActivity : AppCompatActivity() {
    protected  fun <T : ViewDataBinding> binding(@LayoutRes resId: Int): Lazy<T> {
        return lazy { DataBindingUtil.setContentView<T>(this@DataBindingActivity, resId) }
    }
}
