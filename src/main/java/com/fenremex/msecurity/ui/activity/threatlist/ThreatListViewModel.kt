/*
 * Exposes repository threat flows to the threat list screen.
 */
package com.fenremex.msecurity.ui.activity.threatlist

import com.fenremex.msecurity.common.LiveCoroutinesModel
import com.fenremex.msecurity.model.ThreatInfo
import com.fenremex.msecurity.repository.ThreatInfoRepository
import kotlinx.coroutines.flow.Flow

class ThreatListViewModel(private val threatInfoRepository: ThreatInfoRepository) : LiveCoroutinesModel() {

    /**
     * A null scanId yields the repository's threatInfoList flow; any other id goes to
     * getLastThreats for that scan.
     */
    fun getLastThreats(scanId: String?): Flow<List<ThreatInfo>> =
        if (scanId == null) threatInfoRepository.threatInfoList else threatInfoRepository.getLastThreats(scanId)
}
