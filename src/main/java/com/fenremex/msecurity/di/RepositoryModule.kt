/*
 * Registers every repository with Koin as a singleton, so each is built on first request and then
 * shared by all callers. Two get their DAO from the Koin graph and two get the application context
 * from Utils.
 */
package com.fenremex.msecurity.di

import com.fenremex.msecurity.repository.AboutRepository
import com.fenremex.msecurity.repository.ConnectionRepository
import com.fenremex.msecurity.repository.HomeRepository
import com.fenremex.msecurity.repository.HttpRequestRepository
import com.fenremex.msecurity.repository.InfoRepository
import com.fenremex.msecurity.repository.LicenseRepository
import com.fenremex.msecurity.repository.LogRepository
import com.fenremex.msecurity.repository.MainRepository
import com.fenremex.msecurity.repository.PremiumRepository
import com.fenremex.msecurity.repository.SettingsRepository
import com.fenremex.msecurity.repository.SplashRepository
import com.fenremex.msecurity.repository.StorageRepository
import com.fenremex.msecurity.repository.ThreatInfoRepository
import com.fenremex.msecurity.repository.WhiteListRepository
import com.fenremex.msecurity.db.LogDao
import com.fenremex.msecurity.db.ThreatInfoDao
import com.fenremex.msecurity.util.Utils
import org.koin.dsl.module

val repositoryModule = module {
    single { SplashRepository() }

    single { InfoRepository() }

    single { HomeRepository() }

    single { MainRepository() }

    single { WhiteListRepository() }

    single { AboutRepository() }

    single { SettingsRepository() }

    single { PremiumRepository() }

    single { LicenseRepository() }

    single { HttpRequestRepository() }

    // get<LogDao>() resolves from the same Koin graph, so a LogDao definition must be loaded with
    // this module, or resolution fails when LogRepository is first requested.
    single { LogRepository(get<LogDao>()) }

    single { ThreatInfoRepository(get<ThreatInfoDao>()) }

    // The context is fetched when this singleton is first built, not when the module is loaded.
    single { StorageRepository(Utils.getApplicationContext()) }

    single { ConnectionRepository(Utils.getApplicationContext()) }

}
