/*
 * Wraps a threat DAO so that reads come back as Flows for callers to collect, while every write
 * and the debug dump run as fire-and-forget coroutines. The repository is its own CoroutineScope,
 * so each write method returns before the DAO call finishes and nothing here waits for it or
 * reports its outcome.
 */
package com.fenremex.msecurity.repository

import android.util.Log
import com.fenremex.msecurity.db.ThreatInfoDao
import com.fenremex.msecurity.model.ThreatInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlin.coroutines.CoroutineContext

class ThreatInfoRepository(private val threatInfoDao: ThreatInfoDao) : CoroutineScope {

    /**
     * Every launch below uses this context; it holds no Job, so the launched coroutines have no
     * common parent and are not cancelled together.
     */
    override val coroutineContext: CoroutineContext = Dispatchers.IO
    /**
     * Obtained once when the repository is built and shared by every caller.
     */
    val threatInfoList: Flow<List<ThreatInfo>> = threatInfoDao.getAll()

    fun getLastThreats(scanId: String): Flow<List<ThreatInfo>> {
        return threatInfoDao.getLastThreats(scanId)
    }

    fun printDbForTest() {
        launch {
            Log.e("TIR", "-----------")
            // collect suspends for as long as this Flow keeps emitting, so the closing dashes are
            // logged only if the Flow completes.
            threatInfoDao.getAll().collect(ThreatInfoLogCollector())
            Log.e("TIR", "-----------")
        }
    }

    fun insertThreatInfo(threatInfo: ThreatInfo) {
        launch {
            threatInfoDao.insert(threatInfo)
            Log.e("TIR", "Inserted: " + threatInfo.packageName)
        }
    }

    fun insertThreatInfoList(threatInfoList: List<ThreatInfo>) {
        launch {
            threatInfoDao.insertAll(threatInfoList)
        }
    }

    fun delete(threatInfo: ThreatInfo) {
        launch {
            threatInfoDao.delete(threatInfo)
        }
    }

    fun deleteAll() {
        launch {
            threatInfoDao.deleteAll()
        }
    }
}
