/*
 * Scans one installed app, fixed at construction, as a single-step Scan: initScan reports one
 * item, and hasNext stays true until next is called once. scan first has the engine check the
 * app's signing certificates, and scans the APK file only when no certificate gives a deciding
 * verdict. Context and engine are transient, so after deserialization setContext and setEngine
 * must restore them before scan runs.
 */
package com.fenremex.msecurity.service.core.scan

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import com.fenremex.msecurity.App
import com.fenremex.msecurity.R
import com.fenremex.msecurity.model.AppInfo
import com.fenremex.msecurity.model.ScanResult
import com.fenremex.msecurity.service.core.engine.Engine
import com.fenremex.msecurity.service.exception.AvException
import java.io.Serializable
import org.json.JSONException
import org.json.JSONObject

class AutoScan(context: Context, engine: Engine, val appInfo: AppInfo) : Scan, Serializable {
    @Transient private var context: Context? = context
    @Transient private var engine: Engine = engine
    private var isDone = false

    override fun setContext(context: Context?) {
        this.context = context!!
    }

    override fun hasNext(): Boolean = !isDone

    override fun next() {
        isDone = true
    }

    @Throws(AvException::class)
    override fun scan(scanResultPass: ScanResultPass) {
        var signatures = emptyArray<Signature>()
        try {
            // From Android P on, the signers come from signingInfo.apkContentsSigners; older
            // levels read the deprecated signatures field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                signatures = context!!.applicationContext.packageManager.getPackageInfo(appInfo.packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo.apkContentsSigners
            }else{
                signatures = @Suppress("DEPRECATION")
                context!!.applicationContext.packageManager.getPackageInfo(appInfo.packageName, PackageManager.GET_SIGNATURES).signatures
            }
        }catch (e : PackageManager.NameNotFoundException){
            // A missing package leaves signatures empty, so the loop below is skipped and the file
            // scan decides the result.
            e.printStackTrace()
        }
        // threat_description sets the outcome for each signer. "White", or any value other than
        // "Clean", is reported at once and ends the scan, while "Clean" moves on to the next
        // signer. For example, signers returning "Clean" and then "Malware" report the second
        // result.
        for (signature: Signature? in signatures) {
            val certData: ByteArray = signature!!.toByteArray()
            val result = engine.scanCertificate(certData, appInfo.isKeyboard)
            try {
                val jsonObject = JSONObject(result)
                val description = jsonObject.getString("threat_description")
                if(description.equals("White", ignoreCase = true)){
                    scanResultPass.passResult(ScanResult(appInfo, result))
                    return
                }else if(!description.equals("Clean", ignoreCase = true)){
                    scanResultPass.passResult(ScanResult(appInfo, result))
                    return
                }
            }catch (e: JSONException) {
                // Engine output that is not valid JSON, or lacks threat_description, skips only
                // this signer.
                e.printStackTrace()
            }

        }
        // Reached when every signer was Clean or unreadable, or when there were no signers.
        scanResultPass.passResult(ScanResult(appInfo, engine.scanFile(appInfo.sourceDir)))
    }

    /**
     * Falls back to the literal "File Scan" when neither the stored context nor App.getContext()
     * is available.
     */
    override val name: String
        get() = if ((this.context ?: App.getContext()) == null) "File Scan" else this.context!!.resources.getString(R.string.auto_file_scan)

    override val type: Int
        get() = Scan.AUTO_SCAN

    override fun initScan(): Int {
        return 1
    }

    override fun setEngine(engine: Engine?) {
        this.engine = engine!!
    }
}
