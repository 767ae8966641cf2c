/*
 * Base ViewModel whose helper runs a suspend block on viewModelScope, using the IO dispatcher, and
 * returns LiveData that mirrors the LiveData the block returns.
 */
package com.fenremex.msecurity.common

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers

abstract class LiveCoroutinesModel : ViewModel() {
    fun <T> launchOnViewModelScope(block: suspend () -> LiveData<T>) : LiveData<T> {
        // The block starts running only when the returned LiveData gets an active observer.
        return liveData(viewModelScope.coroutineContext + Dispatchers.IO) {
            emitSource(block())
        }
    }

}
