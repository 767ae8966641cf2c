/*
 * Parses a licence server reply once, at construction, into four fields that only the class can
 * set. Missing fields fall back to false, null or 0.
 */
package zms

import org.json.JSONException
import org.json.JSONObject

/**
 * The licence server's answer, parsed from the response body:
 * {"valid": <bool>, "lifetime": <bool>, "key": "<string>", "remaining_days": <int>}.
 * A body that is not such a JSON object counts as not valid.
 */
class License(resp: String) {
    var isValid: Boolean = false
        private set
    var isLifeTime: Boolean = false
        private set
    /** Null when the answer carries no key. */
    var key: String? = null
        private set
    var remainingDays: Int = 0
        private set

    init {
        try {
            val json = JSONObject(resp)
            isValid = json.optBoolean("valid", false)
            isLifeTime = json.optBoolean("lifetime", false)
            // A missing key and an explicit JSON null both give null. Any other value, even a
            // number, comes back in its string form.
            key = if (json.isNull("key")) null else json.getString("key")
            remainingDays = json.optInt("remaining_days", 0)
        } catch (e: JSONException) {
            isValid = false
            isLifeTime = false
            key = null
            remainingDays = 0
        }
    }
}
