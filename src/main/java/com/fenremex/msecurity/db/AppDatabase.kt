/*
 * Room database over the Log and ThreatInfo entities, with one DAO accessor per entity.
 */
package com.fenremex.msecurity.db

import androidx.room.Database
import androidx.room.RoomDatabase
import com.fenremex.msecurity.model.Log
import com.fenremex.msecurity.model.ThreatInfo

/**
 * Raising the version wipes stored rows, because the builder falls back to destructive migration.
 */
@Database(entities = [Log::class, ThreatInfo::class], version = 9)
abstract class AppDatabase : RoomDatabase() {
    abstract fun logDao(): LogDao
    abstract fun threatInfoDao(): ThreatInfoDao
}
