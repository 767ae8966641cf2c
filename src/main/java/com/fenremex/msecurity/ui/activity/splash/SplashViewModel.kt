/*
 * Forwards the splash screen's signature database update, with its listener and activity code, to
 * the repository.
 */
package com.fenremex.msecurity.ui.activity.splash

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenremex.msecurity.repository.SplashRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class SplashViewModel(val splashRepository: SplashRepository) : ViewModel() {

    /**
     * Returns the launched Job at once; the update runs in viewModelScope, so clearing the view
     * model cancels it.
     */
    fun updateFenremex(updateListener: UpdateListener, whichActivity: Int): Job = runBlocking {
        viewModelScope.launch {
            splashRepository.updateSignatureDatabase(updateListener, whichActivity)
        }
    }

}
