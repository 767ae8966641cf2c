/*
 * Passes the log screen's reads and writes straight to the repository: the list LiveData is the
 * repository's own object, taken once at construction, and each insert or delete call is forwarded
 * unchanged.
 */
package com.fenremex.msecurity.ui.fragment.log

import androidx.lifecycle.LiveData

import com.fenremex.msecurity.common.LiveCoroutinesModel
import com.fenremex.msecurity.model.Log
import com.fenremex.msecurity.repository.LogRepository

class LogViewModel (private val logRepository: LogRepository)
    : LiveCoroutinesModel() {

    val logListLiveData: LiveData<List<Log>> = logRepository.logList

    fun insertLog(log: Log) {
        logRepository.insertLog(log)
    }

    fun insertLogList(list: List<Log>) {
        logRepository.insertLogList(list)
    }

    fun deleteAll() {
        logRepository.deleteAll()
    }

    fun delete(log: Log) {
        logRepository.delete(log)
    }
}
