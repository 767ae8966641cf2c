/*
 * Runs a signature database update check as a coroutine and reports the outcome to an
 * UpdateListener, with the reaction chosen by a screen code. updateSignatureDatabase reads the
 * mobile_updates setting. updateFenremexBackground then switches to the IO dispatcher, records the
 * engine version, checks for and performs an update, and maps the outcome to one of three result
 * codes. onPostExecute sends a DB Update event through App.sendEvent, stores whether the check
 * went through, and picks the listener callback. oldDbVer and newDbVer are fields shared between
 * these steps, so one instance should run one update at a time.
 */
package com.fenremex.msecurity.repository

import android.os.Bundle
import android.util.Log
import com.fenremex.msecurity.App
import com.fenremex.msecurity.service.core.engine.AvEngine
import com.fenremex.msecurity.service.exception.AvException
import com.fenremex.msecurity.ui.activity.splash.UpdateListener
import com.fenremex.msecurity.util.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SplashRepository  {

    /**
     * Set in the background step and read by onPostExecute; newDbVer keeps its previous value (0
     * on a fresh instance) unless an update is performed, so the event then reports NewVersion 0.
     */
    private var oldDbVer = 0
    private var newDbVer = 0
    /**
     * Result codes shared by the background step, onPostExecute and
     * UpdateListener.handleUpdateInfo.
     */
    private val UPDATE_FAILED = 1
    private val UPDATE_NOT_NEEDED = 2
    private val UPDATE_SUCCESS = 3

    /**
     * Check Update the database on background thread
     * @param whichActivity which screen requested the update
     */
    suspend fun updateSignatureDatabase(updateListener: UpdateListener, whichActivity: Int) {
        // Defaults to true when the setting was never stored.
        val mobileUpdate = Utils.getBoolean("mobile_updates", true)
        val result = updateFenremexBackground(updateListener, mobileUpdate, whichActivity)

        // Runs after withContext returns, so these listener callbacks run on the caller's context,
        // while publishProgress runs on the IO dispatcher.
        onPostExecute(result, updateListener, whichActivity)
    }

    private suspend fun updateFenremexBackground(
        updateListener: UpdateListener,
        mobileUpdate: Boolean,
        whichActivity: Int): Int = withContext(Dispatchers.IO) {

        try {
            Log.d(javaClass.name, "async update do in background called")
            val engine = AvEngine.getInstance()
            // Captured before the check so the event reports it even when no update happens.
            oldDbVer = engine.databaseVersion

            publishProgress(true, updateListener, whichActivity)

            // True from checkUpdate means an update is available; with mobile updates off it is
            // skipped and reported as failed, so check_for_update is stored false.
            return@withContext if (engine.checkUpdate(null)) {
                if (!mobileUpdate) {
                    Log.d(javaClass.name, "mobile update is false therefore it return update failed")
                    UPDATE_FAILED
                } else {
                    publishProgress(false, updateListener, whichActivity)
                    engine.performUpdate()
                    newDbVer = engine.databaseVersion
                    // Stored only on success, as epoch milliseconds.
                    Utils.setLong("last_update", System.currentTimeMillis())
                    UPDATE_SUCCESS

                }
            } else {
                // update is not needed
                Log.d(javaClass.name, "Update is not needed")
                UPDATE_NOT_NEEDED
            }
        } catch (ex: AvException) {
            // returning update failed
            ex.printStackTrace()
            // Only AvException is caught; any other exception from the engine propagates out of
            // updateSignatureDatabase, and onPostExecute is skipped.
            if (ex.message != null)
                Log.d(javaClass.name, ex.message!!)
            return@withContext UPDATE_FAILED
        }
    }

    /**
     * Handle View for Update
     * @param result last update state
     */
    private fun onPostExecute(result: Int, updateListener: UpdateListener?, whichActivity: Int) {
        val eventData = Bundle()
        // Any code other than success or failed, including UPDATE_NOT_NEEDED, is labelled
        // NotNeeded.
        eventData.putString("UpdateResult", if (result == UPDATE_SUCCESS) "Success" else if (result == UPDATE_FAILED) "Failed" else "NotNeeded")
        eventData.putInt("OldVersion", oldDbVer)
        eventData.putInt("NewVersion", newDbVer)
        App.sendEvent("DB", "Update", eventData)
        // False only for UPDATE_FAILED, for example when mobile updates are off or the engine
        // throws.
        Utils.setBoolean("check_for_update", result == UPDATE_SUCCESS || result == UPDATE_NOT_NEEDED)

        // Screen 2 is notified whatever the result and screen 1 gets the raw result code. Any
        // other code is notified only on success, and there the listener must not be null, or !!
        // throws.
        if (whichActivity == 2) {
            updateListener?.postUpdateListener()
        } else {
            if (whichActivity == 1) {
                updateListener?.handleUpdateInfo(result)
            } else if (result == UPDATE_SUCCESS) {
                updateListener!!.displayNotificationUpdateTask()
            }
        }
    }

    /**
     * update progress bar view
     * @param isPublish true before the update check, false before the update download
     */
    private fun publishProgress(isPublish: Boolean, updateListener: UpdateListener, whichActivity: Int) {
        // Screen 1 gets progress before the check and screen 2 before the download; other codes
        // never get progress.
        if (isPublish) {
            if (whichActivity == 1) {
                updateListener.updateProgressBar()
            }
        } else {
            if (whichActivity == 2) {
                updateListener.updateProgressBar()
            }
        }
    }

}
