/*
 * Talks to the single firmware URL held in Config. A HEAD request learns the file's size, a GET
 * streams the file into memory with progress callbacks, and fmtSize turns byte counts into short
 * labels. Both requests go through open, so they share timeouts and redirect handling, and each
 * call reads Config.firmwareUrl afresh.
 */
package com.braleria.updater.core

import com.braleria.updater.Config
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Fetches the firmware file named by [Config.firmwareUrl] from the server. */
object FirmwareDownloader {

    private fun open(method: String): HttpURLConnection =
        (URL(Config.firmwareUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 8000; readTimeout = 8000; instanceFollowRedirects = true
        }

    /** Size in bytes of the firmware on the server; null when the server can't be reached or has none. */
    suspend fun checkServer(): Long? = withContext(Dispatchers.IO) {
        try {
            val c = open("HEAD")
            try {
                // A missing or zero Content-Length counts as no firmware, so callers get null for
                // that as well as for any status other than 200.
                if (c.responseCode == HttpURLConnection.HTTP_OK) c.contentLengthLong.takeIf { it > 0 } else null
            } finally { c.disconnect() }
        } catch (_: Exception) { null }
    }

    /** Downloads the firmware file, reporting percent done and the total size as it goes. */
    suspend fun download(onProgress: (pct: Int, total: Long) -> Unit): ByteArray = withContext(Dispatchers.IO) {
        val c = open("GET")
        try {
            if (c.responseCode != HttpURLConnection.HTTP_OK) throw IOException("server answered ${c.responseCode}")
            val total = c.contentLengthLong
            // A known length presizes the buffer. An unknown one (-1) starts it at 64 KiB and lets
            // it grow.
            val out = ByteArrayOutputStream(if (total > 0) total.toInt() else 64 * 1024)
            c.inputStream.use { input ->
                val buf = ByteArray(8192)
                var lastPct = -1
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    // Without a length the percent stays 0. A callback fires only when the whole
                    // percent changes: for 20,480 bytes arriving in full 8,192-byte reads, it
                    // reports 40, 80 and 100.
                    val pct = if (total > 0) (out.size() * 100L / total).toInt() else 0
                    if (pct != lastPct) { lastPct = pct; onProgress(pct, total) }
                }
            }
            out.toByteArray()
        } finally { c.disconnect() }
    }

    fun fmtSize(bytes: Int): String = fmtSize(bytes.toLong())

    fun fmtSize(bytes: Long): String = when {
        // For example, 1,572,864 bytes gives "1.5 MB" and 20,582 gives "20.1 KB". Locale.US keeps
        // the decimal point a dot.
        bytes >= 1024L * 1024 -> String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024))
        bytes >= 1024L -> String.format(Locale.US, "%.1f KB", bytes / 1024.0)
        else -> "$bytes B"
    }
}
