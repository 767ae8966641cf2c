/*
 * Room queries on the threat_info table: newest-first reads of all threats or of one scan's
 * threats, as Flows that re-emit when the table changes, plus replace-on-conflict inserts and
 * deletes.
 */
package com.fenremex.msecurity.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.fenremex.msecurity.model.ThreatInfo
import kotlinx.coroutines.flow.Flow

@Dao
interface ThreatInfoDao {

    @Query("SELECT * from threat_info order by id desc")
    fun getAll(): Flow<List<ThreatInfo>>

    /**
     * IS behaves like = here because scanId is a non-null String, so only rows from that scan
     * match.
     */
    @Query("SELECT * from threat_info where scan_id is :scanId")
    fun getLastThreats(scanId: String): Flow<List<ThreatInfo>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(threatInfo: ThreatInfo)

    /**
     * Rows with existing keys are replaced rather than aborting the whole batch.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(threatInfoList: List<ThreatInfo>)

    @Query("DELETE from threat_info")
    fun deleteAll()

    @Delete
    fun delete(threatInfo: ThreatInfo)
}
