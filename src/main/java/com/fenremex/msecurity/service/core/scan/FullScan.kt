/*
 * FullScan first runs every item inherited from FastScan, then scans each file path found under
 * the available storage directories. initScan must run first: it fills fileList and returns the
 * combined count of app items and files. Each step of the caller's loop is hasNext, then next,
 * then scan. next sets onApps and currentFilePath, and scan reads them to pick the FastScan path
 * or the engine's file scan. The storage queue and context are kept only to feed the repository
 * and name lookups.
 */
package com.fenremex.msecurity.service.core.scan

import android.content.Context
import android.util.Log
import com.fenremex.msecurity.App
import com.fenremex.msecurity.R
import com.fenremex.msecurity.model.AppInfo
import com.fenremex.msecurity.model.ScanResult
import com.fenremex.msecurity.repository.StorageRepository
import com.fenremex.msecurity.service.core.engine.Engine
import com.fenremex.msecurity.service.exception.AvException
import org.koin.core.KoinComponent
import org.koin.core.inject
import java.io.File
import java.util.LinkedList
import java.util.Queue

class FullScan(context: Context?,
               engine: Engine) : FastScan(context, engine), Scan, KoinComponent {
    private val storageRepository: StorageRepository by inject()
    private var storageList: Queue<File> = LinkedList()
    private var fileList: ArrayList<String> = ArrayList()
    /**
     * Index of the next entry in fileList. next advances it after reading, so hasNext turns false
     * once it reaches fileList.size.
     */
    private var filePtr: Int = 0
    /**
     * Set by next and read by scan. It is true while FastScan still supplies items.
     */
    private var onApps = false
    private var currentFilePath: String? = null
    /**
     * The !! makes the constructor throw if context is null. Because the field is transient it
     * does not survive serialization, so setContext must restore it.
     */
    @Transient private var context: Context? = context!!
    @Transient private var engine: Engine = engine

    override fun setContext(context: Context?) {
        super.setContext(context)
        this.context = context
    }

    override fun setEngine(engine: Engine?) {
        super.setEngine(engine)
        this.engine = engine!!
    }

    override fun initScan(): Int {
        // Example: 12 FastScan items and 300 storage files give a total of 312.
        var sum = super<FastScan>.initScan()
        storageList = storageRepository.getAvailableStorageDirs()
        fileList = storageRepository.getAllFilesPathsOfDirs(storageList)
        sum += fileList.size
        return sum
    }

    @Throws(AvException::class)
    override fun scan(scanResultPass: ScanResultPass) {
        if (onApps) {
            super<FastScan>.scan(scanResultPass)
        } else {
            // The !! throws if scan is called before next has chosen a file.
            val appInfo = AppInfo(currentFilePath!!)

            Log.e("FullScan", "scanning $currentFilePath")
            val scanRes = engine.scanFile(currentFilePath!!)

            scanResultPass.passResult(ScanResult(appInfo, scanRes))
        }
    }

    override fun hasNext(): Boolean {
        // Stays true while either source has items left, so app items are drained before any file.
        return super.hasNext() || filePtr < fileList.size
    }

    override fun next() {
        if (super.hasNext()) {
            onApps = true
            super.next()
        } else if (hasNext()) {
            onApps = false
            currentFilePath = fileList[filePtr++]
        }
    }


    override val type: Int get() {
        return Scan.FULL_SCAN
    }

    override val name: String get() {
        return context?.getString(R.string.full_scan) ?: (App.getContext() ?: throw NullPointerException()).getString(R.string.full_scan)
    }


}
