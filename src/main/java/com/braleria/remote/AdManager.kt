/*
 * Fetches the remote ad configuration and, when it is enabled, downloads its banner image into a
 * one-entry in-memory cache. refresh stores whatever config comes back, null included, before
 * calling preload, which serves the cached bitmap when the URL matches and otherwise fetches and
 * decodes it on the IO dispatcher.
 */
package com.braleria.remote

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Holds the remote ad config and caches the last preloaded banner image. */
object AdManager {

    @Volatile var config: SupabaseClient.AdConfig? = null
        private set
    private var bmp: Bitmap? = null
    private var bmpUrl: String? = null

    suspend fun refresh() {
        val cfg = SupabaseClient.fetchAdConfig()
        config = cfg
        if (cfg != null && cfg.enabled) preload(cfg.imageUrl)
    }

    suspend fun preload(url: String): Bitmap? = withContext(Dispatchers.IO) {
        if (bmpUrl == url && bmp != null) return@withContext bmp
        try {
            val c = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000; readTimeout = 8000; instanceFollowRedirects = true
            }
            val b = c.inputStream.use { BitmapFactory.decodeStream(it) }
            c.disconnect()
            // The cache is replaced only on a successful decode, so a failed download or any
            // exception returns null and keeps the previous image.
            if (b != null) { bmp = b; bmpUrl = url }
            b
        } catch (_: Exception) { null }
    }
}
