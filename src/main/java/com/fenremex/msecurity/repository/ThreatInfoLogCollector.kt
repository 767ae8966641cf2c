/*
 * Writes every threat record in each emitted list to the error log under the "TIR" tag, one line
 * per record joining its scan id, package name, threat and file name.
 */
package com.fenremex.msecurity.repository

import android.util.Log
import com.fenremex.msecurity.model.ThreatInfo
import kotlinx.coroutines.flow.FlowCollector

class ThreatInfoLogCollector : FlowCollector<List<ThreatInfo>> {
    override suspend fun emit(value: List<ThreatInfo>) {
        for (threatInfo in value) {
            Log.e(
                "TIR",
                "Found threat in db: " + threatInfo.scanId + " -> " + threatInfo.packageName + " -> " + threatInfo.threat + " -> " + threatInfo.fileName
            )
        }
    }
}
