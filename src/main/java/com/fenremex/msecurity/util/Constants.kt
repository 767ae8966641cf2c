/*
 * Collects compile-time constants in one object: two request codes, seven notification ids, a set
 * of string keys and one file name. Because each value is const, it is copied inline wherever it
 * is used, so a changed value reaches callers only when they are rebuilt. Code that pairs a
 * request, id or key with a later lookup relies on these values staying distinct and unchanged.
 */
package com.fenremex.msecurity.util

object Constants {
    const val FLAVOR = ""
    /**
     * The two request codes are distinct (1 and 2), which lets a result handler tell which request
     * it answers; a new code must not repeat either.
     */
    const val PERMISSION_CODE_READ_EXTERNAL_STORAGE = 0x01
    const val PERMISSION_CODE_ACTION_MANAGE_OVERLAY = 0x02

    /**
     * Notification ids run from 101 to 107 with no repeats; reusing one for a second purpose would
     * make the two indistinguishable.
     */
    const val ID_NOTIFICATION_AUTO_SCAN = 101
    const val ID_NOTIFICATION_SCAN = 102
    const val ID_NOTIFICATION_SCAN_WORK = 103
    const val ID_NOTIFICATION_UI = 104
    const val ID_NOTIFICATION_UPDATE_TASK = 105
    const val ID_NOTIFICATION_WEB_PROTECTION = 106
    const val ID_NOTIFICATION_REALTIME = 107

    /**
     * Keys are matched as exact strings, so editing a value means anything stored or looked up
     * under the old string no longer matches.
     */
    const val KEY_FIRST_RUN = "firstRun"
    const val KEY_PANTIKEYLOGGER = "pantikeylogger"
    const val KEY_PAUTOUPDATE = "pautoupdate"
    const val KEY_PREALTIME = "prealtime"
    const val KEY_ANTI_KEYLOGGER = "anti_keylogger"
    const val KEY_WEB_PROTECTION = "web_protection"
    const val KEY_CHECK_FOR_UPDATE = "check_for_update"
    const val KEY_INSTALL_DATE = "install_date"
    const val KEY_NOPREMIUMCONTENT = "nopremiumcontent"
    const val KEY_SCAN_COUNT = "scan_count"
    const val KEY_LAST_UPDATE = "last_update"
    const val KEY_FILES_SCANNED = "files_scanned"
    const val KEY_THREATS_FOUND = "threats_found"
    const val KEY_THREATS_LEFT = "threats_left"
    const val KEY_RATE_DIALOG_NEVER = "rate_dialog_never"
    const val KEY_SESSION_COUNT = "session_count"
    const val KEY_LAST_LICENSE_CHECK = "last_license_check"
    const val KEY_ACCESSIBILITY_DIALOG_CALL = "accessibility_dialog_call"
    const val KEY_CUID = "cuid"
    const val KEY_LICENSE = "license"
    const val KEY_LICENSE_LAST_TIME = "license_last_time"
    const val KEY_ACTIVE_SUB_SKU = "active_sku_sub"
    const val KEY_SCAN_TYPE = "scan_type"
    const val KEY_SCAN_TIME = "scan_time"
    const val KEY_PUA_DETECTION = "pua_detections"
    const val KEY_SCAN_DURATION = "scan_duration"
    const val KEY_SCAN_SYSTEM_APPS = "scan_system_apps"
    const val KEY_MOBILE_UPDATES = "mobile_updates"
    const val KEY_IS_SCAN_SERVICE_ACTIVE = "is_scan_service_active"
    /**
     * The value ends in an underscore, so whatever is appended to it forms the full key directly.
     */
    const val KEY_PREFIX_WEB = "web_protection_for_"
    /**
     * This is a file name, not a key, though it sits beside the keys.
     */
    const val fileTempResults = "results.dat"
    const val KEY_NOTIFICATION_LAST_TIME_WEB_PROTECTION = "notif_last_wp"
    const val KEY_IS_WEB_PROTECTION_SWITCH_CHECKED = "is_web_protection_switch_checked"
    const val KEY_WEB_PROTECTION_PAUSED = "wp_paused"
    const val KEY_REALTIME_PROTECTION = "realtime_protection"

}
