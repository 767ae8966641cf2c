/*
 * Function object that, on each invoke, asks Koin's getViewModel for a HomeViewModel scoped to the
 * given owner, with an optional qualifier and parameters. It can serve as the initializer for a
 * lazy property.
 */
package com.fenremex.msecurity.ui.fragment.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStoreOwner

import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class HomeViewModelProvider(
        private val owner: ViewModelStoreOwner,
        private val qualifier: Qualifier?,
        private val parameters: ParametersDefinition?) : Function0<HomeViewModel> {
    override fun invoke(): HomeViewModel {
        return owner.getViewModel(HomeViewModel::class, qualifier, parameters)
    }
}
