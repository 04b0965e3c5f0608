// Stand-in for the USB device: an STM32 in its DfuSe bootloader (ST's DFU with the DfuSe
// extensions of UM0391), simulated in memory and reached through a Robolectric shadow of
// UsbDeviceConnection. Not the app's code; it plays the device for the tests and the start command.
package stubs

import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

/**
 * The bootloader: flash memory laid out in pages by its `@flash` string ([layout]; without one the
 * device has 1-KiB pages and names no layout), the DFU state machine, the DfuSe commands (set
 * address, page and mass erase) and data blocks, which program only erased flash.
 *
 * How this device differs from a plain one: [pageErase] false refuses page erase (mass erase still
 * works), [bufferSize] smaller than [transferSize] stalls larger blocks, [readProtected] stalls
 * UPLOAD, and [stuckBitAt] is a flash cell whose bit 0 stays 1.
 */
class DfuSeDevice(
    val layout: String? = "@Internal Flash  /0x08000000/04*016Kg,01*064Kg,07*128Kg",
    val transferSize: Int = 2048,
    val pageErase: Boolean = true,
    val bufferSize: Int = transferSize,
    val readProtected: Boolean = false,
    val stuckBitAt: Long? = null,
) {
    val base = 0x08000000L
    private val pages: List<LongRange> = layoutPages()
    val flash = ByteArray((pages.last().last + 1 - base).toInt()) { 0x5A }  // the old firmware
    val erasedPages = mutableListOf<Long>()
    var massErased = false
    @Volatile var leftDfu = false
    private var phone: Context? = null

    private var state = DFU_IDLE
    private var status = OK
    private var pointer = base
    private var pending: Pair<Int, ByteArray>? = null

    private fun layoutPages(): List<LongRange> {
        if (layout == null) return (0 until 512).map { base + it * 1024L until base + (it + 1) * 1024L }
        var addr = java.lang.Long.decode(layout.split("/")[1])
        val out = ArrayList<LongRange>()
        for (m in Regex("""(\d+)\*(\d+)([KM ]?)""").findAll(layout.split("/")[2])) {
            val size = m.groupValues[2].toLong() * when (m.groupValues[3]) { "K" -> 1024; "M" -> 1 shl 20; else -> 1 }
            repeat(m.groupValues[1].toInt()) { out += addr until addr + size; addr += size }
        }
        return out
    }

    /** Device, configuration, DFU interface (alt 0) and DFU functional descriptors. */
    fun rawDescriptors(): ByteArray {
        val ts = transferSize
        return byteArrayOf(
            18, 1, 0, 2, 0, 0, 0, 64, 0x83.toByte(), 0x04, 0x11, 0xDF.toByte(), 0, 2, 1, 2, 3, 1,
            9, 2, 27, 0, 1, 1, 0, 0xC0.toByte(), 50,
            9, 4, 0, 0, 0, 0xFE.toByte(), 1, 2, if (layout != null) 4 else 0,
            9, 0x21, 0x0B, 0xFF.toByte(), 0, ts.toByte(), (ts shr 8).toByte(), 0x1A, 0x01,
        )
    }

    private fun stall(code: Int): Int { state = DFU_ERROR; status = code; return -1 }

    /** One control transfer, as the device answers it: bytes moved, or -1 for a stall. */
    @Synchronized
    fun control(requestType: Int, request: Int, value: Int, buffer: ByteArray?, length: Int): Int {
        if (leftDfu) return -1  // running the new firmware, off the bus
        when (requestType and 0xFF) {
            // Only string descriptors are answered here. String index 0 stalls, as do other
            // GET_DESCRIPTOR requests, though any USB device returns its language ID list for
            // index 0.
            0x80 -> if (request == 6 && value shr 8 == 3) return stringDescriptor(value and 0xFF, buffer!!, length)
            0x01 -> if (request == 11) return 0  // SET_INTERFACE
            0x21 -> when (request) {
                DNLOAD -> {
                    if (state != DFU_IDLE && state != DNLOAD_IDLE) return stall(ERR_STALLEDPKT)
                    if (length == 0) {
                        // Zero-length download after the address: leave DFU and start the app.
                        if (state != DNLOAD_IDLE) return stall(ERR_STALLEDPKT)
                        state = MANIFEST_SYNC; return 0
                    }
                    if (length > bufferSize) return stall(ERR_STALLEDPKT)
                    pending = value to buffer!!.copyOf(length)
                    state = DNLOAD_SYNC; return length
                }
                CLRSTATUS -> { if (state == DFU_ERROR) { state = DFU_IDLE; status = OK }; return 0 }
                ABORT -> { if (state != DFU_ERROR) state = DFU_IDLE; return 0 }
            }
            0xA1 -> when (request) {
                GETSTATUS -> {
                    when (state) {
                        DNLOAD_SYNC -> { val (block, data) = pending!!; pending = null; execute(block, data) }
                        DNBUSY -> state = DNLOAD_IDLE
                        MANIFEST_SYNC -> {
                            // Starts the new firmware: the bootloader drops off the USB bus.
                            state = MANIFEST; leftDfu = true
                            phone?.let { Handler(Looper.getMainLooper()).post { unplug(it) } }
                        }
                    }
                    val reply = byteArrayOf(status.toByte(), 1, 0, 0, state.toByte(), 0)
                    reply.copyInto(buffer!!, 0, 0, minOf(length, 6))
                    return minOf(length, 6)
                }
                UPLOAD -> {
                    if (state != DFU_IDLE && state != UPLOAD_IDLE) return stall(ERR_STALLEDPKT)
                    // Block 0 stalls here like any block below 2, unlike the DfuSe bootloader,
                    // which answers block 0 with its supported commands.
                    if (readProtected || value < 2) return stall(ERR_TARGET)
                    val from = pointer + (value - 2).toLong() * transferSize - base
                    val n = minOf(length, flash.size - from.toInt())
                    flash.copyInto(buffer!!, 0, from.toInt(), from.toInt() + n)
                    state = UPLOAD_IDLE; return n
                }
            }
        }
        return stall(ERR_STALLEDPKT)
    }

    private fun execute(block: Int, data: ByteArray) {
        val arg = if (data.size >= 5) (data[1].toLong() and 0xFF) or ((data[2].toLong() and 0xFF) shl 8) or
            ((data[3].toLong() and 0xFF) shl 16) or ((data[4].toLong() and 0xFF) shl 24) else -1L
        val ok = when {
            block >= 2 -> program(pointer + (block - 2).toLong() * transferSize, data)
            data.size == 5 && data[0] == 0x21.toByte() -> (arg - base in 0 until flash.size).also { if (it) pointer = arg }
            data.size == 5 && data[0] == 0x41.toByte() -> pageErase && erase(arg)
            data.size == 1 && data[0] == 0x41.toByte() -> { flash.fill(0xFF.toByte()); massErased = true; true }
            else -> false
        }
        if (ok) state = DNBUSY else { state = DFU_ERROR; status = ERR_TARGET }
    }

    private fun erase(addr: Long): Boolean {
        val page = pages.firstOrNull { it.first == addr } ?: return false
        flash.fill(0xFF.toByte(), (page.first - base).toInt(), (page.last + 1 - base).toInt())
        erasedPages += addr
        return true
    }

    private fun program(addr: Long, data: ByteArray): Boolean {
        val at = (addr - base).toInt()
        if (at < 0 || at + data.size > flash.size) return false
        if ((at until at + data.size).any { flash[it] != 0xFF.toByte() }) return false  // not erased
        data.copyInto(flash, at)
        stuckBitAt?.let { if (it - base in at until at + data.size) flash[(it - base).toInt()] = (flash[(it - base).toInt()].toInt() or 1).toByte() }
        return true
    }

    private fun stringDescriptor(index: Int, buffer: ByteArray, length: Int): Int {
        val text = when (index) { 1 -> "STMicroelectronics"; 2 -> "STM32  BOOTLOADER"; 3 -> "3276384F3331"; 4 -> layout; else -> null }
            ?: return stall(ERR_STALLEDPKT)
        val bytes = text.toByteArray(Charsets.UTF_16LE)
        val reply = byteArrayOf((bytes.size + 2).toByte(), 3) + bytes
        val n = minOf(length, reply.size)
        reply.copyInto(buffer, 0, 0, n)
        return n
    }

    /** The [UsbDevice] the system would list for this bootloader (ST's VID 0x0483, PID 0xDF11). */
    val usbDevice: UsbDevice by lazy {
        val iface = UsbInterface(0, 0, layout, 0xFE, 1, 2).apply { setEndpoints(arrayOf()) }
        val config = UsbConfiguration(1, null, 0xC0, 50).apply { setInterfaces(arrayOf(iface)) }
        UsbDevice.Builder("/dev/bus/usb/001/002", 0x0483, 0xDF11, 0, 0, 0,
            "STMicroelectronics", "STM32  BOOTLOADER", "2.00", arrayOf(config), "3276384F3331",
            false, false, false, false, false).build(object : IUsbSerialReader.Stub() {
                override fun getSerial(packageName: String) = "3276384F3331"
            })
    }

    /** Plugs the device into the phone: it joins UsbManager's list and the system broadcasts it. */
    fun plugIn(context: Context) {
        phone = context
        plugged[usbDevice.deviceName] = this
        shadowOf(context.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(usbDevice, false)
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, usbDevice))
    }

    fun unplug(context: Context) {
        shadowOf(context.getSystemService(UsbManager::class.java)).removeUsbDevice(usbDevice)
        plugged.remove(usbDevice.deviceName)
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, usbDevice))
    }

    companion object {
        val plugged = ConcurrentHashMap<String, DfuSeDevice>()

        private const val DNLOAD = 1; private const val UPLOAD = 2; private const val GETSTATUS = 3
        private const val CLRSTATUS = 4; private const val ABORT = 6
        private const val DFU_IDLE = 2; private const val DNLOAD_SYNC = 3; private const val DNBUSY = 4
        private const val DNLOAD_IDLE = 5; private const val MANIFEST_SYNC = 6; private const val MANIFEST = 7
        private const val UPLOAD_IDLE = 9; private const val DFU_ERROR = 10
        private const val OK = 0; private const val ERR_TARGET = 1; private const val ERR_STALLEDPKT = 0x0F
    }
}

/** The phone's USB host side of an opened [DfuSeDevice]: control transfers and raw descriptors. */
@Implements(UsbDeviceConnection::class)
class ShadowDfuConnection {
    @RealObject private lateinit var real: UsbDeviceConnection

    private val device: DfuSeDevice?
        get() = DfuSeDevice.plugged[ReflectionHelpers.getField<UsbDevice>(real, "mDevice").deviceName]

    @Implementation protected fun claimInterface(iface: UsbInterface, force: Boolean) = device != null
    @Implementation protected fun releaseInterface(iface: UsbInterface) = true
    @Implementation protected fun getRawDescriptors(): ByteArray? = device?.rawDescriptors()
    /**
     * Closing does nothing here, unlike the real UsbDeviceConnection, which releases the device's
     * file descriptor.
     */
    @Implementation protected fun close() {}

    /**
     * The timeout and index arguments are ignored: replies come at once, whatever interface or
     * duration the caller names.
     */
    @Implementation
    protected fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int,
                                  buffer: ByteArray?, length: Int, timeout: Int): Int =
        device?.control(requestType, request, value, buffer, length) ?: -1
}
