/*
 * Fetches one ad settings row over HTTP on the IO dispatcher and turns it into an AdConfig. Any
 * failure along the way, from connecting to parsing, gives null rather than an exception.
 */
package com.braleria.remote

import com.braleria.updater.Config
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/** Reads the ad config row from the Supabase project's REST API ([Config.adServerUrl]). */
object SupabaseClient {

    data class AdConfig(val enabled: Boolean, val imageUrl: String)

    /** The first row of the `ad_config` table, or null on any failure. */
    suspend fun fetchAdConfig(): AdConfig? = withContext(Dispatchers.IO) {
        try {
            val url = URL("${Config.adServerUrl}/rest/v1/ad_config?select=enabled,image_url&limit=1")
            val c = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000; readTimeout = 8000
                setRequestProperty("apikey", Config.adServerKey)
                setRequestProperty("Authorization", "Bearer ${Config.adServerKey}")
                setRequestProperty("Accept", "application/json")
            }
            // disconnect runs even when the read throws. An error status makes inputStream throw,
            // and the outer catch turns that into null.
            val body = try {
                c.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
            } finally { c.disconnect() }
            // An empty array makes getJSONObject(0) throw, and so does a missing field in the
            // getters below. Both end as null.
            val row = JSONArray(body).getJSONObject(0)
            AdConfig(row.getBoolean("enabled"), row.getString("image_url"))
        } catch (_: Exception) { null }
    }
}
