/*
 * Covers the updater's USB side with a DfuSeDevice plugged into Robolectric's USB manager. It
 * checks detection, a manual check after the device is removed, a flash tap with no device, and a
 * full flash after USB permission is first denied and then granted. Every test points the firmware
 * URL at a port where nothing listens, so no server offer appears.
 */
package com.braleria.updater

import android.hardware.usb.UsbManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.DfuSeDevice
import stubs.FirmwarePacker
import stubs.SystemUi

@RunWith(RobolectricTestRunner::class)
class UpdaterUsbTest {
    @get:Rule val rule = createAndroidComposeRule<HomeActivity>()
    @get:Rule val files = TemporaryFolder()
    private val device = DfuSeDevice()

    @Before fun noServer() { Config.firmwareUrl = "http://127.0.0.1:9/SMARTCLONE.BIN" }

    /**
     * Packs app as version 2.1, imports it through the file picker, and waits until the updater
     * reports it verified.
     */
    private fun importFirmware(app: ByteArray) {
        val file = File(files.root, "SMARTCLONE.BIN").apply { writeBytes(FirmwarePacker.pack(app, 2, 1, "B1")) }
        rule.onNodeWithText("Import from Files").performClick()
        SystemUi.pick(rule.activity, file)
        rule.waitForText("Verified — ready to flash")
    }

    @Test fun detectsTheDeviceAndCheckSeesItGone() {
        rule.openTool("SmartClone Updater")
        device.plugIn(rule.activity)
        rule.waitForText("Device detected — ready to flash")
        rule.onNodeWithText("EDIO device detected in USB UPDATE mode", substring = true).assertExists()

        // The device is removed from the shadow USB manager, then CHECK makes the updater look
        // again.
        shadowOf(rule.activity.getSystemService(UsbManager::class.java)).removeUsbDevice(device.usbDevice)
        rule.onNodeWithText("⟳ CHECK").performClick()
        rule.waitForText("Not detected — enter USB UPDATE mode")
        rule.onNodeWithText("Device disconnected", substring = true).assertExists()

        importFirmware(ByteArray(1024))
        rule.onNodeWithText("Tap to flash").performScrollTo().performClick()
        // With firmware loaded but no device attached, the flash tap reports the missing device.
        rule.waitForText("Device not detected — enter USB UPDATE mode, connect OTG")
    }

    @Test fun flashesTheLoadedFirmwareOnceUsbAccessIsAllowed() {
        val app = ByteArray(40 * 1024) { (it * 31 + 5).toByte() }
        device.plugIn(rule.activity)
        rule.openTool("SmartClone Updater")
        importFirmware(app)

        rule.onNodeWithText("Tap to flash").performScrollTo().performClick()
        rule.waitForText("Allow USB access to continue…")
        // A denied permission ends that attempt, and tapping flash again asks once more.
        SystemUi.answerUsbPermission(rule.activity, allow = false)
        rule.waitForText("USB permission denied — tap UPDATE to retry")

        rule.onNodeWithText("Tap to flash").performScrollTo().performClick()
        SystemUi.answerUsbPermission(rule.activity, allow = true)
        // Allows up to 60 s for erasing, writing and verifying the 40 KiB image.
        rule.waitForText("DONE ✓", 60_000)
        rule.waitForText("Update complete ✓")
        // The device's flash must begin with exactly the app bytes, and the device must have left
        // DFU mode.
        assertArrayEquals(app, device.flash.copyOf(app.size))
        assertTrue(device.leftDfu)
    }
}
