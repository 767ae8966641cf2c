/*
 * Decides whether the current active network may be used: Wi-Fi and Ethernet are always allowed,
 * cellular only when Utils.getBoolean("mobile_updates", true) returns true. No active network, or
 * any other transport, gives false.
 */
package com.fenremex.msecurity.repository

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import com.fenremex.msecurity.util.Utils

class ConnectionRepository(val context: Context) {

    fun canConnect(): Boolean {
        val connectivityManager = context
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val isAbleToConnect: Boolean
        // API 23 and later inspect the active network's capabilities; older releases fall back to
        // the deprecated NetworkInfo type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = connectivityManager.activeNetwork
            val capabilities: NetworkCapabilities? = network?.let {
                connectivityManager.getNetworkCapabilities(network)
            }
            isAbleToConnect = capabilities?.let {
                when {
                    // Checks run in order, so a network reporting both Wi-Fi and cellular counts
                    // as Wi-Fi and is allowed whatever the setting says.
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                        Utils.getBoolean("mobile_updates", true)
                    }
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
                    else -> false
                }
            } ?: false
        } else {
            val networkInfo = connectivityManager.activeNetworkInfo
            isAbleToConnect = networkInfo?.let {
                when (networkInfo.type) {
                    ConnectivityManager.TYPE_MOBILE ->
                        Utils.getBoolean("mobile_updates", true)
                    ConnectivityManager.TYPE_WIFI,
                    ConnectivityManager.TYPE_ETHERNET -> true
                    else -> false
                }
            } ?: false
        }
        return isAbleToConnect
    }

}
