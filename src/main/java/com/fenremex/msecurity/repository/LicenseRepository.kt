/*
 * Checks an activation key against a remote licensing endpoint and turns the outcome into stored
 * feature flags. license() first awaits verifyLicense on the IO dispatcher. That step reads app
 * version data, builds the request from resources and device details, fetches the response and
 * parses it into a License. It returns 1 for a usable license, 2 for an invalid or unusable one,
 * and 3 when the URL or network fails. onPostExecute then sets flags for that code and always
 * passes it to the listener.
 */
package com.fenremex.msecurity.repository

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import com.fenremex.msecurity.R
import com.fenremex.msecurity.util.Utils
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.MalformedURLException
import java.net.URL
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import zms.License
import zms.listener.LicenseVerificationListener

/**
 * The scope runs on the main dispatcher under job, so cancelUpdate stops coroutines launched in
 * it. Once cancelled, the job cannot restart, and later launches in this scope are cancelled at
 * once.
 */
class LicenseRepository : CoroutineScope {
    private val job = Job()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job
    private lateinit var licenseObj: License

    suspend fun license (
        context: Context,
        ak: String,
        licenseVerificationListener: LicenseVerificationListener
    ) {
        val result = verifyLicense(ak, context,licenseVerificationListener)
        // verifyLicense returns only after its IO work is done, so this runs back in the caller's
        // context with the final code.
        onPostExecute(result, licenseVerificationListener)
    }

    suspend fun cancelUpdate() {
        job.cancel()
    }

    private suspend fun verifyLicense(
        activationKey: String,
        context: Context,
        licenseVerificationListener: LicenseVerificationListener
    ): Int {

        return withContext(Dispatchers.IO) {

            val version2: String
            var version = "-1"
            var vi = "-1"

            try {
                version2 = context.packageManager.getPackageInfo(context.packageName, 0).versionName

                // API 28 and later use longVersionCode; older releases use the int versionCode.
                // Both values stay "-1" if the package lookup fails, and are still sent.
                vi =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode.toString()
                    } else
                        context.packageManager.getPackageInfo(context.packageName, 0).versionCode.toString()

                version = version2
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }

            val builder: Uri.Builder = Uri.Builder()
            builder.scheme(context.getString(R.string.lv_scheme))
                .authority(context.getString(R.string.lv_authority))
                .path(context.getString(R.string.lv_path))
                .appendQueryParameter("cuid", Utils.getCuid(context))
                .appendQueryParameter("activation_key", activationKey)
                .appendQueryParameter("ProductID", context.getString(R.string.product_id))
                .appendQueryParameter("PartnerID", "800")
                .appendQueryParameter("version", version)
                .appendQueryParameter("vi", vi)
                .appendQueryParameter("OS", "Android-" + Build.VERSION.RELEASE)
                .appendQueryParameter("ComputerName", Utils.getDeviceName())

            var url: URL
            try {
                url = URL(builder.build().toString())
            } catch (e: MalformedURLException) {
                e.printStackTrace()
                return@withContext 3
            }

            val result = StringBuilder()
            try {
                // Lines are joined without separators, so a multi-line response reaches License as
                // one string. A read error returns 3 before any stored setting changes.
                val rd = BufferedReader(InputStreamReader(url.openStream()));
                var line = rd.readLine()
                while (line != null) {
                    result.append(line)
                    line = rd.readLine()
                }
                rd.close()
            } catch (e: IOException) {
                e.printStackTrace()
                return@withContext 3
            }

            val resp = result.toString()
            licenseObj = License(resp)

            // An invalid license clears the stored license string and sets license_last_time to 0.
            if (!licenseObj.isValid) {
                Utils.setString("license", "")
                Utils.setLong("license_last_time", 0)
                return@withContext 2
            } else {
                //LIFETIME LICENSE
                if (licenseObj.isLifeTime) {
                    // Lifetime licenses return 1 without calling the listener's update method or
                    // recording last_license_check.
                    Utils.setBoolean("is_life_time", true)
                    return@withContext 1
                }
                //TIME BOUND LICENSE
                try {
                    // The listener runs on the IO thread here. A null key throws at !!, and that
                    // or any listener exception is caught below, clearing the stored license and
                    // returning 2.
                    licenseVerificationListener.updateLicenseKeyAndRemainingDay(licenseObj.key!!,licenseObj.remainingDays)
                    Utils.setLong("last_license_check", System.currentTimeMillis())
                    return@withContext 1
                } catch (e: Exception) {
                    Utils.setString("license", "")
                    Utils.setLong("license_last_time", 0)
                    e.printStackTrace()
                    return@withContext 2
                }
            }
        }
    }

    private fun onPostExecute(
        result: Int,
        licenseVerificationListener: LicenseVerificationListener,
    ) {
        // Code 3 matches neither branch, so a URL or network failure leaves every flag as it was.
        // Only code 2 also turns off realtime_protection and anti_keylogger.
        if (result == 1) {
            Utils.setBoolean("prealtime", true)
            Utils.setBoolean("pantikeylogger", true)
            Utils.setBoolean("pautoupdate", true)
        } else if (result == 2) {
            Utils.setBoolean("prealtime", false)
            Utils.setBoolean("pantikeylogger", false)
            Utils.setBoolean("pautoupdate", false)

            Utils.setBoolean("realtime_protection", false)
            Utils.setBoolean("anti_keylogger", false)
        }

        licenseVerificationListener.verificationCallbackListener(result)
    }
}
