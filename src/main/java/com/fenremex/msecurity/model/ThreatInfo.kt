/*
 * Room threat_info row linking a threat to a file, package and scan_id, with id generated on
 * insert.
 */
package com.fenremex.msecurity.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

@Entity(tableName = "threat_info")
data class ThreatInfo(val threat: String, val fileName: String, val packageName: String, @ColumnInfo(name = "scan_id") val scanId: String) : Serializable {
    @PrimaryKey(autoGenerate = true)
    var id: Int = 0
}
