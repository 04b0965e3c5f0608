// Stand-in for the TV: a small ADB daemon on loopback that speaks ADB's wire protocol (CNXN, AUTH,
// OPEN, WRTE, OKAY, CLSE) to the app's ADB client and runs `getprop`, `settings get|put` and
// `reboot` against its own state. Not the app's code.
package stubs

import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.math.BigInteger
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

class TvAdbDaemon(val manufacturer: String = "Acme", val model: String = "SmartTV 55", port: Int = 0) : AutoCloseable {
    private val server = ServerSocket(port, 8, InetAddress.getLoopbackAddress())
    val address: String get() = server.inetAddress.hostAddress
    val port: Int get() = server.localPort

    /** The TV's settings table, keyed "namespace/name" (e.g. "system/user_rotation"). */
    val settings = ConcurrentHashMap(mapOf("system/user_rotation" to "0", "system/accelerometer_rotation" to "1"))
    @Volatile var reboots = 0
        private set

    /** RSA public keys (modulus, exponent) that the user allowed on the "Allow debugging" prompt. */
    private val allowedKeys = ConcurrentHashMap.newKeySet<Pair<BigInteger, BigInteger>>()

    init {
        thread(isDaemon = true, name = "tv-adbd") {
            while (!server.isClosed) {
                val s = try { server.accept() } catch (_: IOException) { break }
                thread(isDaemon = true, name = "tv-adbd-conn") { try { s.use { serve(it) } } catch (_: IOException) {} }
            }
        }
    }

    override fun close() = server.close()

    private class Message(val command: Int, val arg0: Int, val arg1: Int, val data: ByteArray)

    private fun read(input: DataInputStream): Message {
        val header = ByteArray(24).also { input.readFully(it) }
        val h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
        val command = h.int; val arg0 = h.int; val arg1 = h.int; val length = h.int
        return Message(command, arg0, arg1, ByteArray(length).also { input.readFully(it) })
    }

    private fun send(out: OutputStream, command: Int, arg0: Int, arg1: Int, data: ByteArray = ByteArray(0)) {
        val h = ByteBuffer.allocate(24 + data.size).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(command).putInt(arg0).putInt(arg1).putInt(data.size)
            .putInt(data.sumOf { it.toInt() and 0xFF }).putInt(command.inv()).put(data)
        out.write(h.array()); out.flush()
    }

    private fun serve(socket: Socket) {
        val input = DataInputStream(socket.getInputStream())
        val out = socket.getOutputStream()
        val random = SecureRandom()
        var token = ByteArray(20).also(random::nextBytes)
        var online = false
        var nextId = 1
        val accept = { online = true; send(out, CNXN, 0x01000000, 4096, "device::ro.product.model=$model;\u0000".toByteArray()) }
        while (true) {
            val m = read(input)
            when (m.command) {
                CNXN -> send(out, AUTH, AUTH_TOKEN, 0, token)
                AUTH -> when (m.arg0) {
                    AUTH_SIGNATURE ->
                        if (allowedKeys.any { signs(it, token, m.data) }) accept()
                        else { token = ByteArray(20).also(random::nextBytes); send(out, AUTH, AUTH_TOKEN, 0, token) }
                    // An unknown key: the user accepts the "Allow debugging" prompt.
                    AUTH_PUBLIC_KEY -> { allowedKeys += publicKey(m.data); accept() }
                }
                OPEN -> if (online) {
                    val local = m.arg0
                    val id = nextId++
                    val destination = String(m.data, Charsets.UTF_8).trimEnd('\u0000')
                    // Only shell: streams open here. Any other service, such as sync:, is refused
                    // with CLSE, unlike a real adbd, which serves it.
                    if (!destination.startsWith("shell:")) { send(out, CLSE, 0, local); continue }
                    // Like a real TV, the shell takes a moment to start and its command a moment to
                    // run: the client waits for the OKAY only after its OPEN has gone out, and
                    // takes a stream closed before it saw the OKAY as refused.
                    Thread.sleep(100)
                    send(out, OKAY, id, local)
                    Thread.sleep(100)
                    val command = destination.removePrefix("shell:").trim()
                    // After a reboot this daemon still accepts new connections at once, unlike a
                    // real TV, which is unreachable until it has restarted.
                    if (command == "reboot") { reboots++; return }  // the TV restarts: connection gone
                    val output = shell(command)
                    if (output.isNotEmpty()) send(out, WRTE, id, local, output.toByteArray())
                    send(out, CLSE, id, local)
                }
            }
        }
    }

    private fun shell(command: String): String {
        val args = command.split(Regex("\\s+"))
        return when {
            args[0] == "getprop" && args.size == 2 -> when (args[1]) {
                "ro.product.model" -> model; "ro.product.manufacturer" -> manufacturer; else -> ""
            } + "\n"
            args[0] == "settings" && args.size == 4 && args[1] == "get" -> (settings["${args[2]}/${args[3]}"] ?: "null") + "\n"
            args[0] == "settings" && args.size == 5 && args[1] == "put" -> { settings["${args[2]}/${args[3]}"] = args[4]; "" }
            else -> "/system/bin/sh: ${args[0]}: not found\n"
        }
    }

    /** The key in ADB's format: base64 of { len, n0inv, n[len] (LE words), rr[len], exponent }, then " user@host". */
    private fun publicKey(payload: ByteArray): Pair<BigInteger, BigInteger> {
        val raw = Base64.getDecoder().decode(String(payload, Charsets.UTF_8).trimEnd('\u0000').substringBefore(' '))
        val b = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN)
        val words = b.int
        b.int  // n0inv
        val modulus = ByteArray(words * 4).also { b.get(it) }.reversedArray()
        b.position(b.position() + words * 4)  // rr
        return BigInteger(1, modulus) to BigInteger.valueOf(b.int.toLong())
    }

    /** True when [signature] is [token] signed (PKCS#1 v1.5, SHA-1 digest info) with [key]. */
    private fun signs(key: Pair<BigInteger, BigInteger>, token: ByteArray, signature: ByteArray): Boolean {
        val block = BigInteger(1, signature).modPow(key.second, key.first).toByteArray().takeLast(token.size + 15)
        return block.takeLast(token.size) == token.toList() && block.take(15) == SHA1_DIGEST_INFO
    }

    companion object {
        private const val CNXN = 0x4e584e43; private const val AUTH = 0x48545541; private const val OPEN = 0x4e45504f
        private const val OKAY = 0x59414b4f; private const val CLSE = 0x45534c43; private const val WRTE = 0x45545257
        private const val AUTH_TOKEN = 1; private const val AUTH_SIGNATURE = 2; private const val AUTH_PUBLIC_KEY = 3
        private val SHA1_DIGEST_INFO = listOf(0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14)
            .map { it.toByte() }
    }
}
