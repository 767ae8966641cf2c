/*
 * Registers with Koin how each screen's ViewModel is built, with every ViewModel taking exactly
 * one repository resolved from the same container. Koin's viewModel definitions tie each instance
 * to the owning activity's or fragment's ViewModel store, so a screen keeps its instance across
 * configuration changes. The repository types must be declared in a module started in the same
 * Koin application, or resolution fails at injection time.
 */
package com.fenremex.msecurity.di

import com.fenremex.msecurity.repository.AboutRepository
import com.fenremex.msecurity.repository.HomeRepository
import com.fenremex.msecurity.repository.InfoRepository
import com.fenremex.msecurity.repository.LogRepository
import com.fenremex.msecurity.repository.MainRepository
import com.fenremex.msecurity.repository.PremiumRepository
import com.fenremex.msecurity.repository.SettingsRepository
import com.fenremex.msecurity.repository.SplashRepository
import com.fenremex.msecurity.repository.ThreatInfoRepository
import com.fenremex.msecurity.repository.WhiteListRepository
import com.fenremex.msecurity.ui.activity.about.AboutViewModel
import com.fenremex.msecurity.ui.activity.main.MainViewModel
import com.fenremex.msecurity.ui.activity.premium.PremiumViewModel
import com.fenremex.msecurity.ui.activity.settings.SettingsViewModel
import com.fenremex.msecurity.ui.activity.splash.SplashViewModel
import com.fenremex.msecurity.ui.activity.threatlist.ThreatListViewModel
import com.fenremex.msecurity.ui.activity.whitelist.WhiteListViewModel
import com.fenremex.msecurity.ui.fragment.home.HomeViewModel
import com.fenremex.msecurity.ui.fragment.info.InfoViewModel
import com.fenremex.msecurity.ui.fragment.log.LogViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * The explicit type arguments on get pin each lookup, so changing a constructor parameter type
 * requires updating the matching get call here.
 */
val viewModelModule: Module = module {
    viewModel { SplashViewModel(get<SplashRepository>()) }
    viewModel { InfoViewModel(get<InfoRepository>()) }
    viewModel { HomeViewModel(get<HomeRepository>()) }
    viewModel { MainViewModel(get<MainRepository>()) }
    viewModel { WhiteListViewModel(get<WhiteListRepository>()) }
    viewModel { AboutViewModel(get<AboutRepository>()) }
    viewModel { SettingsViewModel(get<SettingsRepository>()) }
    viewModel { PremiumViewModel(get<PremiumRepository>()) }
    viewModel { LogViewModel(get<LogRepository>()) }
    // This ViewModel resolves ThreatInfoRepository, not a repository named after its own screen.
    viewModel { ThreatListViewModel(get<ThreatInfoRepository>()) }
}
