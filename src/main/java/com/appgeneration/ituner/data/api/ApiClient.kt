/*
 * Performs a blocking GET against a base URL that a preference can override, and returns the body
 * as a JSON object. A non-200 status or an unparsable body is rethrown as IOException, the same
 * type network errors use, so callers catch a single type. The call blocks, so it belongs off the
 * main thread.
 */
package com.appgeneration.ituner.data.api

import android.content.Context
import androidx.preference.PreferenceManager
import com.tordato.radios.pl.R
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

class ApiClient(private val context: Context) {
    /**
     * Read again on every request, so a changed preference applies to the next call. Without the
     * preference, the string resource is used.
     */
    private val baseUrl: String
        get() = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_key_api_base_url", null)
            ?: context.getString(R.string.api_base_url)

    @Throws(IOException::class)
    fun get(path: String): JSONObject {
        // Trailing slashes are trimmed, so a base ending in "/api/" with path "catalogue" gives
        // ".../api/catalogue" with one slash.
        val connection = URL(baseUrl.trimEnd('/') + "/" + path).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            // Reading responseCode performs the request. Redirect targets or errors such as 404
            // end here as IOException.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("HTTP ${connection.responseCode} for $path")
            }
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            return try {
                JSONObject(body)
            } catch (e: JSONException) {
                throw IOException("Bad JSON for $path", e)
            }
        } finally {
            // In finally, so the connection is released on success, on a status error and on a
            // JSON error.
            connection.disconnect()
        }
    }
}
