/*
 * Callbacks the threat list adapter calls after removing a row, one per dialog choice.
 */
package com.fenremex.msecurity.ui.activity.threatlist.adapter

import com.fenremex.msecurity.model.ThreatInfo

interface ThreatInfoAdapterListener {
    fun setAsFalsePositive(threatInfo: ThreatInfo)
    fun deleteThreat(threatInfo: ThreatInfo)
    fun saveToWhiteList(threatInfo: ThreatInfo)
}
