/*
 * Drives the TV rotate tool from the home menu. It connects to a TvAdbDaemon and checks the
 * settings and reboot count the daemon ends up with, fails to reach a port with no listener, and
 * shows the banner only when an ad server reports the config enabled. Before each test the ad
 * server URL points at a port where nothing listens, so tests that start no ad server get no
 * banner.
 */
package com.braleria.updater

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import com.braleria.remote.AdManager
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.TvAdbDaemon
import stubs.startAdServer

@RunWith(RobolectricTestRunner::class)
class RotateScreenTest {
    @get:Rule val rule = createAndroidComposeRule<HomeActivity>()
    @get:Rule val files = TemporaryFolder()

    @Before fun noAdServer() { Config.adServerUrl = "http://127.0.0.1:9" }

    /**
     * performTextReplacement replaces the default port rather than appending to it.
     */
    private fun connect(address: String, port: Int) {
        rule.openTool("TV Screen Rotate")
        rule.onNodeWithText("TV IP address").performTextReplacement(address)
        rule.onNodeWithText("ADB port").performTextReplacement("$port")
        rule.onNodeWithText("Connect").performClick()
    }

    @Test fun connectsToTheTvThenRotatesLocksAndRebootsIt() {
        val tv = TvAdbDaemon()
        connect(tv.address, tv.port)
        // Allows 30 s for the connection, longer than the default 15 s wait.
        rule.waitForText("Connected to Acme SmartTV 55", 30_000)
        rule.onNodeWithText("90°").performScrollTo().performClick()
        rule.waitForText("Screen rotated to 90°")
        // The 90° button is index 1, so the daemon's user_rotation must read "1".
        assertEquals("1", tv.settings["system/user_rotation"])
        rule.onNodeWithText("Lock rotation").performScrollTo().performClick()
        rule.waitForText("Rotation locked")
        assertEquals("0", tv.settings["system/accelerometer_rotation"])
        rule.onNodeWithText("Reboot TV").performScrollTo().performClick()
        rule.waitForText("Reboot sent — the TV is restarting")
        assertEquals(1, tv.reboots)
        // After the reboot the screen is back to its disconnected state, showing Connect.
        rule.onNodeWithText("Connect").assertExists()
        tv.close()
    }

    @Test fun aPortWhereNothingListensCantBeReached() {
        connect("127.0.0.1", 9)
        // The whole message must appear, so any change to the connect error text breaks this test.
        rule.waitForText("Can't reach 127.0.0.1:9. Is the TV on the same WiFi with ADB network debugging enabled?")
        rule.onNodeWithText("Connect").assertExists()
    }

    @Test fun theBannerShowsWhenTheAdConfigIsEnabledOnly() {
        // use closes each server at the end of its block, so the second visit fetches from a fresh
        // server whose config is disabled.
        startAdServer(files.newFolder().toPath(), enabled = true).use {
            rule.openTool("TV Screen Rotate")
            rule.waitFor("the banner") { rule.onAllNodesWithContentDescription("Sponsored").fetchSemanticsNodes().isNotEmpty() }
        }
        // Back to the menu, so openTool enters the screen again and its LaunchedEffect runs again.
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        startAdServer(files.newFolder().toPath(), enabled = false).use {
            rule.openTool("TV Screen Rotate")
            // Waits for the fetched config itself, since the banner's absence would already hold
            // before any fetch.
            rule.waitFor("the disabled config") { AdManager.config?.enabled == false }
            rule.onNodeWithContentDescription("Sponsored").assertDoesNotExist()
        }
    }
}
