/*
 * Wraps a native scanning library reached through external functions. Construction loads the
 * library and makes sure the database file exists in the app's files directory by unpacking the
 * bundled asset. getInstance creates the single instance and runs native initialize whenever it is
 * not initialized, which must happen before any scan. Scans return the native JSON text after
 * checking it. An update fetches server metadata, downloads the new database, hands it to the
 * native side, then closes and reinitializes the engine.
 */
package com.fenremex.msecurity.service.core.engine

import android.util.Log

import com.fenremex.msecurity.App
import com.fenremex.msecurity.service.exception.AvException
import com.fenremex.msecurity.util.Utils

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.Serializable
import java.net.URL
import java.net.URLConnection

import org.apache.commons.io.FileUtils
import org.apache.commons.io.IOUtils
import org.json.JSONException
import org.json.JSONObject

class AvEngine @Throws(AvException::class) constructor() : Engine, Serializable {

    /**
     * True only between a successful initialize and the next successful destroy. getInstance
     * reinitializes whenever it is false, so a closed engine restarts on its next use.
     */
    private var isInitialized: Boolean = false
    private var updateServerAddr: String = "https://update-service.example/api/setting/123/100000/"
    /**
     * The app's internal files directory. Both the native initialize path and every database file
     * path are built from it.
     */
    private var dataDir: String
    private var isSafeOnline: Boolean = false

    init {

        try {
            // Catching Error means a missing library only prints a trace. Construction goes on,
            // and the failure surfaces as UnsatisfiedLinkError at the first external call.
            System.loadLibrary("engine")
        } catch (e: Error) {
            e.printStackTrace()
        }

        if ("ZMS".equals("ZSO", ignoreCase = true)) {
            isSafeOnline = true
        }

        updateServerAddr += if (isSafeOnline) 10 else 8
        dataDir = App.getContext().filesDir.path

        // The asset is unpacked only when the database file is absent, so an existing database,
        // including an updated one, is never overwritten.
        if (!File(dataDir + File.separator + dbName).exists()) {
            unpackDefaultDatabase()
        }

        if ("zms".equals("LICENSED", ignoreCase = true)) {
            updateServerAddr = "https://licensed-update.example:8089"
        }
    }

    @Throws(AvException::class)
    private fun init() {
        // A nonzero return becomes AvException and leaves isInitialized false, so the next
        // getInstance tries again.
        if (initialize(dataDir) != 0) {
            throw AvException("Engine couldn't be initialized.")
        }

        isInitialized = true
    }

    @Throws(AvException::class)
    override fun scanFile(file: String): String {
        val result: String = scan(file)

        try {
            // The parse only proves the text is a JSON object with a boolean "result". The value
            // is discarded and the raw string is returned. A missing or non-boolean key throws
            // JSONException, which becomes AvException.
            JSONObject(result).getBoolean("result")
        } catch (e: JSONException) {
            e.printStackTrace()

            throw AvException("Couldn't parse scan results.")
        }

        return result
    }

    @Throws(AvException::class)
    override fun scanCertificate(cert: ByteArray, isKeyboard: Boolean): String {
        val result: String = scanCert(cert, isKeyboard)
        try {
            JSONObject(result).getBoolean("result")
        } catch (e: JSONException) {
            e.printStackTrace()

            throw AvException("Couldn't parse scan results.")
        }
        return result
    }

    @Throws(AvException::class)
    private fun unpackDefaultDatabase() {
        val assets = App.getContext().assets
        var dbIn: InputStream? = null
        var dbOut: OutputStream? = null

        try {
            dbIn = assets.open(dbName)

            // Written beside the database and renamed once whole, so an interrupted unpack leaves
            // no database behind and the next start unpacks again.
            dbOut = FileOutputStream(dataDir + File.separator + dbName + ".part")

            // Copies in 1024-byte chunks until read returns -1. For example, a 2500-byte asset is
            // written as 1024, 1024 and 452 bytes.
            val buffer = ByteArray(1024)
            var targetRead = false

            //writing the database file
            while (!targetRead) {
                val length: Int = dbIn.read(buffer)

                when(length) {
                    -1 -> targetRead = true
                    else -> dbOut.write(buffer, 0, length)
                }
            }
            // Closed before the rename so every byte is written when the file takes its final
            // name. The second close in finally does nothing further.
            dbOut.close()
            File(dataDir + File.separator + dbName + ".part").renameTo(File(dataDir + File.separator + dbName))
        } catch (e: IOException) {
            e.printStackTrace()

            throw AvException("Unpacking default database failed.")
        } finally {
            //closing the streams
            IOUtils.closeQuietly(dbIn)
            IOUtils.closeQuietly(dbOut)
        }
    }

