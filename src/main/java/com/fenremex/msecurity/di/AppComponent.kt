/*
 * Bundles the persistence, repository and view-model Koin modules into one list for loading.
 */
package com.fenremex.msecurity.di

import org.koin.core.module.Module

val appComponent: List<Module> = listOf(persistenceModule, repositoryModule, viewModelModule)
