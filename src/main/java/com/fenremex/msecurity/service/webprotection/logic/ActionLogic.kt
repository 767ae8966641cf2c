package com.fenremex.msecurity.service.webprotection.logic

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.core.content.FileProvider
import com.fenremex.msecurity.App
import com.fenremex.msecurity.R
import com.fenremex.msecurity.service.webprotection.Browser
import com.fenremex.msecurity.service.webprotection.Events
import com.fenremex.msecurity.service.webprotection.scan.ScanResultWebProtection
import com.fenremex.msecurity.util.UrlUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * It registers on the default EventBus so that ActionTakenEvent posted by takeAction reaches
 * onActionTakenEvent.
 */
class ActionLogic(private val context: Context) {

    private val eventBus = EventBus.getDefault()

    init {
        if (eventBus.isRegistered(this).not()) {
            eventBus.register(this)
        }
    }

    private val browser = Browser()

    fun takeAction(visitedURL: String, result: ScanResultWebProtection, previousURL: String) {
        // Only -1 opens the warning page. Codes 0 and 1 do nothing, and any other code is only
        // logged.
        when (result.resultCode) {
            ScanResultWebProtection.UNKNOWN -> {
            }
            ScanResultWebProtection.CLEAN -> {
            }
            ScanResultWebProtection.DANGEROUS -> {
                val unsafeSiteURL =
                    "?pac=" + Uri.encode(context.packageName) + "&type=takeaction" + "&redir=" + Uri.encode(visitedURL, "/:") + "/" + "&back=" + Uri.encode(previousURL, "/:") + "/"
                openWarningPage(unsafeSiteURL)
            }
            else -> Log.e(this.javaClass.name, context.getString(R.string.error_occurred))
        }
    }

    /**
     * This parses strings like "type+continue---url+a.com...path" into action "continue" and url
     * "a.com/path". A "type" or "url" segment with no "+" throws IndexOutOfBoundsException.
     */
    fun takeAction(actionUrl: String) {
        var action = ""
        var url = ""
        for (string in actionUrl.split("---")) {
            if (string.startsWith("type")) {
                action = string.split("+")[1]
            } else if (string.startsWith("url")) {
                val stringList = string.split("+")[1].split("...")
                url = stringList.joinToString(separator = "/")
            }
        }

        // "takeaction" returns before ActionTakenEvent is posted. Unknown actions are logged and
        // still posted.
        when (action) {
            "addtowl" -> {
                // Only the base URL is whitelisted, but the full URL is opened.
                addToWhiteList(url)
                getInDangerZone(url)
                openWebPage(url)
            }
            "continue" -> {
                getInDangerZone(url)
                openWebPage(url)
            }
            "takeaction/", "takeaction" -> {
                return
            }
            else -> Log.e(this.javaClass.name, "Unknown action type: $action")
        }

        eventBus.post(Events().ActionTakenEvent(action))
    }

    /**
     * @param fullUrl = The URL should be added to the white list
     * This method sends an event that the URL will be added to the whitelist
     * Into the event, only the main domain URL is passed
     */
    private fun addToWhiteList(fullUrl: String) {
        val baseUrl = UrlUtils.getBaseUrl(fullUrl)
        eventBus.post(Events().AddToWhiteListClickedEvent(baseUrl))
    }

    /**
     * @param url = URL that user would be redirected away from
     * This method only reports the return-to-safety analytics event
     */
    private fun redirectToSafety(url: String) {
        val bundle = Bundle()
        bundle.putString("url", url)
        App.sendEvent("WP_Action", "ReturnSafety", bundle)
    }

    /**
     * @param fullUrl = The URL that the user will be taken
     * This method posts an event carrying the whole URL
     */
    private fun getInDangerZone(fullUrl: String) {
        eventBus.post(Events().GetInDangerZoneEvent(fullUrl))

        val bundle = Bundle()
        bundle.putString("URL", fullUrl)
        App.sendEvent("WP_Action", "VisitDanger", bundle)
    }

    /**
     * @param url = URL that user will be taken
     * This method opens the URL through the browser class
     */
    private fun openWebPage(url: String) {
        if (url.isEmpty()) return
        val intentURL = if (url.startsWith("http://") || url.startsWith("https://")) url else "http://$url"
        val browserIntent = browser.prepareIntent(intentURL)
        context.startActivity(browserIntent)
    }

    /**
     * This method creates a warning.html file on internal storage to ask user about
     * the visited malicious page and if she/he continues it leads to malicious url
     * If assets/action.html is changed file should be deleted and re-written
     */
    private fun openWarningPage(getParameter: String) {
        val outputFile = File(context.filesDir.toString() + File.separator + "warning.html")
        val inputStream = context.assets.open("action.html")
        // The cached copy is rewritten only when its length differs from the asset's available()
        // byte count.
        if (outputFile.length().toInt() != inputStream.available()) {
            outputFile.delete()
        }
        if (!outputFile.exists()) {
            try {
                outputFile.createNewFile()
                FileOutputStream(outputFile).use { outputStream ->
                    val buffer = ByteArray(inputStream.available())
                    var read: Int
                    while (inputStream.read(buffer).also { read = it } != -1) {
                        outputStream.write(buffer, 0, read)
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        inputStream.close()
        // This authority must match the FileProvider declared as packageName +
        // ".webprotection.provider".
        val uriFile = FileProvider.getUriForFile(context, context.packageName + ".webprotection.provider", outputFile)
        val pageURL = uriFile.toString() + getParameter
        val browserIntent = browser.prepareIntent(pageURL)
        context.startActivity(browserIntent)

        val bundle = Bundle()
        bundle.putString("PackageName", context.packageName)
        bundle.putString("Browser", browser.javaClass.name)
        App.sendEvent("WP_Action", "Warn", bundle)
    }

    /**
     * Analytics fire for every ActionTakenEvent, including unknown action types.
     */
    @Subscribe
    fun onActionTakenEvent(event: Events.ActionTakenEvent) {
        val bundle = Bundle()
        bundle.putString("Action", event.actionType)
        App.sendEvent("WP_Action", "ActionTaken", bundle)
    }

}
