/*
 * Registers the Room database and its two DAOs as Koin singletons. The DAOs are resolved from the
 * shared database instance.
 */
package com.fenremex.msecurity.di

import androidx.room.Room
import com.fenremex.msecurity.R
import com.fenremex.msecurity.db.AppDatabase
import com.fenremex.msecurity.db.LogDao
import com.fenremex.msecurity.db.ThreatInfoDao
import org.koin.android.ext.koin.androidApplication
import org.koin.dsl.module

fun provideLogDao(db: AppDatabase): LogDao {
    return db.logDao()
}

fun provideThreatInfoDao(db: AppDatabase): ThreatInfoDao {
    return db.threatInfoDao()
}

/**
 * The database file name comes from a string resource.
 */
val persistenceModule = module {
    single {
        Room
            .databaseBuilder(androidApplication(), AppDatabase::class.java,
                androidApplication().baseContext.getString(R.string.database))
            .fallbackToDestructiveMigration()
            .build()
    }

    // get() resolves the single AppDatabase above, so both DAOs share one connection pool.
    single { provideLogDao(get()) }
    single { provideThreatInfoDao(get()) }
}
