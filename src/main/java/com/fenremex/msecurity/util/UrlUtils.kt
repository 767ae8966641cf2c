package com.fenremex.msecurity.util

import android.util.Patterns
import android.webkit.URLUtil

class UrlUtils {
    companion object {
        fun isUrl(url: String?): Boolean {
            return if (url != null) {
                url.isNotEmpty()
                        && (URLUtil.isValidUrl(url) || Patterns.WEB_URL.matcher(url).matches())
                        && isValidUrl(url)
            } else false
        }

        fun isAction(url: String): Boolean {
            return url.contains("content.provider.wp")
        }

        fun getBaseUrl(url: String): String {
            var normalizedURL = normalizeURL(url)
            val slashIndex = normalizedURL.indexOf("/")
            if (slashIndex != -1) {
                normalizedURL = normalizedURL.substring(0, slashIndex)
            }
            return normalizedURL
        }

        fun normalizeURL(url: String): String {
            var url = url

            // remove scheme (http:// or https://)
            if (url.indexOf("http://") == 0) {
                // 7 and 8 are the lengths of the two prefixes; other schemes and upper-case forms
                // are left unchanged.
                url = url.substring(7)
            } else if (url.indexOf("https://") == 0) {
                url = url.substring(8)
            }

            // remove www. if present at the start
            if (url.indexOf("www.") == 0) {
                url = url.substring(4)
            }

            return url
        }

        /**
         * The ending checks are case-sensitive, so a.JPG passes; a.pdf fails, ab.c passes, and a.b
         * fails on length.
         */
        private fun isValidUrl(url: String): Boolean {
            return (!url.endsWith(".jpg") && !url.endsWith(".jpeg") && !url.endsWith(".pdf")
                    && url.contains(".") && url.length >= 4)
        }
    }
}
