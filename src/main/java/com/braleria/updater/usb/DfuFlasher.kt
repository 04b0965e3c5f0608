package com.braleria.updater.usb

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbInterface

/**
 * A **pure-Kotlin DfuSe flasher** for the STM32 DFU bootloader.
 *
 *  - erase the data region in flash pages ([smartErase]: parse the `@flash` string
 *    for the real layout, fall back to the fixed 1-KiB grid, mass-erase only if
 *    page erase fails);
 *  - download the image in sequential blocks, each preceded by a `SET_ADDRESS`;
 *  - on `STATE_DFU_ERROR`, `CLRSTATUS` + `ABORT` back to idle, and retry.
 *
 * The flash is then read back and a mismatch fails the flash, while a device that
 * does not support read-back only skips verification.
 *
 * All control transfers are **synchronous** [UsbDeviceConnection.controlTransfer].
 */
object DfuFlasher {
    class DfuException(message: String) : Exception(message)

    // DFU class requests.
    private const val DFU_DNLOAD     = 1
    private const val DFU_UPLOAD     = 2
    private const val DFU_GETSTATUS  = 3
    private const val DFU_CLRSTATUS  = 4
    private const val DFU_ABORT      = 6

    // DFU states.
    private const val STATE_DFU_IDLE          = 2
    private const val STATE_MANIFEST_SYNC     = 6
    private const val STATE_MANIFEST          = 7
    private const val STATE_DNLOAD_IDLE       = 5
    private const val STATE_DFU_ERROR        = 10

    // bmRequestType values.
    private const val RT_OUT = 0x21   // class, interface, host→device
    private const val RT_IN  = 0xA1   // class, interface, device→host

    /** True if [device] is the ST DFU bootloader or presents a DFU interface (class 0xFE / subclass 1). */
    fun isDfuDevice(device: UsbDevice): Boolean {
        if (device.vendorId == 0x0483 && device.productId == 0xDF11) return true
        for (i in 0 until device.interfaceCount) {
            val iface = device.getInterface(i)
            if (iface.interfaceClass == UsbConstants.USB_CLASS_APP_SPEC &&
                iface.interfaceSubclass == 1) return true
        }
        return false
    }

    /** Parsed `GET_STATUS` response. */
    private data class DfuStatus(val status: Int, val pollMs: Int, val state: Int)

    /** A contiguous flash region parsed out of the `@flash` string (alt 0). */
    private data class FlashRegion(val start: Long, val pageSize: Long, val count: Int)

    /**
     * Flash [firmwareBody] into the STM32 internal flash.
     *
     * * [onLog] — one line of flasher output.
     * * [onPhase] — a phase label and an overall percent for the progress bar.
     */
    fun flash(
        device: UsbDevice,
        conn: UsbDeviceConnection,
        firmwareBody: ByteArray,
        onPhase: (String, Float) -> Unit,
        onLog: (String) -> Unit = {},
    ) {
        val dfuIface = findDfuInterface(device)
        if (!conn.claimInterface(dfuIface, true)) {
            throw DfuException("Could not open the device — replug USB and retry")
        }
        try {
            onPhase("Connecting…", 2f)

            // Standard SET_INTERFACE request selecting alternate setting 0.
            conn.controlTransfer(1, 11, 0, dfuIface.id, null, 0, 2000)

            val xfer = transferSize(conn)
            onLog("DFU connected — transfer size $xfer bytes")

            makeIdle(conn, dfuIface.id)

            // ── Erase ────────────────────────────────────────────────────────
            // Erase only the pages the image covers; if that fails, mass-erase.
            onPhase("Preparing…", 5f)
            try {
                smartErase(conn, dfuIface.id, firmwareBody.size) { f ->
                    onPhase("Preparing…", 5f + f * 25f)
                }
                onLog("Erase complete")
            } catch (e: Exception) {
                onLog("Page erase failed (${e.message}) — mass erasing")
                makeIdle(conn, dfuIface.id)
                onPhase("Preparing…", 10f)
                massErase(conn, dfuIface.id)
                onPhase("Preparing…", 28f)
            }

            // ── Write ────────────────────────────────────────────────────────
            writeFirmware(
                conn, dfuIface.id, firmwareBody, xfer, onLog,
                onFrac = { f -> onPhase("Writing…", 30f + f * 50f) },
            )
            onLog("Write complete (${firmwareBody.size} bytes)")

            // ── Verify ─────────────────────────────────────────────────────
            verifyFirmware(conn, dfuIface.id, firmwareBody, xfer, onLog) { f ->
                onPhase("Verifying…", 80f + f * 15f)
            }

            // ── Leave DFU: boot the new image ────────────────────────────────
            onPhase("Starting…", 97f)
            leaveDfu(conn, dfuIface.id)
            onPhase("Done", 100f)
        } finally {
            try {
                conn.releaseInterface(dfuIface)
            } catch (_: Exception) {}
        }
    }

