/*
 * Function object that, on each invoke, resolves a StorageRepository from the Koin root scope
 * reached through the component's Koin instance, passing the optional qualifier and parameters.
 * Whether a new or shared instance comes back depends on how the module defines it.
 */
package com.fenremex.msecurity.ui.fragment.home

import android.content.ComponentCallbacks

import com.fenremex.msecurity.repository.StorageRepository

import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class StorageRepositoryProvider(
        private val callbacks: ComponentCallbacks,
        private val qualifier: Qualifier?,
        private val parameters: ParametersDefinition?) : Function0<StorageRepository> {
    override fun invoke(): StorageRepository {
        return callbacks.getKoin()._scopeRegistry.rootScope.get(StorageRepository::class, qualifier,
                parameters)
    }

}
