package com.fenremex.msecurity.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.ViewConfiguration

import androidx.core.content.ContextCompat

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.fenremex.msecurity.App
import com.fenremex.msecurity.R
import com.fenremex.msecurity.model.AppInfo
import com.fenremex.msecurity.model.ThreatInfo
import com.fenremex.msecurity.service.core.engine.AvEngine
import com.fenremex.msecurity.service.exception.AvException
import com.fenremex.msecurity.service.notification.NotificationType

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.lang.reflect.InvocationTargetException
import java.net.InetSocketAddress
import java.net.Socket
import java.text.DateFormatSymbols
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Queue
import java.util.UUID

import org.apache.commons.codec.binary.Hex
import org.apache.commons.codec.digest.DigestUtils
import org.apache.commons.io.FilenameUtils
import org.apache.commons.io.IOUtils

/**
 * This class holds all the utility methods used in the application.
 */
class Utils {

    companion object {
        private var settings : SharedPreferences? = null
        private var editor : SharedPreferences.Editor? = null

        private val fileImages = hashMapOf<String, Int>()
        private val packageNames = hashMapOf<String, String>()

        /**
         * Needed to be called before using the Utils functionality.
         * Fills the file type icons and the installed applications' source dir to package name map.
         */
        fun init(context : Context?) {
            // file type - image resource id
            with(fileImages) {
                put(".apk", R.drawable.ic_file_apk)
                put(".avi", R.drawable.ic_file_avi)
                put(".bmp", R.drawable.ic_file_bmp)
                put(".doc", R.drawable.ic_file_doc)
                put(".docx", R.drawable.ic_file_docx)
                put(".flash", R.drawable.ic_file_flash)
                put(".flv", R.drawable.ic_file_flv)
                put(".gif", R.drawable.ic_file_gif)
                put(".jpg", R.drawable.ic_file_jpg)
                put(".mov", R.drawable.ic_file_mov)
                put(".mp3", R.drawable.ic_file_mp3)
                put(".mp4", R.drawable.ic_file_mp4)
                put(".mpg", R.drawable.ic_file_mpg)
                put(".pdf", R.drawable.ic_file_pdf)
                put(".rar", R.drawable.ic_file_rar)
                put(".swf", R.drawable.ic_file_swf)
                put(".txt", R.drawable.ic_file_txt)
                put(".wav", R.drawable.ic_file_wav)
                put(".wma", R.drawable.ic_file_wma)
                put(".wmv", R.drawable.ic_file_wmv)
                put(".zip", R.drawable.ic_file_zip)
            }

            // The icon map is filled even without a context. Only the package map needs one.
            if (context == null) return

            // Map each installed application's source dir to its package name
            packageNames.clear()
            val pm = context.applicationContext.packageManager
            // The map is keyed by the exact sourceDir string, so lookups must pass the same path
            // form the package manager reports.
            pm.getInstalledApplications(
                    PackageManager.GET_META_DATA).forEach({ app -> packageNames.put(app.sourceDir, app.packageName) }
            )
        }

        /**
         * Return the stored customer unique id. If there is none yet, one is generated from the advertising id
         * (or randomly, prefixed with the reason) and stored.
         */
        fun getCuid(context: Context): String {
            // The cached id is returned once stored. initUtils must have run first, because
            // getString dereferences settings and throws otherwise.
            if (getString("cuid", "") != "") {
                return getString("cuid", "")!!
            }
            var cuid = ""
            try {
                // The advertising id client blocks and may not be called on the main thread. Call
                // getCuid from a background thread.
                val info = AdvertisingIdClient.getAdvertisingIdInfo(context)
                // The two-character prefix records where the id came from. 81 means it was derived
                // from the advertising id, 82 that ad tracking is limited, and 83 to 85 that the
                // lookup failed with the matching exception.
                if (!info.isLimitAdTrackingEnabled) {
                    val adId = info.id
                    cuid = generateAdId(adId)
                } else {
                    cuid = generateRandomId("82")
                }
            } catch (e: IOException) {
                cuid = generateRandomId("83")
                e.printStackTrace()
            } catch (e: GooglePlayServicesNotAvailableException) {
                cuid = generateRandomId("84")
                e.printStackTrace()
            } catch (e: GooglePlayServicesRepairableException) {
                cuid = generateRandomId("85")
                e.printStackTrace()
            }
            setString("cuid", cuid)
            return cuid
        }

        /**
         * generate new Ad ID
         *
         * @param adId the ad id
         * @return the string
         */
        fun generateAdId(adId: String) : String {
            val hex = DigestUtils.md5(adId)
            // MD5 yields 16 bytes, or 32 hex digits, of which the first 20 are kept in upper case.
            // The result is always 22 characters, for example "81" followed by 20 hex digits.
            return "81${String(Hex.encodeHex(hex)).toUpperCase().substring(0, 20)}"

        }

        /**
         * generate a random ID
         *
         * @param cause the cause
         * @return the string
         */
        fun generateRandomId(cause: String) : String {
            val hex = DigestUtils.md5(UUID.randomUUID().toString())
            // Same layout as generateAdId: the two-character cause and 20 hex digits from the MD5
            // of a fresh random UUID, so each call gives a new id.
            return "$cause${String(Hex.encodeHex(hex)).toUpperCase().substring(0, 20)}"

        }

        /**
        * Get the device manufacturer and model details.
        * @return Should return something like: 'Sony-Xperia-Z1'.
        */
        fun getDeviceName(): String {
            val manufacturer = Build.MANUFACTURER
            val model = Build.MODEL
            return if (model.startsWith(manufacturer)) {
                // startsWith is case-sensitive. For manufacturer "Sony" and model "Sony Xperia
                // Z1", the manufacturer is not repeated, giving "Sony-Xperia-Z1".
                capitalize(model).replace(" ", "-")
            } else {
                "${capitalize(manufacturer)} $model".replace(" ", "-")
            }
        }

        /**
         * Make the first letter of each word uppercase.
         *
         * @param str the str
         * @return the string
         */
        fun capitalize(str: String): String {
            // Empty input is returned unchanged.
            if (TextUtils.isEmpty(str)) {
                return str
            }
            val arr = str.toCharArray()
            var capitalizeNext = true
            val phrase = StringBuilder()
            for (c in arr) {
                // Capitalisation waits for the next letter after whitespace, so digits in between
                // are skipped. For example, "sony 2nd ed" gives "Sony 2Nd Ed".
                if (capitalizeNext && Character.isLetter(c)) {
                    phrase.append(Character.toUpperCase(c))
                    capitalizeNext = false
                    continue
                } else {
                    if (Character.isWhitespace(c)) {
                        capitalizeNext = true
                    }
                }
                phrase.append(c)
            }
            return phrase.toString()
        }

        /**
         * Decode the license key.
         * @return The license key.
         */
        fun getLicenceKey(): String {
            val c: CharArray = "qCbankOe".toCharArray()
            // Encoded key, each char is XORed with the mask above
            val encoded: CharArray = "ENCODED_LICENCE_KEY_PLACEHOLDER".toCharArray()
            // Each character is XORed with the mask character at i % 8, so the mask repeats every
            // 8 characters. XOR is its own inverse, so the same routine also produces the encoded
            // form.
            return encoded.mapIndexed({ i, a -> (a.toInt() xor c[i % c.size].toInt()).toChar() }).joinToString("")
        }

        /**
         * This function is used internally to determine the actual status bar height in pixel
         * 1dp = 1px in case of mdpi
         *
         * @return status bar height in pixel
         */
        @JvmStatic fun getStatusBarHeight(context: Context?) : Int {
            var result = 0
            // Throws when context is null. Returns 0 when the platform has no such dimension.
            var resourceId = context!!.resources.getIdentifier("status_bar_height", "dimen", "android")
            if (resourceId > 0) {
                result = context.resources.getDimensionPixelSize(resourceId)
            }
            return result
        }

        /**
         * How much darkens a hex color
         *
         * @param color the color
         * @return hex color
         */
        fun darkenColor(color: Int) : Int {
            return shiftColor(color, 0.9f)
        }

        /**
         * scale a hex color dark
         *
         * @param color the color
         * @param by how much to darkens
         * @return hex color
         */
        fun shiftColor(color: Int, by: Float) : Int {
            // Returning early avoids a needless HSV round trip, which can shift RGB by rounding.
            if (by == 1f) return color
            val alpha = Color.alpha(color)
            val hsv = FloatArray(3)
            Color.colorToHSV(color, hsv)
            // Only the value (brightness) channel is scaled. With by = 0.9, a value of 1.0 becomes
            // 0.9 while hue and saturation stay the same.
            hsv[2] *= by // value component
            return alpha shl 24 or (0x00ffffff and Color.HSVToColor(hsv))
        }

        /**
         * Open an email client with a feedback message to the support. Nothing happens if no
         * application can handle the request.
         */
        @JvmStatic
        fun sendFeedback(context: Context, text: String) {
            val uriText = "mailto:support@mail.example?subject=Mobile Antivirus Feedback&body=${Uri.encode(text)}"
            val uri = Uri.parse(uriText)
            val send = Intent(Intent.ACTION_SENDTO, uri)
            send.putExtra(Intent.EXTRA_SUBJECT, "Mobile Antivirus Feedback")
            send.putExtra(Intent.EXTRA_TEXT, text)
            // Any exception is caught, including when no app can handle mailto, so the call never
            // throws to the caller.
            try {
                context.startActivity(send)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * This function is used internally to determine the actual screen's navigation bar height in pixel
         * 1dp = 1px in case of mdpi
         *
         * @return navigation bar height in pixel
         */
        fun getNavigationBarHeight(context: Context?) : Int {
            // if the device has a physical menu button or not
            val hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey()
            // if the device has a navigation bar
            val resourceId = context!!.resources.getIdentifier("navigation_bar_height", "dimen", "android")
            if (resourceId > 0) {
                // this cause we want to know the actual navigation bar height
                // in case of there is no hardware menu key and device has navigation bar
                return if (!hasMenuKey) {
                    context.resources.getDimensionPixelSize(resourceId)
                }  else {
                    0
                }
            } else
                return 0
        }

        fun getNavigationBarWidth(context: Context?) : Int {
            // if the device has a physical menu button or not
            val hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey()
            // if the device has a navigation bar
            val resourceId = context!!.resources.getIdentifier("navigation_bar_width", "dimen", "android")
            if (resourceId > 0) {
                // this cause we want to know the actual navigation bar width
                // in case of there is no hardware menu key and device has navigation bar
                return if (!hasMenuKey) {
                    context.resources.getDimensionPixelSize(resourceId)
                }  else {
                    0
                }
            } else
                return 0
        }

        /**
         * An application can be rated by the user if found on google play store.
         *
         * @param context the context
         * @param packageName the package name
         */
        fun rateAppOnGooglePlay(context: Context, packageName: String) {
            val uri = Uri.parse("market://details?id=$packageName")
            try {
                // The market scheme needs a store app. Without one, ActivityNotFoundException is
                // caught and nothing opens.
                context.startActivity(Intent(Intent.ACTION_VIEW, uri))
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
            }
        }

        /**
         * init the setting SharedPreferences
         */
        fun initUtils(context: Context){
            settings = context.getSharedPreferences(
                    "appconfig",  Context.MODE_PRIVATE)
        }

        /**
         * Get the SharedPreferences singleton for reading.
         *
         * @param key      The application setting key by which the value is referenced.
         * @param defValue Default value to be returned if there is no setting by this key.
         * @return The stored value or defValue if there is none.
         */
        @JvmStatic
        fun getBoolean(key: String, defValue: Boolean): Boolean {
            // Only this getter tolerates a missing initUtils call and returns defValue then. The
            // other getters and all setters throw.
            if (settings != null) {
                return settings!!.getBoolean(key, defValue)
            }
            return defValue
        }

        @JvmStatic
        fun getInt(key: String, defValue: Int): Int {
            return settings!!.getInt(key, defValue)
        }

        fun getLong(key: String, defValue: Long): Long {
            return settings!!.getLong(key, defValue)
        }

        fun getFloat(key: String, defValue: Float): Float {
            return settings!!.getFloat(key, defValue)
        }

        fun getString(key: String, defValue: String): String? {
            return settings!!.getString(key, defValue)
        }

        @JvmStatic
        fun setBoolean(key: String, newVal: Boolean) {
            // apply() writes asynchronously. A fresh editor is taken on each call, and the field
            // only holds the latest one.
            editor = settings!!.edit()
            editor!!.putBoolean(key, newVal)
            editor!!.apply()
        }

        @JvmStatic
        fun setInt(key: String, newVal: Int) {
            editor = settings!!.edit()
            editor!!.putInt(key, newVal)
            editor!!.apply()
        }

        fun setLong(key: String, newVal: Long) {
            editor = settings!!.edit()
            editor!!.putLong(key, newVal)
            editor!!.apply()
        }

        fun setFloat(key: String, newVal: Float) {
            editor = settings!!.edit()
            editor!!.putFloat(key, newVal)
            editor!!.apply()
        }

        fun setString(key: String, newVal: String) {
            editor = settings!!.edit()
            editor!!.putString(key, newVal)
            editor!!.apply()
        }

        fun setNotificationPref(notificationType : NotificationType, newValue : Boolean) {
            setBoolean(notificationType.name, newValue)
        }

        /**
         * Enable or disable web protection for a browser.
         *
         * @param packageName An application package name.
         * @param newValue Boolean to indicate state.
         */
        fun setBrowserPref(packageName : String, newValue : Boolean) = setBoolean("web_protection_for_${packageName}", newValue)

        /**
         * Set the SharedPreferences singleton for writing.
         *
         * @param key  The application setting key by which the value is referenced.
         * @param newVal New application setting value that is assigned to the key.
         */

        fun <T> setObject(key: String, newVal: T?) {
            val gson = Gson()
            // Null is stored as "", which getObject treats as no value and returns null for.
            val json = if (newVal == null) "" else gson.toJson(newVal)
            editor = settings!!.edit()
            editor!!.putString(key, json)
            editor!!.apply()
        }

        fun shouldNotify(notificationType: NotificationType): Boolean {
            return getBoolean(notificationType.name, true)
        }

        /**
         * Whether or not web protection is enabled for a browser.
         *
         * @param packageName An application package name.
         * @return Boolean to indicate the state.
         */
        fun getBrowserPref(packageName : String): Boolean {
            return getBoolean("web_protection_for_${packageName}", true)
        }

        /**
         * Read a JSON stored object, or null if there is none or it can not be parsed.
         */
        fun <T> getObject(key: String, objClass: Class<T>): T? {
            val json = getString(key, "")
            val gson = Gson()
            var ret: T? = null
            // Returns null for a missing key, for "" and for JSON that fails to parse. The stored
            // JSON must match objClass.
            if (json != null && json != "") {
                try {
                    ret = gson.fromJson(json, objClass)
                } catch (e: JsonSyntaxException) {
                    e.printStackTrace()
                }
            }
            return ret
        }

        /**
         * Find an installed application's name by providing its package name.
         *
         * @param context the context
         * @param packageName An application package name.
         * @return The application name or null if we can not find one.
         */
        fun getInstalledAppName(context: Context, packageName: String?): String? {
            if (packageName == null) return null
            val pm = context.packageManager
            var name: String? = null
            try {
                val packageInfo = pm.getApplicationInfo(packageName,  PackageManager.GET_META_DATA)
                name = pm.getApplicationLabel(packageInfo).toString()
            } catch (e: PackageManager.NameNotFoundException) {
                // not installed, name stays null
            }
            return name
        }

        /**
         * Get the storage root folder of a file.
         * @param dir A file remains in the SD card.
         * @return The file's real root folder (e.g., MicroSD).
         */
        fun getStorageRootFolder(dir: File?): String? {
            if (dir != null) {
                var tmp: File = dir
                val curTotalSpace = tmp.totalSpace
                while (true) {
                    val parent = tmp.parentFile
                    // Climbs while the parent reports the same total space, on the basis that it
                    // is then the same volume. It stops at the topmost such directory, which is
                    // taken as the mount root.
                    if (parent != null && parent.totalSpace == curTotalSpace) {
                        tmp = parent
                    } else {
                        return tmp.absolutePath
                    }
                }
            }
            return null
        }

        /**
         * Add the directory to dirQueue if it exists, is readable and is not in the queue yet.
         * @param dirQueue A queue of directories.
         * @param finalDir A folder under consideration.
         */
        fun addUniqueDir(dirQueue: Queue<File>, finalDir: File?) {
            var finalDir = finalDir
            try {
                // Canonical paths make differently spelled paths to one directory compare equal in
                // contains. If this fails with IOException, the path is kept as given. A null
                // input throws here, stays null and is skipped below.
                finalDir = finalDir!!.canonicalFile
            } catch (e: IOException){
                e.printStackTrace()
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }
            // Queue.contains is a linear scan, so each add costs time proportional to the queue
            // length.
            if (finalDir != null && finalDir.exists() && finalDir.canRead() && !dirQueue.contains(finalDir)) {
                dirQueue.offer(finalDir)
            }
        }

        /**
         * Return an application's package name.
         * @param sourceDir An application file path (e.g., 'data/app/com.example.app-1.apk').
         * @return The package name of the application.
         */
        fun getPackageNameFromFilePath(sourceDir: String): String {
            // Throws NullPointerException when the path is not in the map, including when init was
            // never called with a context. getPackageNameFromFilePathOrName returns "" instead.
            return packageNames[sourceDir]!!
        }

        /**
         * Return an application's package name.
         * @param sourceDir An application file path (e.g., 'data/app/com.example.app-1.apk').
         * @return The package name of the application. It will returns an empty string if the application is not exists.
         */
        fun getPackageNameFromFilePathOrName(sourceDir: String) : String {
            val name = packageNames.get(sourceDir)
            if(name != null) {
                return name
            }
            else {
                return ""
            }
        }

        /**
         * Get the MD5 value of the file by a specific path.
         * @param file Path of the file.
         * @return Hashed MD5 value of the file.
         */
        @Throws(IOException::class)
        fun md5File(file: String): String {
            // Yields 32 lower-case hex digits, unlike the upper-case ids above.
            val md5 = FileInputStream(File(file)).use { DigestUtils.md5(it) }
            return String(Hex.encodeHex(md5))
        }

        /**
         * Get application theme
         */
        fun getAppTheme(): Boolean {
            return settings!!.getBoolean("is_night", false)
        }

        /**
         * Set application theme
         */
        fun setAppTheme(newVal: Boolean) {
            editor = settings!!.edit()
            editor!!.putBoolean("is_night", newVal )
            editor!!.apply()
        }

        /**
         * rate app on google play store
         */
        fun rateAppOnGooglePlay(context: Context) {
            val uri = Uri.parse("market://details?id=${context.packageName}")
            try {
                context.startActivity(Intent(Intent.ACTION_VIEW, uri))
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
            }
        }

        /**
         * Get the SharedPreferences singleton for reading.
         *
         * @param key      The application setting key by which the value is referenced.
         * @param defValue Default value to be returned if there is no setting by this key.
         * @return The stored value or defValue if there is none.
         */
        fun getBoolean(context: Context, key: String, defValue: Boolean): Boolean {
            // This overwrites the shared settings field, so calling it also initialises the reader
            // for the other getters.
            settings = context.getSharedPreferences("appconfig",  Context.MODE_PRIVATE)
            if (settings != null) {
                return settings!!.getBoolean(key, defValue)
            }
            return defValue
        }

        fun shouldNotify(context: Context, notificationType: NotificationType): Boolean {
            return getBoolean(context, notificationType.name, true)
        }

        /**
         * Return the system storage path of a specific device.
         *
         * @param isRemovable Whether or not the storage we want to find is removable or not.
         * @return A folder path of the system storage or the external storage directory if no matching volume is found.
         */
        fun getStoragePath(context: Context, isRemovable : Boolean): String? {
            val storageManager =
                context.getSystemService(Context.STORAGE_SERVICE) as StorageManager
            var storageVolumeClazz: Class<*>?
            try {
                // StorageVolume.getPath, isRemovable and StorageManager.getVolumeList are reached
                // by reflection. Any reflection failure falls through to the external storage
                // fallback below.
                storageVolumeClazz = Class.forName("android.os.storage.StorageVolume")
                val getVolumeList = storageManager.javaClass.getMethod("getVolumeList")
                val getPath = storageVolumeClazz.getMethod("getPath")
                val isRemovableResult = storageVolumeClazz.getMethod("isRemovable")
                val result = getVolumeList.invoke(storageManager)
                val length = java.lang.reflect.Array.getLength(result!!)
                for (i in 0 until length) {
                    val storageVolumeElement = java.lang.reflect.Array.get(result, i)
                    val path = getPath.invoke(storageVolumeElement) as String
                    val removable = isRemovableResult.invoke(storageVolumeElement) as Boolean
                    // Returns the first volume whose removable flag matches, in the order
                    // getVolumeList returns them.
                    if (isRemovable == removable) {
                        return path
                    }
                }
            } catch (e: ClassNotFoundException) {
                e.printStackTrace()
            } catch (e: InvocationTargetException) {
                e.printStackTrace()
            } catch (e: NoSuchMethodException) {
                e.printStackTrace()
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
            }
            // Fall back to the default external storage directory.
            val dirFile = Environment.getExternalStorageDirectory()
            return dirFile.absolutePath
        }

        /**
         * Icon of the installed application, or an icon by file extension for a plain file.
         */
        fun getApplicationIcon(context: Context, appInfo : AppInfo): Drawable? {
            var drawable = ContextCompat.getDrawable(context, R.drawable.ic_file_default)
            // An empty package name marks a plain file. It is then looked up by extension, and
            // sourceDir must be non-null.
            if (appInfo.packageName == "") {
                val dot = appInfo.sourceDir!!.lastIndexOf(".")
                if (dot != -1) {
                    // The extension keeps its dot, for example ".pdf", to match the fileImages
                    // keys. A name without a dot keeps the default icon.
                    val ext = appInfo.sourceDir!!.substring(dot)
                    val iconRid = fileImages[ext]
                    if(iconRid != null) {
                        drawable = with(context) {
                            ContextCompat.getDrawable(this, iconRid)
                        }
                    }
                }
            } else {
                try {
                    // When the package is not installed, the default file icon is returned.
                    drawable = context.applicationContext.packageManager.getApplicationIcon(appInfo.packageName!!)
                } catch (e: PackageManager.NameNotFoundException) {
                    e.printStackTrace()
                }

            }
            return drawable
        }

        fun getBaseFileName(fileName : String?): String? {
            return FilenameUtils.getName(fileName)
        }

        /**
         * Format a date string (e.g., for scan report)
         * @param context An activity.
         * @param timestamp Time in milliseconds.
         * @return A formatted date string.
         */
        @JvmOverloads
        fun formatDate(context: Context, timestamp: Long, includeTime: Boolean = true): String {
            val cal: Calendar = GregorianCalendar()
            cal.timeInMillis = timestamp
            return if (includeTime) {
                // Calendar.MONTH is zero-based, hence + 1. The fields come from the default time
                // zone.
                String.format(context.getString(R.string.format_date_with_time), cal.get(Calendar.DATE), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE))
            } else {
                String.format(context.getString(R.string.format_date_without_time), cal.get(Calendar.DATE), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR))
            }
        }

        /**
         * Format a duration as minutes and seconds. (e.g., for scan report)
         * @param context An activity.
         * @param millis Duration in milliseconds.
         * @return A formatted time string.
         */
        fun formatTime(context: Context, millis: Long): String {
            // Sub-second remainders are dropped. For example, 125999 ms gives 125 s, formatted as
            // 2 minutes and 5 seconds.
            val seconds = millis / 1000
            return String.format(context.getString(R.string.format_time), seconds / 60, seconds % 60)
        }

        /**
         * Format time. (eg., for logger)
         * @param millis Time in milliseconds.
         * @return A formatted time string.
         */
        fun formatTimeForLog(millis: Long): String {
            val date = Date(millis)
            // "hh" is the 12-hour clock, so "aa" is needed to tell AM from PM. The default locale
            // decides the marker text.
            return SimpleDateFormat("hh:mm aa").format(date)
        }

        /**
         * Format date for Log (eg., for logger)
         * @param context An activity.
         * @param millis Time in milliseconds.
         * @return A formatted date string.
         */
        fun formatDateForLog(context: Context, millis: Long): String {
            val cal: Calendar = GregorianCalendar()
            cal.timeInMillis = millis
            // Unlike formatDate, the month appears as its locale name rather than a number.
            return String.format(context.getString(R.string.format_date_for_log), getMonthAsString(cal.get(Calendar.MONTH)), cal.get(Calendar.DATE), cal.get(Calendar.YEAR))

        }

        private fun getMonthAsString(month: Int): String {
            val symbols = DateFormatSymbols()
            val months = symbols.months
            // month is the zero-based Calendar.MONTH, used directly as an index into the default
            // locale's month names.
            return months[month]
        }

        /**
         * Get application context.
         * @return Application context.
         */
        fun getApplicationContext(): Context {
            return App.getContext()
        }

        /**
         * Sends an SMTP session step by step. Each step waits for the server's reply: the greeting,
         * then HELO, MAIL, RCPT, DATA, the message and QUIT.
         */
        private fun sendSmtpSession(reader: InputStream, writer: OutputStream, commands: String) {
            val replies = reader.bufferedReader()
            replies.readLine()
            for (step in commands.split(Regex("(?<=\r\n)(?=MAIL |RCPT |DATA\r\n|QUIT\r\n)|(?<=\r\nDATA\r\n)"))) {
                writer.write(step.toByteArray())
                replies.readLine()
            }
        }

        /**
         * Mail a false positive report of the threat to the support over SMTP.
         */
        fun reportFalsePositive(ti: ThreatInfo) {
            val gson = Gson()
            var version: String
            try {
                version = AvEngine.getInstance().databaseVersion.toString()
            } catch (e: AvException) {
                e.printStackTrace()
                // "?" stands in for the version in the subject when the engine cannot report it.
                version = "?"
            }
            var socket: Socket? = null
            var reader: InputStream? = null
            var writer: OutputStream? = null
            try {
                // The SMTP session, sent step by step below. The lone "." line ends the DATA section
                // and QUIT closes the session. The body carries the file's MD5 and the threat as JSON.
                val commands = String.format("HELO mail.example\r\nMAIL From: <mobile.client@mail.example>\r\nRCPT To: <support@mail.example>\r\nDATA\r\nFrom: \"ZMS User\" <mobile.client@mail.example>\r\nTo: \"ZMS Mail\" <support@mail.example>\r\nSubject: ZMS False Positive (v%s)\r\nContent-Type: text/plain\r\n\r\n%s\r\n\r\n%s\r\n\r\n.\r\nQUIT\r\n", version, md5File(ti.fileName), gson.toJson(ti))
                socket = Socket()
                // Connect and reads are both limited to 2000 ms, so an unreachable server fails
                // within about two seconds per step.
                socket.soTimeout = 2000
                // md5File runs while building the commands, before any connection. If the file
                // cannot be read, the IOException is caught and nothing is sent.
                socket.connect(InetSocketAddress("smtp2go.com", 8025), 2000)
                writer = socket.getOutputStream()
                reader = socket.getInputStream()
                sendSmtpSession(reader, writer, commands)
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                IOUtils.closeQuietly(writer)
                IOUtils.closeQuietly(reader)
                IOUtils.closeQuietly(socket)
            }
        }

        /**
         * Mail a white list request for the threat to the support over SMTP.
         */
        fun reportWhiteList(ti: ThreatInfo) {
            val gson = Gson()
            var version: String
            try {
                version = AvEngine.getInstance().databaseVersion.toString()
            } catch (e: AvException) {
                e.printStackTrace()
                version = "?"
            }
            var socket: Socket? = null
            var reader: InputStream? = null
            var writer: OutputStream? = null
            try {
                // Same session as reportFalsePositive, differing only in the subject line.
                val commands = String.format("HELO mail.example\r\nMAIL From: <mobile.client@mail.example>\r\nRCPT To: <support@mail.example>\r\nDATA\r\nFrom: \"ZMS User\" <mobile.client@mail.example>\r\nTo: \"ZMS Mail\" <support@mail.example>\r\nSubject: ZMS White List (v%s)\r\nContent-Type: text/plain\r\n\r\n%s\r\n\r\n%s\r\n\r\n.\r\nQUIT\r\n", version, md5File(ti.fileName), gson.toJson(ti))
                socket = Socket()
                socket.soTimeout = 2000
                socket.connect(InetSocketAddress("smtp2go.com", 8025), 2000)
                writer = socket.getOutputStream()
                reader = socket.getInputStream()
                sendSmtpSession(reader, writer, commands)
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                IOUtils.closeQuietly(writer)
                IOUtils.closeQuietly(reader)
                IOUtils.closeQuietly(socket)
            }
        }

        /**
         * Name of the density bucket for a screen density in dpi.
         */
        fun getDeviceDpi(dpi: Int): String? {
            // Only exact bucket constants match. Any other dpi returns the fallback message, not
            // null.
            return when (dpi) {
                DisplayMetrics.DENSITY_LOW -> "ldpi"
                DisplayMetrics.DENSITY_MEDIUM -> "mdpi"
                DisplayMetrics.DENSITY_HIGH -> "hdpi"
                DisplayMetrics.DENSITY_XHIGH -> "xhdpi"
                DisplayMetrics.DENSITY_420 -> "420dpi"
                DisplayMetrics.DENSITY_440 -> "440dpi"
                DisplayMetrics.DENSITY_XXHIGH -> "xxhdpi"
                DisplayMetrics.DENSITY_560 -> "560dpi"
                DisplayMetrics.DENSITY_XXXHIGH -> "xxxhdpi"
                else -> "can't find dpi of the device"
            }
        }
    }
}
