package com.fenremex.msecurity.service.core.scan

import android.content.Context
import com.fenremex.msecurity.service.core.engine.Engine
import com.fenremex.msecurity.service.exception.AvException
import java.io.Serializable

/**
 * Implementations hold context and engine as transient fields. Restore them with setContext and
 * setEngine after deserialization. Callers check hasNext, call next, then call scan.
 */
interface Scan : Serializable {

    val type: Int

    val name: String

    /**
     * Set the context after deserialization
     */
    fun setContext(context: Context?)

    /**
     * Set the engine after deserialization
     */
    fun setEngine(engine: Engine?)

    /**
     * initialize the scan
     * @return the number of items that is to be scanned in the current scan
     */
    fun initScan(): Int

    /**
     * check whether the scanner can provide items to scan
     * @return `true` if there are more elements to scan, otherwise `false`.
     */
    operator fun hasNext(): Boolean

    /**
     * switch the scanner to the next scan element
     */
    operator fun next()

    /**
     * Scan the scannerItem
     *
     * @param scanResultPass to pass the scan result
     * @throws AvException if there are any exception
     */
    @Throws(AvException::class)
    fun scan(scanResultPass: ScanResultPass)

    /**
     * Type codes come from getType(). The second group are scan states, a separate range, so their
     * values overlap the type codes.
     */
    companion object {
        const val NONE_SCAN = -1
        const val FAST_SCAN = 0
        const val FULL_SCAN = 1
        const val SINGLE_SCAN = 2
        const val AUTO_SCAN = 3
        const val FOLDER_SCAN = 4

        const val NOT_STARTED = 0
        const val COUNTING_FILES = 1
        const val SCANNING = 2
        const val COMPLETED = 3
    }
}