    /**
     * Failures leave as AvException, as the interface declares. A non-null builder receives the
     * download link.
     */
    override fun checkUpdate(outDownloadLink: StringBuilder?): Boolean {
        var connection: URLConnection
        var reader: InputStream? = null

        try {
            //connect to the server and download respond
            connection = URL(updateServerAddr).openConnection()
            // Connect and read each time out after 2000 ms, and a timeout arrives as an
            // IOException.
            connection.setConnectTimeout(2000)
            connection.setReadTimeout(2000)

            reader = connection.inputStream

            //server shall serve us with a JSONObject.
            val jObject = JSONObject(IOUtils.toString(reader))

            //first get the update version of the database and parse it to an int.
            //we'll compare it with the installed version.
            val updateVersion = Integer.parseInt(jObject.getString("version"))

            //only Safe Online keeps the handler url.
            if (isSafeOnline) {
                val handlerUrl = jObject.getString("handler_url")

                Utils.setString("handler_url", handlerUrl)
            }

            //store the download link(s) for the database update.
            if (outDownloadLink != null) {
                // The builder is emptied first, so it holds only the new link afterwards.
                outDownloadLink.delete(0, outDownloadLink.length)
                outDownloadLink.append(jObject.getString("link"))
            }

            // For example, server version 42 against installed 41 gives true, while equal versions
            // give false.
            return updateVersion > databaseVersion
        } catch (e: IOException) {
            e.printStackTrace()

            throw AvException("Update failed because of an I/O error.")
        } catch (e: NumberFormatException) {
            e.printStackTrace()

            throw AvException("Couldn't parse required update information.")
        } catch (e: JSONException) {
            e.printStackTrace()

            throw AvException("Couldn't parse required update information.")
        } finally {
            //make sure we close the stream, one way or other.
            IOUtils.closeQuietly(reader)
        }
    }

    @Throws(AvException::class)
    override fun performUpdate() {
        //no update available, let's not go forward.
        val updateUrl = StringBuilder()
        // Fills updateUrl and decides in one call. A missing update is reported by exception, not
        // by a quiet return.
        if (!checkUpdate(updateUrl)) {
            throw AvException("No update available.")
        }

        try {
            val url = URL(updateUrl.toString())

            //the file the new db is downloaded to.
            val newDb = File(dataDir + File.separator + "new.db")

            // remove any leftover file from a previous update
            var deleted = false
            try {
                // delete also returns false when no file existed, so the error log appears then as
                // well. The download below replaces the file either way.
                deleted = newDb.delete()
            } catch (e: Exception) {
                if (e.message != null) Log.e("AvEngine", e.message)
                e.printStackTrace()
            }
            if (deleted) Log.d("AvEngine", "File successfully deleted")
            else Log.e("AvEngine", "An error occurred while deleting the file")

            //get the new db
            FileUtils.copyURLToFile(url, newDb, 2000, 2000)

            //perform the update
            val result = updateDB(newDb.absolutePath)

            if (result != 0) {
                throw AvException("Update failed because of an internal error.")
            }

            //finalize
            close()
            init()
        } catch (e: IOException) {
            e.printStackTrace()

            throw AvException("Couldn't perfo rm the update due to an I/O error.")
        }

    }

    @Throws(AvException::class)
    override fun close() {
        val close = destroy()

        if (close != 0) {
            throw AvException("Couldn't destroy engine instance.")
        }

        isInitialized = false
    }

    /**
     * Read from the native side on every access and not cached, so it reflects the database after
     * an update.
     */
    override val databaseVersion: Int
        get() = getDBVersion()

    private external fun initialize(dataPath: String): Int

    private external fun scan(directory: String): String

    private external fun scanCert(pattern: ByteArray, isKeyboard: Boolean): String

    private external fun getDBVersion(): Int

    private external fun updateDB(dbPath: String): Int

    private external fun destroy(): Int

    companion object {

        private var instance: AvEngine? = null

        @Throws(AvException::class)
        fun getInstance(): AvEngine {
            if (instance == null) {
                instance = AvEngine()
            }

            if (!instance!!.isInitialized) {
                instance!!.init()
            }

            return instance!!
        }

        /**
         * Used both as the asset name and as the file name in dataDir.
         */
        const val dbName: String = "zms.db"
    }
}
