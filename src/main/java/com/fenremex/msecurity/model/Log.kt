/*
 * Room entity for the logs table that is also Parcelable, though only the three constructor fields
 * go through a Parcel.
 */
package com.fenremex.msecurity.model

import android.os.Parcel
import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "logs")
data class Log(val time: Long,
               val scanType: Int,
               val threatCount: Int) : Parcelable {
    /**
     * Room generates logId on insert, but it is not parcelled, so an unparcelled copy has id 0.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    var logId = 0

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(time)
        dest.writeInt(scanType)
        dest.writeInt(threatCount)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<*> = object : Parcelable.Creator<Log?> {
            override fun createFromParcel(src: Parcel): Log {
                // Reads the fields in the same order writeToParcel writes them: time, scanType,
                // threatCount.
                return Log(src.readLong(), src.readInt(), src.readInt())
            }

            override fun newArray(size: Int): Array<Log?> {
                return arrayOfNulls(size)
            }
        }
    }
}