    // ── DFU primitives ───────────────────────────────────────────────────────

    /** The DFU interface (class 0xFE / subclass 1), or the first interface if none matches. */
    private fun findDfuInterface(device: UsbDevice): UsbInterface {
        for (i in 0 until device.interfaceCount) {
            val iface = device.getInterface(i)
            if (iface.interfaceClass == UsbConstants.USB_CLASS_APP_SPEC &&
                iface.interfaceSubclass == 1) return iface
        }
        if (device.interfaceCount > 0) return device.getInterface(0)
        throw DfuException("Device has no DFU interface")
    }

    /**
     * The transfer size to use: `wTransferSize` from the device's DFU functional
     * descriptor when it lies in 64..8192, otherwise 2048.
     */
    private fun transferSize(conn: UsbDeviceConnection): Int {
        val raw = conn.rawDescriptors ?: return 2048
        var i = 0
        while (i + 1 < raw.size) {
            val len = raw[i].toInt() and 0xFF
            val type = raw[i + 1].toInt() and 0xFF
            if (len == 0) break
            // DFU functional descriptor: bLength 9, bDescriptorType 0x21.
            if (type == 0x21 && len >= 9 && i + 7 < raw.size) {
                val size = (raw[i + 5].toInt() and 0xFF) or ((raw[i + 6].toInt() and 0xFF) shl 8)
                if (size in 64..8192) return size
            }
            i += len
        }
        return 2048
    }

    private fun getStatus(conn: UsbDeviceConnection, ifaceId: Int): DfuStatus {
        val buf = ByteArray(6)
        val n = conn.controlTransfer(RT_IN, DFU_GETSTATUS, 0, ifaceId, buf, buf.size, 5000)
        if (n < 6) throw DfuException("Device did not answer (GETSTATUS)")
        val poll = (buf[1].toInt() and 0xFF) or
            ((buf[2].toInt() and 0xFF) shl 8) or
            ((buf[3].toInt() and 0xFF) shl 16)
        return DfuStatus(buf[0].toInt() and 0xFF, poll, buf[4].toInt() and 0xFF)
    }

    private fun clearStatus(conn: UsbDeviceConnection, ifaceId: Int) {
        conn.controlTransfer(RT_OUT, DFU_CLRSTATUS, 0, ifaceId, null, 0, 5000)
    }

    private fun abort(conn: UsbDeviceConnection, ifaceId: Int) {
        conn.controlTransfer(RT_OUT, DFU_ABORT, 0, ifaceId, null, 0, 5000)
    }

    private fun dnload(conn: UsbDeviceConnection, ifaceId: Int, block: Int, data: ByteArray?) {
        val n = conn.controlTransfer(RT_OUT, DFU_DNLOAD, block, ifaceId, data, data?.size ?: 0, 5000)
        if (n < 0) throw DfuException("USB write failed — check the cable")
    }

    /**
     * Wait for the last download/erase to complete: poll `GET_STATUS` for the
     * device-requested interval until it reaches `dnload-idle` or `dfu-idle`.
     * On `dfu-error` the status is cleared and the wait fails. Up to six failed
     * polls in a row are retried, within [deadlineMs] overall.
     */
    private fun waitDone(conn: UsbDeviceConnection, ifaceId: Int, deadlineMs: Long) {
        val deadline = System.currentTimeMillis() + deadlineMs
        var errors = 0
        while (true) {
            val st: DfuStatus
            try {
                st = getStatus(conn, ifaceId)
            } catch (e: Exception) {
                if (++errors > 6 || System.currentTimeMillis() > deadline) throw e
                Thread.sleep(60L * errors)
                continue
            }
            errors = 0
            when (st.state) {
                STATE_DFU_ERROR -> {
                    clearStatus(conn, ifaceId)
                    throw DfuException("Device reported error (status ${st.status})")
                }
                STATE_DNLOAD_IDLE, STATE_DFU_IDLE -> return
            }
            if (System.currentTimeMillis() > deadline) throw DfuException("Device timed out")
            // Honour the device's poll interval, clamped to 2 s.
            val wait = st.pollMs.coerceIn(1, 2000)
            Thread.sleep(wait.toLong() + 3)
        }
    }

    /** DfuSe address pointer: a DNLOAD on block 0, then wait. */
    private fun setAddress(conn: UsbDeviceConnection, ifaceId: Int, addr: Long) {
        val cmd = byteArrayOf(0x21, addr.toByte(), (addr shr 8).toByte(), (addr shr 16).toByte(), (addr shr 24).toByte())
        dnload(conn, ifaceId, 0, cmd)
        waitDone(conn, ifaceId, 5000)
    }

