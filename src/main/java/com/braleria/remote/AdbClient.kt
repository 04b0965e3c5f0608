/*
 * Keeps one ADB session to a device over TCP and runs shell commands on it. connect closes any
 * earlier session, opens the socket and performs the handshake with a keypair loaded from or
 * created in filesDir. It then reads two device properties to build a label. exec serialises
 * commands through a mutex, each on a fresh shell stream. The socket and connection fields are
 * shared by all calls and cleared only by disconnect.
 */
package com.braleria.remote

import android.content.Context
import android.util.Base64
import com.tananaev.adblib.AdbBase64
import com.tananaev.adblib.AdbConnection
import com.tananaev.adblib.AdbCrypto
import com.tananaev.adblib.AdbStream
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Wraps AdbLib over a plain TCP socket, with the RSA keypair persisted in the app's filesDir. */
class AdbClient(context: Context) {
    private val appContext = context.applicationContext
    private var socket: Socket? = null
    private var connection: AdbConnection? = null
    private val lock = Mutex()

    /**
     * Becomes true after a successful handshake and false only after disconnect or a new connect,
     * not when the socket drops on its own.
     */
    val isConnected: Boolean get() = connection != null

    /**
     * Loads the stored pair when both files exist, otherwise generates and saves one. If loading
     * or saving throws, a new pair is generated and saving is tried again with errors ignored, so
     * the returned key may not match what is on disk.
     */
    private fun crypto(): AdbCrypto {
        val b64 = AdbBase64 { bin -> Base64.encodeToString(bin, Base64.NO_WRAP) }
        val dir = appContext.filesDir
        val pub = File(dir, "adbkey.pub"); val priv = File(dir, "adbkey")
        return try {
            if (pub.exists() && priv.exists()) AdbCrypto.loadAdbKeyPair(b64, priv, pub)
            else AdbCrypto.generateAdbKeyPair(b64).also { it.saveAdbKeyPair(priv, pub) }
        } catch (_: Exception) {
            AdbCrypto.generateAdbKeyPair(b64).also {
                try { it.saveAdbKeyPair(priv, pub) } catch (_: Throwable) {}
            }
        }
    }

    /** Opens the ADB session. Authorisation fails until the user accepts the
     *  "Allow debugging" prompt on the TV. Returns a friendly device label. */
    suspend fun connect(ip: String, port: Int): String = withContext(Dispatchers.IO) {
        // The earlier session is closed first, so a failed attempt leaves the client disconnected.
        disconnectInternal()
        val s = Socket()
        try { s.connect(InetSocketAddress(ip, port), 8000) }
        catch (e: Exception) { throw AdbException("Can't reach $ip:$port. Is the TV on the same WiFi with ADB network debugging enabled?") }

        val conn = AdbConnection.create(s, crypto())
        coroutineScope {
            val watchdog = launch { delay(45_000); try { s.close() } catch (_: Throwable) {} }  // bounds the wait for the handshake
            // Any failure here, including the watchdog closing the socket after 45 seconds, is
            // reported with the same not-authorised message.
            try { conn.connect() } catch (e: Exception) {
                try { s.close() } catch (_: Throwable) {}
                throw AdbException("Not authorised. On the TV, accept the “Allow debugging” prompt, then tap Connect again.")
            } finally { watchdog.cancel() }
        }
        // The fields must be set before runShell, which reads connection. The two getprop calls do
        // not go through the mutex.
        socket = s; connection = conn
        val model = runShell("getprop ro.product.model").trim()
        val brand = runShell("getprop ro.product.manufacturer").trim()
        // Blank parts are dropped. A brand with a blank model gives just the brand, and if both
        // are blank the label falls back to "ip:port".
        listOf(brand, model).filter { it.isNotBlank() }.joinToString(" ").ifBlank { "$ip:$port" }
    }

    fun disconnect() = disconnectInternal()

    private fun disconnectInternal() {
        try { connection?.close() } catch (_: Throwable) {}
        try { socket?.close() } catch (_: Throwable) {}
        connection = null; socket = null
    }

    /** Runs one shell command and returns its stdout. Serialised so overlapping calls are safe. */
    suspend fun exec(command: String): String = withContext(Dispatchers.IO) {
        lock.withLock { runShell(command) }
    }

    private fun runShell(command: String): String {
        val conn = connection ?: throw AdbException("Not connected")
        val stream: AdbStream = conn.open("shell:$command")
        val out = StringBuilder()
        try {
            // Chunks are decoded as UTF-8 one at a time and appended until the device closes the
            // stream.
            while (!stream.isClosed) {
                val bytes = stream.read()
                out.append(String(bytes, Charsets.UTF_8))
            }
        } catch (_: Exception) { /* a read error ends the output */ }
        finally { try { stream.close() } catch (_: Throwable) {} }
        return out.toString()
    }

    class AdbException(message: String) : Exception(message)
}
