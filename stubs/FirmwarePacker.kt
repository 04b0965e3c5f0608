// Stand-in for the vendor's firmware labelling tool: puts the 64-byte label that FirmwareLock
// checks (layout in FirmwareLock's comment) in front of app bytes, so runs and tests use real
// firmware files. Not the app's code.
package stubs

import com.braleria.updater.Config
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32

object FirmwarePacker {
    private fun crc32(vararg chunks: ByteArray): Int = CRC32().apply { chunks.forEach { update(it) } }.value.toInt()

    /** [app] behind its label: version major.minor, [buildId], CRCs, auth CRC with [key]. */
    fun pack(app: ByteArray, major: Int, minor: Int, buildId: String,
             key: ByteArray = Config.SECRET_KEY, formatVersion: Int = 1): ByteArray {
        val label = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN)
            .put("EDIOSMLK".toByteArray(Charsets.US_ASCII))
            .putShort(formatVersion.toShort()).putShort(0)
            .putInt(app.size).putInt(crc32(app)).putInt(crc32(key, app))
            .putInt((major shl 16) or minor)
            .put(buildId.toByteArray(Charsets.UTF_8).copyOf(16))
        label.putInt(60, crc32(label.array().copyOf(60)))
        return label.array() + app
    }
}
