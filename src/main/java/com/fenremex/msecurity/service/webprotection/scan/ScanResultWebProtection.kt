/*
 * Wraps a scan result code in a JSONObject under the key "result"; resultCode re-reads it on every
 * access and returns UNKNOWN when the key is missing or not an int.
 */
package com.fenremex.msecurity.service.webprotection.scan

import org.json.JSONException
import org.json.JSONObject

class ScanResultWebProtection {
    private val json: JSONObject
    val resultCode: Int
        get() = try {
            json.getInt("result")
        } catch (e: JSONException) {
            e.printStackTrace()
            UNKNOWN
        }

    constructor(result: String?) {
        // Text that does not parse leaves an empty object, which resultCode reads as UNKNOWN.
        json = try {
            JSONObject(result!!)
        } catch (e: JSONException) {
            e.printStackTrace()
            JSONObject()
        }
    }

    constructor(result: Int) {
        var resultCode = result
        json = JSONObject()
        // Codes other than CLEAN, UNKNOWN and DANGEROUS are stored as UNKNOWN, so 5 becomes 0.
        if (resultCode != CLEAN &&
                resultCode != UNKNOWN &&
                resultCode != DANGEROUS) {
            resultCode = UNKNOWN
        }
        try {
            json.put("result", resultCode)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    companion object {
        const val CLEAN = 1
        const val UNKNOWN = 0
        const val DANGEROUS = -1

    }
}
