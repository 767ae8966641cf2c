package com.fenremex.msecurity.service.webprotection.logic

import android.content.Context
import com.fenremex.msecurity.service.webprotection.WhiteListWebProtection
import com.fenremex.msecurity.service.webprotection.scan.ScanCache
import com.fenremex.msecurity.service.webprotection.scan.ScanResultWebProtection
import com.fenremex.msecurity.service.webprotection.scan.Scanner
import com.fenremex.msecurity.util.UrlUtils

class UrlLogic (context: Context, private val actionLogic: ActionLogic) {

    private val whiteList = WhiteListWebProtection.getInstance(context)
    /**
     * The !! makes construction throw if ScanCache has no instance.
     */
    private val scanCache = ScanCache.getInstance()!!
    private val scanner = Scanner(context)

    /**
     * @param fullUrl = URL that will be analyzed
     * @param previousUrl = Referral URL of the URL that will be analyzed
     * This method runs scanUrl and serves the data to take action class takeAction method
     */
    suspend fun analyzeUrl(fullUrl: String, previousUrl: String) {
        val scanResult = scanUrl(fullUrl)
        takeAction(fullUrl, scanResult, previousUrl)
    }

    /**
     * @param fullUrl = The URL currently visiting/will be added
     * @return ScanResultWebProtection = A class that will include scan result details
     * This method takes full URL, finds main URL, starts scan of the unknown URLs and returns
     * a result from ScanResultWebProtection class
     */
    suspend fun scanUrl(fullUrl: String): ScanResultWebProtection {
        // Cache, whitelist and scanner are all keyed by the base URL, so every path on one site
        // shares a result.
        val baseUrl = UrlUtils.getBaseUrl(fullUrl)
        val scanCachedResult = scanCache.getResult(baseUrl)
        // The cache is checked before the whitelist, so a cached result still wins after the site
        // is whitelisted.
        if (scanCachedResult != null) {
            return scanCachedResult
        }
        if (whiteList.isWhiteListed(baseUrl)) {
            // Code 0 makes ActionLogic take no action.
            return ScanResultWebProtection(ScanResultWebProtection.UNKNOWN)
        }
        // The scanner's result is returned here without being stored in scanCache.
        return scanner.scan(baseUrl)
    }

    /**
     * Passes the scan result on to ActionLogic
     */
    private fun takeAction(fullUrl: String, scanResult: ScanResultWebProtection, previousUrl: String) {
        actionLogic.takeAction(fullUrl, scanResult, previousUrl)
    }

}
