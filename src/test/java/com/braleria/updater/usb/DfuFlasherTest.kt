/*
 * Calls DfuFlasher.flash directly on a DfuSeDevice to check how it erases, writes and verifies. It
 * erases by the device's page layout, by a 1 KiB grid when there is no layout, or by mass erase
 * when page erase fails. It halves the block size when a block is rejected, fails on a read-back
 * mismatch, and skips verification on a read-protected device.
 */
package com.braleria.updater.usb

import android.content.Context
import android.hardware.usb.UsbManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.DfuSeDevice

@RunWith(RobolectricTestRunner::class)
class DfuFlasherTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val image = ByteArray(20 * 1024) { (it * 7).toByte() }

    /**
     * Plugs the device in, opens it through UsbManager and flashes body. It returns only the log
     * lines and ignores phase updates.
     */
    private fun flash(device: DfuSeDevice, body: ByteArray = image): List<String> {
        device.plugIn(context)
        val usb = context.getSystemService(UsbManager::class.java)!!
        val log = mutableListOf<String>()
        DfuFlasher.flash(device.usbDevice, usb.openDevice(device.usbDevice), body, onPhase = { _, _ -> }, onLog = { log += it })
        return log
    }

    private fun DfuSeDevice.holds(body: ByteArray) = assertArrayEquals(body, flash.copyOf(body.size))

    @Test fun erasesThePagesOfTheFlashLayoutOrTheOneKibGridOrMassErases() {
        val sectors = DfuSeDevice()
        flash(sectors)
        // With the default layout, the 20 KiB image touches two pages that start 0x4000 bytes (16
        // KiB) apart.
        assertEquals(listOf(0x08000000L, 0x08004000L), sectors.erasedPages)
        sectors.holds(image)

        val noLayout = DfuSeDevice(layout = null)
        flash(noLayout)
        // Without a layout, 20 pages of 1,024 bytes cover the 20,480-byte image.
        assertEquals((0 until 20).map { 0x08000000L + it * 1024 }, noLayout.erasedPages)
        noLayout.holds(image)

        val noPageErase = DfuSeDevice(pageErase = false)
        val log = flash(noPageErase)
        assertTrue(noPageErase.massErased)
        assertTrue(log.any { it.startsWith("Page erase failed") })
        noPageErase.holds(image)
        assertTrue(noPageErase.leftDfu)
    }

    @Test fun halvesRejectedBlocksAndVerifiesWhatItReadsBack() {
        val smallBuffer = DfuSeDevice(bufferSize = 1024)
        val log = flash(smallBuffer)
        // The 1 KiB buffer rejects the first block, so the flasher retries with 1024-byte blocks
        // and still verifies all 20,480 bytes.
        assertTrue(log.contains("Device rejected block — retrying with 1024-byte blocks"))
        assertTrue(log.contains("Verification passed (${image.size} bytes)"))
        smallBuffer.holds(image)

        val zeros = ByteArray(4096)
        try {
            // One stuck bit inside a 4 KiB zero image must surface as a DfuException naming that
            // address.
            flash(DfuSeDevice(stuckBitAt = 0x08000802L), zeros)
            fail("a read-back mismatch must fail the flash")
        } catch (e: DfuFlasher.DfuException) {
            assertEquals("Verification failed at 0x08000802", e.message)
        }

        val protected = DfuSeDevice(readProtected = true)
        val skipped = flash(protected)
        // A read-protected device is still written and still leaves DFU, with verification
        // skipped.
        assertTrue(skipped.contains("Read-back not supported by this device — verification skipped"))
        protected.holds(image)
        assertTrue(protected.leftDfu)
    }
}
