/*
 * Wraps a LogDao so that every write is launched as a fire-and-forget coroutine on the IO
 * dispatcher, while reads come only through the LiveData list taken at construction.
 */
package com.fenremex.msecurity.repository

import androidx.lifecycle.LiveData
import com.fenremex.msecurity.db.LogDao
import com.fenremex.msecurity.model.Log
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The repository is its own scope, and its context holds no Job, so each launched coroutine has no
 * parent and none can be cancelled together.
 */
class LogRepository(private val logDao: LogDao): CoroutineScope{
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO
    /**
     * Queried once when the repository is built; all callers share this one LiveData.
     */
    val logList: LiveData<List<Log>> = logDao.getAll()

    /**
     * Returns before the insert runs; callers cannot await it or see a failure.
     */
    fun insertLog(log: Log){
        launch {
            logDao.insert(log)
        }
    }
    fun insertLogList(logList: List<Log>){
        launch {
            logDao.insertAll(logList)
        }
    }
    fun delete(log: Log){
        launch {
            logDao.delete(log)
        }
    }
    fun deleteAll(){
        launch {
            logDao.deleteAll()
        }
    }
}
