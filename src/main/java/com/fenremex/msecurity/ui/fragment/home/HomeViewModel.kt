/*
 * View model that holds a HomeRepository and exposes its text as read-only LiveData, starting with
 * a fixed string. The mutable source stays private, so only this class can change it.
 */
package com.fenremex.msecurity.ui.fragment.home

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.fenremex.msecurity.repository.HomeRepository

class HomeViewModel(val homeRepository: HomeRepository) : ViewModel() {
    private val _text = MutableLiveData<String>().apply {
        value = "Home Fragment"
    }
    val text: LiveData<String> = _text
}
