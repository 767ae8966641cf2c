/*
 * Scans every file under one folder. initScan asks the injected StorageRepository for all file
 * paths beneath it and returns their count, and each next/scan pair then passes one path to the
 * engine's file scan. next must run before scan, because scan reads the path that next stored. The
 * Context and Engine can be swapped through setContext and setEngine.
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
import java.io.File
import java.util.LinkedList
import org.koin.core.KoinComponent
import org.koin.core.inject

class FolderScan(context: Context?, engine: Engine, private val folder: File) : Scan, KoinComponent {
    @Transient private var context: Context? = context!!
    @Transient private var engine: Engine = engine

    private var fileList: ArrayList<String> = ArrayList()
    private var currentFilePath: String? = null
    private var filePtr = 0
    /**
     * Koin resolves this lazily on first access, which happens in initScan.
     */
    private val storageRepository : StorageRepository by inject()

    override fun initScan(): Int {
        // Replaces fileList instead of appending to it; the folder is wrapped in a one-element
        // queue.
        fileList = storageRepository.getAllFilesPathsOfDirs(LinkedList(listOf(folder)))
        return fileList.size
    }

    override fun setContext(context: Context?) {
        this.context = context
    }

    override fun setEngine(engine: Engine?){
        this.engine = engine!!
    }

    @Throws(AvException::class)
    override fun scan(scanResultPass: ScanResultPass) {
        // Builds the AppInfo from the path alone and does no certificate check, unlike the app
        // scans.
        val appInfo = AppInfo(currentFilePath!!)
        Log.e("FolderScan", "scanning $currentFilePath")
        scanResultPass.passResult(ScanResult(appInfo, engine.scanFile(currentFilePath!!)))
    }

    override fun hasNext(): Boolean {
        return filePtr < fileList.size
    }

    override fun next() {
        if (hasNext()) {
            // The post-increment stores the path at filePtr and then advances, so hasNext turns
            // false once the last path is taken.
            currentFilePath = fileList[filePtr++]
        }
    }

    override val name: String
        get() {
            // Falls back to App.getContext() when no context has been set.
            val localContext = this.context ?: App.getContext()
            return localContext!!.getString(R.string.folder_scan)
        }
    override val type: Int
        get() = Scan.FOLDER_SCAN

}
