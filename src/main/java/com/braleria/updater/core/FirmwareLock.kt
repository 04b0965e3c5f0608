package com.braleria.updater.core

import com.braleria.updater.Config
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32

/**
 * Firmware label validator.
 *
 * Each firmware file starts with a 64-byte label followed by the app bytes. The phone app
 * checks the label and only accepts files that pass.
 *
 * Label layout, little-endian:
 * struct {
 *   char  magic[8];     // "EDIOSMLK"
 *   u16   fmtVer;       // 1
 *   u16   rsv;
 *   u32   bodyLen;      // app byte count
 *   u32   appCrc;       // CRC-32 of the app bytes
 *   u32   authCrc;      // CRC-32 of ( SECRET_KEY || app )
 *   u32   appVer;       // major << 16 | minor
 *   char  buildId[16];  // NUL-terminated
 *   u8    reserved[16];
 *   u32   labelCrc;     // CRC-32 of the first 60 bytes of the label
 * }
 */
object FirmwareLock {

    class FwLockException(message: String) : Exception(message)

    private const val HDR_SIZE = 64
    private val MAGIC = "EDIOSMLK".toByteArray(Charsets.US_ASCII)
    private const val FMT_VER = 1

    /** What a successfully validated firmware file carries. */
    data class FwInfo(
        /** The app bytes to flash — label stripped. */
        val body: ByteArray,
        val bodyLen: Int,
        val appVer: Long,
        val appVerStr: String,
        val name: String,
        val buildId: String,
    )

    /**
     * Chunks are fed in order, so crc32(a, b) equals the CRC-32 of a followed by b without joining
     * the arrays.
     */
    private fun crc32(vararg chunks: ByteArray): Long {
        val c = CRC32()
        for (ch in chunks) c.update(ch)
        return c.value and 0xFFFFFFFFL
    }

    /**
     * Inspect a firmware file; return [FwInfo] if its label checks out, otherwise throw
     * [FwLockException] with a human-readable reason.
     */
    fun inspect(data: ByteArray): FwInfo {
        if (data.size < HDR_SIZE) throw FwLockException("This is not an EDIO firmware file.")
        val h = data.copyOfRange(0, HDR_SIZE)
        val bb = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN)
        val magic = ByteArray(8).also { bb.get(it) }
        val fmtVer = bb.short.toInt() and 0xFFFF
        bb.short // rsv
        // Unsigned reads: bytes FF FF FF FF give 4294967295, not -1.
        val bodyLen = bb.int.toLong() and 0xFFFFFFFFL
        val appCrc = bb.int.toLong() and 0xFFFFFFFFL
        val authCrc = bb.int.toLong() and 0xFFFFFFFFL
        val appVer = bb.int.toLong() and 0xFFFFFFFFL
        val buildIdBuf = ByteArray(16).also { bb.get(it) }
        bb.get() // reserved
        bb.get(ByteArray(15)) // reserved
        val labelCrc = bb.int.toLong() and 0xFFFFFFFFL

        if (!magic.contentEquals(MAGIC)) throw FwLockException("This is not an EDIO firmware file (missing marker).")
        // The label CRC covers bytes 0..59, everything before labelCrc itself, and is checked
        // before fmtVer.
        if (crc32(h.copyOf(HDR_SIZE - 4)) != labelCrc) throw FwLockException("Firmware label is damaged.")
        if (fmtVer != FMT_VER) throw FwLockException("Firmware label version not supported by this app.")

        val app = data.copyOfRange(HDR_SIZE, data.size)
        // The body runs to end of file, so trailing or missing bytes fail here.
        if (app.size.toLong() != bodyLen) throw FwLockException("Firmware file is incomplete or damaged.")
        if (crc32(app) != appCrc) throw FwLockException("Firmware file is corrupt (checksum failed).")
        // Checked last, so a short or corrupt body is reported as such rather than as a key
        // mismatch.
        if (crc32(Config.SECRET_KEY, app) != authCrc) {
            throw FwLockException("Wrong key — this firmware is not authorized for this tool.")
        }

        // For example, appVer 0x00020005 gives major 2, minor 5, "v2.5" and SMARTCLONE_V2_5.BIN.
        val major = (appVer shr 16) and 0xFFFF
        val minor = appVer and 0xFFFF
        val appVerStr = "v$major.$minor"
        // Stops at the first NUL; if none of the 16 bytes is NUL, all 16 are used.
        val buildId = String(buildIdBuf.takeWhile { it != 0.toByte() }.toByteArray(), Charsets.UTF_8)
        return FwInfo(
            body = app,
            bodyLen = bodyLen.toInt(),
            appVer = appVer,
            appVerStr = appVerStr,
            name = "SMARTCLONE_V${major}_${minor}.BIN",
            buildId = buildId,
        )
    }

    /** Result-returning convenience wrapper around [inspect] (no-throw callers). */
    fun validate(data: ByteArray): Result<FwInfo> =
        try {
            Result.success(inspect(data))
        } catch (e: FwLockException) {
            Result.failure(e)
        } catch (e: Exception) {
            // Any other exception is wrapped so failures always carry a FwLockException.
            Result.failure(FwLockException("Could not read firmware file: ${e.message}"))
        }
}
