package com.fenremex.msecurity.service.core.scan

import android.content.Context
import com.fenremex.msecurity.App
import com.fenremex.msecurity.R
import com.fenremex.msecurity.model.AppInfo
import com.fenremex.msecurity.model.ScanResult
import com.fenremex.msecurity.service.core.engine.Engine
import com.fenremex.msecurity.service.exception.AvException
import com.fenremex.msecurity.util.Utils

/**
 * SingleScan scans one given file path as a single step. initScan reports 1 item. hasNext is true
 * until next sets done, and scan can be called repeatedly because it does not check done. Context
 * and engine are transient, so after deserialization they must be reset through setContext and
 * setEngine.
 */
class SingleScan(@Transient private var context: Context,
                 @Transient private var engine: Engine,
                 private var filePath: String) : Scan {

    /**
     * Starts false, and next flips it once. No method here sets it back.
     */
    private var done: Boolean = false

    override val type: Int get() {
        return Scan.SINGLE_SCAN
    }

    override val name: String get() {
        var ret: String?
        context.also {
            ret = it?.let { it1 ->
                it1.getString(R.string.single_file_scan)
            }
        }
        // If no string came from the stored context, the application context supplies the same
        // resource.
        if (ret == null) {
            ret = App.getContext().resources.getString(R.string.single_file_scan)
        }
        return ret!!
    }

    override fun setContext(context: Context?) {
        // The !! throws on null, because the field is non-nullable.
        this.context = context!!
    }

    override fun setEngine(engine: Engine?) {
        this.engine = engine!!
    }

    override fun hasNext(): Boolean {
        return !done
    }

    override fun next() {
        done = true
    }

    @Throws(AvException::class)
    override fun scan(scanResultPass: ScanResultPass) {
        // The package name is derived from the path by a utility, and the path itself is stored
        // alongside it.
        val appInfo = AppInfo(filePath, Utils.getPackageNameFromFilePath(filePath))
        val scanRes = engine.scanFile(filePath)
        scanResultPass.passResult(ScanResult(appInfo, scanRes))
    }

    override fun initScan() = 1
}
