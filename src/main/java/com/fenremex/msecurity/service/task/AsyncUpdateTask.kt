/*
 * Runs an antivirus database update off the main thread and reports the outcome to an
 * UpdateListener. doInBackground records the current version and asks AvEngine whether an update
 * exists. If mobileUpdate allows it, the update is performed. Progress is published as true before
 * the check and false before the update. onProgressUpdate and onPostExecute pick callbacks by
 * whichActivity: 1 follows the check phase and gets handleUpdateInfo, 2 follows the update phase
 * and gets postUpdateListener, and any other value gets a notification only on success.
 */
package com.fenremex.msecurity.service.task

import android.os.AsyncTask
import android.os.Bundle
import android.util.Log

import com.fenremex.msecurity.App
import com.fenremex.msecurity.service.core.engine.AvEngine
import com.fenremex.msecurity.service.exception.AvException
import com.fenremex.msecurity.ui.activity.splash.UpdateListener
import com.fenremex.msecurity.util.Utils

/**
 * Checks and applies DB updates in the background mode
 *
 * */
class AsyncUpdateTask
/**
 * Constructor
 *
 * @param updateListener Implements the callback methods for whom wants to update the DB
 */
(updateListener: UpdateListener, private var mobileUpdate: Boolean, private val whichActivity: Int) : AsyncTask<Void, Boolean, Int>() {
    private var oldDbVer: Int = 0
    // Set only after a successful update, so the analytics event reports 0 for failed or
    // not-needed runs.
    private var newDbVer: Int = 0
    private val UPDATE_FAILED = 1
    private val UPDATE_NOT_NEEDED = 2
    private val UPDATE_SUCCESS = 3
    private var updateListener: UpdateListener? = updateListener

    override fun onProgressUpdate(vararg values: Boolean?) {
        if (updateListener != null)
            if (values[0]!!) {
                if (whichActivity == 1) {
                    updateListener!!.updateProgressBar()
                }
            } else {
                if (whichActivity == 2) {
                    updateListener!!.updateProgressBar()
                }
            }
    }

    override fun onPostExecute(check: Int?) {

        val params = Bundle()
        params.putString("UpdateResult", if (check == UPDATE_SUCCESS) "Success" else if (check == UPDATE_FAILED) "Failed" else "NotNeeded")
        params.putInt("OldVersion", oldDbVer)
        params.putInt("NewVersion", newDbVer)
        App.sendEvent("DB", "Update", params)

        // Stored true when the database is current (success or not needed) and false on failure,
        // including a skipped update when mobileUpdate is false.
        Utils.setBoolean("check_for_update", check == UPDATE_SUCCESS || check == UPDATE_NOT_NEEDED)

        if (whichActivity == 2) {
            if (updateListener != null) {

                updateListener!!.postUpdateListener()
            }
        } else if (whichActivity == 1) {
            if (updateListener != null) {
                updateListener!!.handleUpdateInfo(check!!)
            }
        } else {
            if (check == UPDATE_SUCCESS) {
                updateListener!!.displayNotificationUpdateTask()
            }
        }

    }

    /**
     * Checks for updates
     *
     * @param params params for the method
     */
    override fun doInBackground(vararg params: Void?): Int? {
        try {
            val avEngine = AvEngine.getInstance()
            // Remember the version before updating
            oldDbVer = avEngine.databaseVersion

            // Check update on the web
            publishProgress(true)
            if (avEngine.checkUpdate(null)) {
                // An update exists but is not allowed, so it is reported as a failure and the
                // database stays at oldDbVer.
                if (!mobileUpdate) {
                    Log.d(javaClass.name, "mobile update is false therefore it return update failed")
                    return UPDATE_FAILED
                }
                publishProgress(false)
                avEngine.performUpdate()
                newDbVer = avEngine.databaseVersion
                Utils.setLong("last_update", System.currentTimeMillis())
                return UPDATE_SUCCESS
            } else {
                Log.d(javaClass.name, "Update is not needed")
                return UPDATE_NOT_NEEDED
            }
        } catch (e: AvException) {
            e.printStackTrace()
            if (e.message != null)
                Log.d(javaClass.name, e.message!!)
            // Return error code
            return UPDATE_FAILED
        }

    }
}
