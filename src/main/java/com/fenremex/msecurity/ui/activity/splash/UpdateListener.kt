package com.fenremex.msecurity.ui.activity.splash

/**
 * Callbacks handed to the signature database update started by updateFenremex.
 */
interface UpdateListener {

    fun postUpdateListener()

    fun displayNotificationUpdateTask()

    fun updateProgressBar()

    fun handleUpdateInfo(result: Int)
}
