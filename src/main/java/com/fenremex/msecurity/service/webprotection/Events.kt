package com.fenremex.msecurity.service.webprotection

import android.content.Context

import com.fenremex.msecurity.service.webprotection.scan.ScanResultWebProtection

/**
 * Every event is an inner class, so creating one needs an Events instance, e.g.
 * events.ScanCompletedEvent(url, result).
 */
class Events {

    /**
     * Web protection became active for the package in use at the given time
     */
    inner class WebProtectionStartedEvent(val context: Context, val packageNameInUse: String, val eventTime: Long)

    /**
     * Clears cache
     */
    inner class CacheClearCommandEvent

    /**
     * Redirect scam tab (Shows back and continue options)
     */
    inner class GetInDangerZoneEvent(fullUrl: String) {
        /**
         * Holds the full URL unchanged.
         */
        val url: String = fullUrl
    }

    /**
     * Event for Service Connected by System
     */
    inner class ServiceConnectedEvent

    /**
     * Event for Url caught by service
     */
    inner class UrlCaughtEvent

    /**
     * Updates last scanned url
     */
    inner class ScanCompletedEvent(val url: String, val result: ScanResultWebProtection)

    /**
     * Action taken by the user
     */
    inner class ActionTakenEvent(val actionType: String)

    /**
     * Adds web page you had been redirected to the white list
     */
    inner class AddToWhiteListClickedEvent(val url: String)
}
