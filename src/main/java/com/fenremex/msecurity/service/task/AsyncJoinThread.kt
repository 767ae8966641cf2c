/*
 * Waits on a background thread for scanThread to finish, for at most params[0] milliseconds, or
 * without limit when that is 0.
 */
package com.fenremex.msecurity.service.task

import android.os.AsyncTask

class AsyncJoinThread(scanThread: Thread) : AsyncTask<Int, Void, Void>() {

    private var scanThread: Thread? = scanThread

    override fun doInBackground(vararg params: Int?): Void? {
        try {
            scanThread!!.join(params[0]!!.toLong())
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }

        return null
    }
}
