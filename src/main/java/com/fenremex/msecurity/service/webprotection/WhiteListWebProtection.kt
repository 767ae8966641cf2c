/*
 * Stores whitelisted URLs as keys of a private SharedPreferences file, so membership is a plain
 * key lookup and the stored value is never read. One lazily created instance registers on the
 * default EventBus, so posting an AddToWhiteListClickedEvent adds its URL and sends an analytics
 * event.
 */
package com.fenremex.msecurity.service.webprotection

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import com.fenremex.msecurity.App
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class WhiteListWebProtection (context: Context) {

    companion object {
        private var instance: WhiteListWebProtection? = null
        /**
         * Only the first call's context builds the store; later calls ignore their context.
         */
        fun getInstance(context: Context): WhiteListWebProtection {
            if (instance == null) {
                instance = WhiteListWebProtection(context)
            }
            return instance!!
        }
    }

    private val sharedPreferences: SharedPreferences = context.getSharedPreferences("WebProtectionWhiteList", Context.MODE_PRIVATE)

    init {
        if(EventBus.getDefault().isRegistered(this).not()) {
            EventBus.getDefault().register(this)
        }
    }

    fun isWhiteListed(url: String): Boolean {
        return sharedPreferences.contains(url)
    }

    fun addToWhiteList(url: String): Boolean {
        // Adding an existing URL writes nothing and still returns true.
        if (isWhiteListed(url)) return true

        val editor = sharedPreferences.edit()
        editor.putString(url, "1")
        // apply updates the in-memory map at once, so isWhiteListed sees the URL right away even
        // before the disk write finishes.
        editor.apply()

        return true
    }

    @Suppress("unused")
    fun removeFromWhiteList(url: String): Boolean {
        // Returns false only when the URL was absent.
        if (!isWhiteListed(url)) return false

        val editor = sharedPreferences.edit()
        editor.remove(url)
        editor.apply()

        return true
    }

    @Suppress("unused")
    fun getWhiteListedUrls(): List<String> {
        return sharedPreferences.all.keys.toList()
    }

    @Subscribe
    fun onAddToWhiteListEvent(event: Events.AddToWhiteListClickedEvent) {
        // ActionLogic posts only the base URL, which matches the base URL that UrlLogic checks
        // before scanning.
        addToWhiteList(event.url)

        val bundle = Bundle()
        bundle.putString("URL", event.url)
        App.sendEvent("WP_WhiteList", "Add", bundle)
    }

}
