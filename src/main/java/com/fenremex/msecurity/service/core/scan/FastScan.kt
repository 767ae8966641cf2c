/*
 * Builds a list of installed apps in initScan, then walks it one entry per next/scan pair. Each
 * scan checks the app's signing certificates and falls back to scanning its APK file. next copies
 * the entry at currentIndex into the current* fields that scan reads, so next must come before
 * each scan. Preference flags decide whether system apps are included and whether input-method and
 * default-SMS apps get the isKeyboard flag passed to the engine. Context and engine are transient
 * and are restored through setContext and setEngine.
 */
package com.fenremex.msecurity.service.core.scan

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.provider.Telephony
import android.util.Log
import android.view.inputmethod.InputMethodManager
import com.fenremex.msecurity.App
import com.fenremex.msecurity.R
import com.fenremex.msecurity.model.AppInfo
import com.fenremex.msecurity.model.ScanResult
import com.fenremex.msecurity.service.core.engine.Engine
import com.fenremex.msecurity.service.exception.AvException
import com.fenremex.msecurity.util.Utils
import java.io.Serializable
import org.json.JSONException
import org.json.JSONObject

open class FastScan(context: Context?, engine: Engine) : Scan, Serializable {

    /**
     * Filled by initScan; currentIndex points at the entry the next call to next will load.
     */
    private var appInfoList: MutableList<AppInfo> = mutableListOf()
    private var currentPackage: String? = null
    private var currentFilePath: String? = null
    private var currentIsKeyboard = false
    private var currentIndex = 0
    @Transient private var context: Context? = context!!
    @Transient private var engine: Engine = engine

    override fun initScan(): Int {
        val isScanningSystemApps = Utils.getBoolean("scan_system_apps", false)
        val isScanningKeyboard = Utils.getBoolean("pantikeylogger", false)
        val isAntiKeyLoggerOn = Utils.getBoolean("anti_keylogger", false)
        val trustedPackages = mutableListOf<String>()

        // Uses the stored context's application context when one is set, otherwise
        // App.getContext().
        val packageManager: PackageManager = (this.context?.applicationContext ?: App.getContext())
            .packageManager
        var count = 0
        val packages: List<ApplicationInfo> =
            packageManager.getInstalledApplications(PackageManager.GET_META_DATA)

        // Input-method and default-SMS packages are collected only when both preferences are on;
        // otherwise no app is marked isKeyboard.
        if (isScanningKeyboard && isAntiKeyLoggerOn) {
            this.context?.let { c ->
                val inputMethodManager: InputMethodManager =
                    c.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.inputMethodList.forEach { inputMethodInfo ->
                    try {
                        // System input methods are skipped. If the lookup throws, the catch falls
                        // through, so that package is still added.
                        if ((packageManager
                                .getApplicationInfo(
                                    inputMethodInfo.packageName,
                                    PackageManager.GET_META_DATA
                                ).flags and ApplicationInfo.FLAG_SYSTEM) == 1
                        ) {
                            return@forEach
                        }
                    } catch (e: PackageManager.NameNotFoundException) {
                        e.printStackTrace()
                    }
                    trustedPackages.add(inputMethodInfo.packageName)
                }
            }
            // The default SMS app is added only when it is not a system app; a failed lookup
            // leaves it out.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                try {
                    val defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(this.context ?: App.getContext())
                    if ((packageManager.getApplicationInfo(
                            defaultSmsPackage,
                            PackageManager.GET_META_DATA
                        )
                            .flags and ApplicationInfo.FLAG_SYSTEM) != 1
                    ) {
                        trustedPackages.add(defaultSmsPackage)
                    }
                } catch (e: PackageManager.NameNotFoundException) {
                    e.printStackTrace()
                }
            }
        }

        // System apps are dropped unless scan_system_apps is set, so count equals the number of
        // entries this call appended to appInfoList.
        packages.forEach { packageInfo ->
            if ((packageInfo.flags and ApplicationInfo.FLAG_SYSTEM) == 1 && !isScanningSystemApps) return@forEach
            appInfoList.add(
                AppInfo(
                    packageInfo.sourceDir,
                    packageInfo.packageName,
                    trustedPackages.contains(packageInfo.packageName)
                )
            )
            count++
        }
        return count
    }

    override fun setContext(context: Context?) {
        this.context = context
    }

    override fun setEngine(engine : Engine?){
        this.engine = engine!!
    }

    @Throws(AvException::class)
    override fun scan(scanResultPass: ScanResultPass) {
        // currentFilePath and currentPackage are set by next, so calling scan before the first
        // next throws on the !! checks.
        val appInfo = AppInfo(currentFilePath!!, currentPackage!!, currentIsKeyboard)
        Log.e("FastScan", "scanning $currentPackage")
        var signatures = emptyArray<Signature>()
        try {
            // Uses GET_SIGNATURES on every API level. Falls back to App.getContext() when no context is
            // set.
            val packageInfo =
                if (context != null) context!!.applicationContext.packageManager.getPackageInfo(currentPackage, PackageManager.GET_SIGNATURES)
                else App.getContext().packageManager.getPackageInfo(currentPackage, PackageManager.GET_SIGNATURES)
            @Suppress("DEPRECATION")
            signatures = packageInfo.signatures
        }catch (e : PackageManager.NameNotFoundException){
            // A package removed since initScan leaves signatures empty, so the app goes straight
            // to the file scan.
            e.printStackTrace()
        }
        // Uses the same verdict rule as AutoScan: "White" or any non-"Clean" description is
        // reported immediately and stops the scan, while "Clean" continues to the next signer.
        for (signature: Signature? in signatures) {
            val certData: ByteArray = signature!!.toByteArray()
            val result = engine.scanCertificate(certData, currentIsKeyboard)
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
            } catch (e: JSONException) {
                val message = e.message!!
                Log.e("FastScan", message)
                e.printStackTrace()
            }
        }

        // Reached when no signer returned a White or non-Clean verdict, including when the package
        // was not found.
        val scanRes = engine.scanFile(currentFilePath!!)
        scanResultPass.passResult(ScanResult(appInfo, scanRes))
    }

    override fun hasNext(): Boolean = currentIndex < appInfoList.size

    /**
     * Copies the entry's fields before incrementing. With 3 entries, the third call loads index 2
     * and leaves currentIndex at 3, so hasNext turns false. Calls after that change nothing.
     */
    override fun next() {
        if (hasNext()) {
            currentPackage = appInfoList[currentIndex].packageName
            currentFilePath = appInfoList[currentIndex].sourceDir
            currentIsKeyboard = appInfoList[currentIndex].isKeyboard
            currentIndex++
        }
    }

    /**
     * Reads the localized name from the stored context, or from App.getContext() when no context
     * is set.
     */
    override val name: String
        get() = (this.context ?: App.getContext())?.resources?.getString(R.string.fast_scan) ?: App.getContext().getString(
            R.string.fast_scan
        )
    override val type: Int
        get() = Scan.FAST_SCAN

}
