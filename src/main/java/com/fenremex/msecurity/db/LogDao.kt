/*
 * Room queries on the logs table: newest-first reads, either observed as LiveData or fetched
 * directly, replace-on-conflict inserts, and deletion of one row or all rows.
 */
package com.fenremex.msecurity.db

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.fenremex.msecurity.model.Log

@Dao
interface LogDao {

    @Query("SELECT * from logs order by id desc")
    fun getAll(): LiveData<List<Log>>

    /**
     * Blocking variant of getAll; Room rejects it on the main thread because the builder does not
     * allow main-thread queries.
     */
    @Query("SELECT * from logs order by id desc")
    fun getAllTest(): List<Log>

    /**
     * An insert whose primary key already exists overwrites that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(log: Log)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(logs: List<Log>)

    @Query("DELETE from logs")
    fun deleteAll()

    @Delete
    fun delete(log: Log)
}
