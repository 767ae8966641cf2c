/*
 * Exposes a fixed label, set once at creation, as read-only LiveData backed by a private mutable
 * holder.
 */
package com.fenremex.msecurity.ui.fragment.info

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.fenremex.msecurity.repository.InfoRepository

class InfoViewModel(val infoRepository: InfoRepository) : ViewModel() {

    private val _text = MutableLiveData<String>().apply {
        value = "Info Fragment"
    }
    val text: LiveData<String> = _text
}
