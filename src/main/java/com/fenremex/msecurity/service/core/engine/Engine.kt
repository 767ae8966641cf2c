/*
 * Contract for a scanning engine: scans return JSON result strings, checkUpdate may fill a
 * download link, and performUpdate and close manage the database and engine lifetime.
 */
package com.fenremex.msecurity.service.core.engine

import com.fenremex.msecurity.service.exception.AvException

import java.io.Serializable

interface Engine : Serializable {
    @Throws(AvException::class)
    fun scanFile(file: String): String

    @Throws(AvException::class)
    fun scanCertificate(cert: ByteArray, isKeyboard: Boolean): String

    @Throws(AvException::class)
    fun checkUpdate(outDownloadLink: StringBuilder?): Boolean

    @Throws(AvException::class)
    fun performUpdate()

    @Throws(AvException::class)
    fun close()

    val databaseVersion: Int
}
