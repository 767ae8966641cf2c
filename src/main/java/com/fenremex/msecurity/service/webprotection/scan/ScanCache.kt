/*
 * Keeps an in-memory LRU map from URL to ScanResultWebProtection, filled and emptied by EventBus
 * events and by direct calls. Both init and getInstance register only when not yet registered, so
 * the shared instance is never registered twice.
 */
package com.fenremex.msecurity.service.webprotection.scan

import android.util.LruCache
import com.fenremex.msecurity.service.webprotection.Events
import com.fenremex.msecurity.util.UrlUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class ScanCache(size: Int) {
    private val cacheHandler = CacheHandler(size)

    /**
     * sizeOf is not overridden, so each entry counts as 1 and maxSize is a number of entries.
     */
    private inner class CacheHandler(maxSize: Int) : LruCache<String, ScanResultWebProtection>(maxSize)

    init {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    fun getResult(url: String): ScanResultWebProtection? {
        return cacheHandler[url]
    }


    private fun cacheUrl(url: String, resultCode: Int) {
        cacheHandler.put(url, ScanResultWebProtection(resultCode))
    }

    fun clearCache() {
        cacheHandler.evictAll()
    }

    @Subscribe
    fun onContinueToDanger(event: Events.GetInDangerZoneEvent) {
        // Only the base URL is stored, marked UNKNOWN, so getResult finds it only when called with
        // that same base form.
        cacheUrl(UrlUtils.getBaseUrl(event.url), ScanResultWebProtection.UNKNOWN)
    }


    @Subscribe
    fun onClearCacheCommand(commandEvent: Events.CacheClearCommandEvent) {
        clearCache()
    }

    companion object {
        private var instance: ScanCache? = null
        fun getInstance(): ScanCache {
            val cache = instance ?: ScanCache(4 * 1024 * 1024).also { instance = it }
            if (!EventBus.getDefault().isRegistered(cache)) {
                EventBus.getDefault().register(cache)
            }
            return cache
        }
    }

}
