/*
 * Maps the device's default web browser to a known launcher activity, so a URL can be reopened
 * explicitly in that browser. getInstance resolves the default handler of an http VIEW intent once
 * and passes its package to selectBrowser. selectBrowser fills the single shared Browser with that
 * package and the activity class from the table, or with the unsupported marker. prepareIntent
 * then builds the VIEW intent from that shared instance.
 */
package com.fenremex.msecurity.service.webprotection

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

import java.util.ArrayList
import java.util.HashMap

class Browser {

    /**
     * Assigned only by selectBrowser; reading them on an instance that never went through it
     * throws.
     */
    private lateinit var packageName: String
    private lateinit var className: String

    private val browserPackageName: String
        get() = packageName

    private val browserClassName: String
        get() = className

    /**
     * Copies the table's package names into a new list; the order follows HashMap iteration, so it
     * is not fixed.
     */
    val supportedBrowsers: List<String>
        get() {
            val pkgList = ArrayList<String>()
            for (pkgName in Browser.supportedBrowsers.keys)
                pkgList.add(pkgName)
            return pkgList
        }

    /**
     * Reconfigures the shared instance, which is also what prepareIntent reads.
     */
    fun setBrowser(pkgName: String) {
        browser = selectBrowser(pkgName)
    }

    fun isSupported(): Boolean {
        return browserPackageName != Browser.UNSUPPORTED
    }

    fun prepareIntent(redirectUrl: String): Intent {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Reads the companion instance rather than this, so the target is whatever selectBrowser
        // last set.
        intent.setClassName(browser!!.browserPackageName, browser!!.browserClassName)
        intent.setDataAndType(Uri.parse(redirectUrl), "text/html")
        intent.putExtra("com.android.browser.application_id", browser!!.browserPackageName)
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        return intent
    }

    companion object {

        private var browser: Browser? = null
        private val supportedBrowsers = createIntentClassMap()
        private val UNSUPPORTED = "unsupported"

        fun getInstance(context: Context): Browser {

            // The default browser is looked up only on the first call; later changes reach the
            // instance only through setBrowser.
            if (browser == null) {

                val testIntent = Intent(Intent.ACTION_VIEW)
                testIntent.data = Uri.parse("http://www.google.com")

                val info = context.packageManager.resolveActivity(testIntent, PackageManager.MATCH_DEFAULT_ONLY)
                val pkgName: String = if (info != null)
                    info.activityInfo.packageName
                else
                    UNSUPPORTED

                browser = selectBrowser(pkgName)
            }
            return browser!!
        }

        fun selectBrowser(pkgName: String): Browser? {
            if (browser == null)
                browser = Browser()
            // For example, com.brave.browser gets com.google.android.apps.chrome.IntentDispatcher.
            // A package not listed here, or the marker when nothing resolved, sets both fields to
            // unsupported.
            if (supportedBrowsers.containsKey(pkgName)) {
                browser!!.packageName = pkgName
                browser!!.className = supportedBrowsers[pkgName]!!
            } else {
                browser!!.packageName = UNSUPPORTED
                browser!!.className = UNSUPPORTED
            }
            return browser
        }

        private fun createIntentClassMap(): HashMap<String, String> {

            val map = HashMap<String, String>()

            map["com.android.chrome"] = "com.google.android.apps.chrome.IntentDispatcher"
            map["com.opera.browser"] = "com.opera.android.MainLauncherActivity"
            map["com.ecosia.android"] = "com.google.android.apps.chrome.IntentDispatcher"
            map["com.kiwibrowser.browser"] = "com.google.android.apps.chrome.IntentDispatcher"
            map["com.opera.touch"] = "com.opera.touch.MainActivity"
            map["com.yandex.browser"] = "com.yandex.browser.YandexBrowserActivity"
            map["org.mozilla.firefox"] = "org.mozilla.firefox.App"
            map["com.microsoft.emmx"] = "com.microsoft.ruby.IntentDispatcher"
            map["com.brave.browser"] = "com.google.android.apps.chrome.IntentDispatcher"
            map["com.vivaldi.browser"] = "com.google.android.apps.chrome.IntentDispatcher"

            return map
        }
    }
}