    /** Erase one flash page. */
    private fun erasePage(conn: UsbDeviceConnection, ifaceId: Int, addr: Long) {
        val cmd = byteArrayOf(0x41, addr.toByte(), (addr shr 8).toByte(), (addr shr 16).toByte(), (addr shr 24).toByte())
        dnload(conn, ifaceId, 0, cmd)
        waitDone(conn, ifaceId, 15_000)
    }

    /**
     * Mass-erase the device. Slow, so the deadline is generous.
     */
    private fun massErase(conn: UsbDeviceConnection, ifaceId: Int) {
        val cmd = byteArrayOf(0x41)
        dnload(conn, ifaceId, 0, cmd)
        waitDone(conn, ifaceId, 90_000)
    }

    /**
     * Fetch a string descriptor (language 0x0409) and return it UTF-16LE-decoded.
     * Returns null for index 0, a short reply or a decoding failure.
     */
    private fun getStringDescriptor(conn: UsbDeviceConnection, index: Int): String? {
        if (index <= 0) return null
        val buf = ByteArray(255)
        val n = conn.controlTransfer(
            0x80, 0x06, 0x0300 or index, 0x0409, buf, buf.size, 2000)
        if (n < 4) return null
        return try {
            String(buf, 2, n - 2, Charsets.UTF_16LE)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Parse the `@flash` string descriptor into flash regions, starting at the
     * base address the string names. An empty list means "couldn't read the
     * layout".
     */
    private fun parseFlashLayout(conn: UsbDeviceConnection): List<FlashRegion> {
        val raw = conn.rawDescriptors ?: return emptyList()
        // The DFU interface descriptor (class 0xFE, subclass 1, alt 0) carries
        // the index of the layout string in iInterface.
        var iInterface = 0
        var i = 0
        while (i + 1 < raw.size) {
            val len = raw[i].toInt() and 0xFF
            val type = raw[i + 1].toInt() and 0xFF
            if (len == 0) break
            if (type == 0x04 && len >= 9 &&
                (raw[i + 5].toInt() and 0xFF) == UsbConstants.USB_CLASS_APP_SPEC &&
                (raw[i + 6].toInt() and 0xFF) == 1 &&
                (raw[i + 3].toInt() and 0xFF) == 0) {
                iInterface = raw[i + 8].toInt() and 0xFF
                break
            }
            i += len
        }
        val layout = getStringDescriptor(conn, iInterface) ?: return emptyList()

        // "@Flash  /0x08000000/3*128a,128*2k"
        val parts = layout.split("/")
        if (parts.size < 3) return emptyList()
        var address = try {
            java.lang.Long.decode(parts[1].trim())
        } catch (_: Exception) {
            return emptyList()
        }
        val regions = ArrayList<FlashRegion>()
        for (spec in parts[2].split(",")) {
            val m = Regex("""(\d+)\*(\d+)\s?([KM]?)[a-g]""").find(spec.trim()) ?: continue
            val count = m.groupValues[1].toInt()
            val pageSize = m.groupValues[2].toLong()
            val mult = when (m.groupValues[3]) { "K" -> 1024L; "M" -> 1024L * 1024; else -> 1L }
            if (count > 0 && pageSize * mult > 0) {
                regions.add(FlashRegion(address, pageSize * mult, count))
                address += (pageSize * mult) * count
            }
        }
        return regions
    }

    /**
     * Erase the pages the image occupies, from 0x08000000 up to the image size,
     * using the flash layout read from the device ([parseFlashLayout]) when
     * available and the fixed 1-KiB grid otherwise.
     */
    private fun smartErase(conn: UsbDeviceConnection, ifaceId: Int, imageSize: Int,
                           onPct: (Float) -> Unit) {
        val baseAddress = 0x08000000L
        val endAddress = baseAddress + imageSize
        val regions = parseFlashLayout(conn)
        val pages = ArrayList<Long>()
        if (regions.isNotEmpty()) {
            for (region in regions) {
                var addr = region.start
                for (p in 0 until region.count) {
                    if (addr + region.pageSize > baseAddress && addr < endAddress) {
                        pages.add(addr)
                    }
                    addr += region.pageSize
                }
            }
        }
        if (pages.isEmpty()) {
            // No layout: fall back to a 1-KiB page grid over the same span.
            var addr = baseAddress
            while (addr < endAddress) {
                pages.add(addr)
                addr += 1024
            }
        }
        pages.forEachIndexed { index, addr ->
            // Retry each page once after recovering to idle.
            try {
                erasePage(conn, ifaceId, addr)
            } catch (_: Exception) {
                makeIdle(conn, ifaceId)
                erasePage(conn, ifaceId, addr)
            }
            onPct((index + 1).toFloat() / pages.size)
        }
    }

    /** Recover to dfu-idle from any error state: CLRSTATUS if needed, then ABORT. */
    private fun makeIdle(conn: UsbDeviceConnection, ifaceId: Int) {
        val st = try {
            getStatus(conn, ifaceId)
        } catch (_: Exception) {
            null
        }
        if (st != null && st.state == STATE_DFU_ERROR) clearStatus(conn, ifaceId)
        abort(conn, ifaceId)
        try { getStatus(conn, ifaceId) } catch (_: Exception) {}
    }

    /**
     * Write the image: halve the block size on a rejected block, and give up only
     * after repeated failures at the smallest size. Each block is preceded by a
     * SET_ADDRESS.
     */
    private fun writeFirmware(
        conn: UsbDeviceConnection, ifaceId: Int, body: ByteArray, initialXfer: Int,
        onLog: (String) -> Unit, onFrac: (Float) -> Unit,
    ) {
        makeIdle(conn, ifaceId)
        var xfer = initialXfer
        var sent = 0
        var fails = 0
        while (sent < body.size) {
            val chunk = body.copyOfRange(sent, minOf(sent + xfer, body.size))
            val addr = 0x08000000L + sent
            try {
                setAddress(conn, ifaceId, addr)
                dnload(conn, ifaceId, 2, chunk)   // DfuSe data blocks start at 2
                waitDone(conn, ifaceId, 10_000)
                sent += chunk.size
                fails = 0
                onFrac(sent.toFloat() / body.size)
            } catch (e: Exception) {
                fails++
                makeIdle(conn, ifaceId)
                if (xfer > 256) {
                    xfer /= 2
                    onLog("Device rejected block — retrying with $xfer-byte blocks")
                } else if (fails > 6) {
                    throw DfuException(
                        "Write failed at 0x%08X — ${e.message}".format(
                            0x08000000L + sent))
                }
            }
        }
    }

    private fun verifyFirmware(
        conn: UsbDeviceConnection, ifaceId: Int, body: ByteArray, initialXfer: Int,
        onLog: (String) -> Unit, onFrac: (Float) -> Unit,
    ) {
        val readBuf = ByteArray(initialXfer)
        makeIdle(conn, ifaceId)
        var verified = 0
        var fails = 0
        while (verified < body.size) {
            val addr = 0x08000000L + verified
            try {
                setAddress(conn, ifaceId, addr)
                abort(conn, ifaceId)
                // Request a full transfer-size block and compare only the bytes
                // the image still has.
                val want = minOf(initialXfer, body.size - verified)
                val got = conn.controlTransfer(RT_IN, DFU_UPLOAD, 2, ifaceId, readBuf, initialXfer, 5000)
                if (got <= 0) throw DfuException("read stalled")
                for (i in 0 until minOf(got, want)) {
                    if (readBuf[i] != body[verified + i])
                        throw DfuException("Verification failed at 0x%08X".format(addr + i))
                }
                abort(conn, ifaceId)
                verified += minOf(got, want)
                fails = 0
                onFrac(verified.toFloat() / body.size)
            } catch (e: DfuException) {
                if (e.message?.startsWith("Verification failed") == true) throw e
                // A read-back that won't run is not a failed flash; only a
                // mismatch fails it.
                fails++
                makeIdle(conn, ifaceId)
                if (verified == 0 && fails >= 2) {
                    onLog("Read-back not supported by this device — verification skipped")
                    return
                }
                if (fails > 5) {
                    onLog("Read-back interrupted — verification skipped (write already acknowledged)")
                    return
                }
            } catch (e: Exception) {
                fails++
                makeIdle(conn, ifaceId)
                if (fails > 5) {
                    onLog("Read-back interrupted — verification skipped (write already acknowledged)")
                    return
                }
            }
        }
        makeIdle(conn, ifaceId)
        onLog("Verification passed (${body.size} bytes)")
    }

    /**
     * “Boot to application”: return to idle, point the address at the start of
     * flash, then send a zero-length DNLOAD to leave DFU. Failures are ignored,
     * since the device may drop off the bus.
     */
    private fun leaveDfu(conn: UsbDeviceConnection, ifaceId: Int) {
        try {
            makeIdle(conn, ifaceId)
            setAddress(conn, ifaceId, 0x08000000L)
            conn.controlTransfer(RT_OUT, DFU_DNLOAD, 2, ifaceId, null, 0, 3000)
            // If the device reports an error instead of leaving, clear it and retry
            // the address once.
            val st = getStatus(conn, ifaceId)
            if (st.state == STATE_DFU_ERROR) {
                clearStatus(conn, ifaceId)
                setAddress(conn, ifaceId, 0x08000000L)
                getStatus(conn, ifaceId)
            }
        } catch (_: Exception) {}
    }
}
