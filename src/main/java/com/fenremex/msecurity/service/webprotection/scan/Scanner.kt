/*
 * Sends a URL through the network repository, turns the reply into a ScanResultWebProtection and
 * announces it on the default EventBus as a ScanCompletedEvent. The Scanner registers itself in
 * init, so its own onScanCompletedEvent receives that event and forwards the URL and the result
 * label as an analytics event.
 */
package com.fenremex.msecurity.service.webprotection.scan

import android.content.Context
import android.os.Bundle
import com.fenremex.msecurity.App
import com.fenremex.msecurity.repository.HttpRequestRepository
import com.fenremex.msecurity.service.webprotection.Events
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.koin.core.KoinComponent
import org.koin.core.inject
import java.io.IOException

class Scanner(private val context: Context) : KoinComponent {
    private val eventBus: EventBus
    private val httpRequestRepository: HttpRequestRepository by inject()
    suspend fun scan(url: String): ScanResultWebProtection {
        val result = sendRequest(url)
        // The subscriber declares no thread mode, so EventBus's default posting mode runs
        // onScanCompletedEvent on this thread before scan returns.
        eventBus.post(Events().ScanCompletedEvent(url, result))
        return result
    }
    suspend fun sendRequest(url: String): ScanResultWebProtection {
        return try {
            ScanResultWebProtection(httpRequestRepository.getNetworkConnector(context, url))
        } catch (e: IOException) {
            e.printStackTrace()
            ScanResultWebProtection(ScanResultWebProtection.UNKNOWN)
        }
    }
    @Subscribe
    fun onScanCompletedEvent(event: Events.ScanCompletedEvent) {
        val eventParams = Bundle()
        eventParams.putString("URL", event.url)
        when (event.result.resultCode) {
            ScanResultWebProtection.CLEAN -> eventParams.putString("Result", "Clean")
            ScanResultWebProtection.UNKNOWN -> eventParams.putString("Result", "Unknown")
            ScanResultWebProtection.DANGEROUS -> eventParams.putString("Result", "Dangerous")
            else -> eventParams.putString("Result", "Unknown")
        }
        App.sendEvent("WP_Service", "Scan", eventParams)
    }

    init {
        eventBus = EventBus.getDefault()
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this)
        }
    }
}
