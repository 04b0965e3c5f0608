/*
 * Exercises the updater's firmware loading. It covers offering a served file on first open,
 * dismissing and reopening the offer, downloading and verifying it, reporting an unreachable
 * server, rejecting damaged imports with the label's reason, and opening the downloads page. The
 * good case is a file packed by FirmwarePacker from a fixed 20 KiB app body. The bad cases are
 * made from it by cutting it short, flipping bytes, or using another key or format version.
 */
package com.braleria.updater

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.FileServer
import stubs.FirmwarePacker
import stubs.SystemUi

@RunWith(RobolectricTestRunner::class)
class UpdaterFirmwareTest {
    @get:Rule val rule = createAndroidComposeRule<HomeActivity>()
    @get:Rule val files = TemporaryFolder()
    /**
     * A fixed 20,480-byte body, so every run packs the same file.
     */
    private val app = ByteArray(20 * 1024) { (it % 251).toByte() }
    /**
     * Packed as version 2.1. The packed file is larger than app, so the server offer reads 20.1
     * KB, while the loaded size line reads 20.0 KB, fmtSize of app's 20,480 bytes.
     */
    private val packed = FirmwarePacker.pack(app, 2, 1, "B20261212")
    private var server: FileServer? = null

    /**
     * Closes the file server if a test started one. Tests that never call serveFirmware leave it
     * null.
     */
    @After fun stop() { server?.close() }

    private fun serveFirmware() {
        File(files.root, "SMARTCLONE.BIN").writeBytes(packed)
        // firmwareUrl is set before the tool opens, since the updater checks the server as it
        // opens.
        server = FileServer(files.root.toPath()).also { Config.firmwareUrl = "${it.url}/SMARTCLONE.BIN" }
    }

    @Test fun firstOpenOffersTheServerFirmwareWhichDownloadLoadsAndLaterLeaves() {
        serveFirmware()
        rule.openTool("SmartClone Updater")
        rule.waitForText("New Firmware Available")
        rule.onNodeWithText("on the ACME server (20.1 KB)", substring = true).assertExists()
        // LATER closes the offer without loading anything, leaving the empty-state prompt.
        rule.onNodeWithText("LATER").performClick()
        rule.onNodeWithText("New Firmware Available").assertDoesNotExist()
        rule.onNodeWithText("Load a firmware file to begin").assertExists()

        // Automatic Update asks the server again, which brings the offer back.
        rule.onNodeWithText("Automatic Update").performClick()
        rule.waitForText("New Firmware Available")
        rule.onNodeWithText("DOWNLOAD").performClick()
        rule.waitForText("Verified — ready to flash  (SMARTCLONE_V2_1.BIN, v2.1)")
        rule.onNodeWithText("LOADED FIRMWARE").assertExists()
        rule.onNodeWithText("SMARTCLONE_V2_1.BIN  •  v2.1").assertExists()
        rule.onNodeWithText("Size 20.0 KB  •  Build B20261212  •  Server download").assertExists()
        rule.onNodeWithText("Server download: SMARTCLONE_V2_1.BIN v2.1 verified (20.0 KB)", substring = true).assertExists()
    }

    @Test fun unreachableServerAsksForAManualLoad() {
        // With no listener the server check fails, so the updater asks for a manual load and shows
        // no offer.
        Config.firmwareUrl = "http://127.0.0.1:9/SMARTCLONE.BIN"
        rule.openTool("SmartClone Updater")
        rule.onNodeWithText("Automatic Update").performClick()
        rule.waitForText("Server unreachable — load manually")
        rule.onNodeWithText("New Firmware Available").assertDoesNotExist()
    }

    @Test fun importVerifiesAPackedFileAndGivesTheLabelsReasonForABadOne() {
        Config.firmwareUrl = "http://127.0.0.1:9/SMARTCLONE.BIN"
        // Copies the array before bumping one byte, so packed stays intact for the other cases.
        fun ByteArray.flipped(at: Int) = copyOf().also { it[at] = (it[at] + 1).toByte() }
        // Each case pairs a file with the reason the updater must show. The files are all zeros,
        // flipped at byte 0, flipped at byte 20, a newer label format, cut short by 100 bytes,
        // flipped at byte 564, and packed with another key.
        val cases = listOf(
            packed to "Verified — ready to flash  (SMARTCLONE_V2_1.BIN, v2.1)",
            ByteArray(40) to "This is not an EDIO firmware file.",
            packed.flipped(0) to "This is not an EDIO firmware file (missing marker).",
            packed.flipped(20) to "Firmware label is damaged.",
            FirmwarePacker.pack(app, 2, 1, "B1", formatVersion = 2) to "Firmware label version not supported by this app.",
            packed.copyOf(packed.size - 100) to "Firmware file is incomplete or damaged.",
            packed.flipped(64 + 500) to "Firmware file is corrupt (checksum failed).",
            FirmwarePacker.pack(app, 2, 1, "B1", key = "another key".toByteArray()) to
                "Wrong key — this firmware is not authorized for this tool.",
        )
        rule.openTool("SmartClone Updater")
        // Each pick is written to its own file, so no case reads another's bytes.
        cases.forEachIndexed { i, (bytes, reason) ->
            rule.onNodeWithText("Import from Files").performScrollTo().performClick()
            SystemUi.pick(rule.activity, File(files.root, "file$i.bin").apply { writeBytes(bytes) })
            rule.waitForText(reason)
        }
        // The first case loaded a firmware. This shows the failed imports after it leave none
        // loaded.
        rule.onNodeWithText("LOADED FIRMWARE").assertDoesNotExist()
    }

    @Test fun downloadsLinkOpensTheDownloadsPage() {
        Config.firmwareUrl = "http://127.0.0.1:9/SMARTCLONE.BIN"
        rule.openTool("SmartClone Updater")
        rule.onNodeWithText("View all downloads at acme.example").performScrollTo().performClick()
        // Robolectric records started activities instead of launching them. The next one must be a
        // VIEW intent for the downloads page.
        val sent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, sent.action)
        assertEquals("https://www.acme.example/downloads", sent.dataString)
    }
}
