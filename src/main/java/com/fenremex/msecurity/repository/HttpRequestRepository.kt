/*
 * Fetches text from one endpoint whose scheme, host, path and query parameter name come from
 * string resources, with queryUrl as that parameter's value. getNetworkConnector builds the URL
 * and hands it to networkConnector, which reads the whole body as UTF-8 on the IO dispatcher.
 */
package com.fenremex.msecurity.repository

import android.content.Context
import android.net.Uri
import com.fenremex.msecurity.R
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class HttpRequestRepository {

    @Throws(IOException::class)
    suspend fun getNetworkConnector(context: Context, queryUrl: String?): String {
        try {
            val uriBuilder = Uri.Builder()
            uriBuilder.scheme(context.resources.getString(R.string.scheme))
                .authority(context.resources.getString(R.string.host))
                .path(context.resources.getString(R.string.pathForURL))
                .appendQueryParameter(context.resources.getString(R.string.url), queryUrl)
            val url = URL(uriBuilder.build().toString())
            return networkConnector(url)
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        } catch (e: ExecutionException) {
            e.printStackTrace()
        }
        // Reached only after one of the caught exceptions, so a malformed URL surfaces as a bare
        // IOException. Read errors from readText are not caught here and propagate unchanged.
        throw IOException()
    }

    private suspend fun networkConnector(url: URL): String {
        return withContext(Dispatchers.IO) {
            url.readText(Charsets.UTF_8)
        }
    }
}
