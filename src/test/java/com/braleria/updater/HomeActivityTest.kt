/*
 * Robolectric tests of the launch activity. One walks from the splash to the home menu, into the
 * updater and back with the system back action. The other draws the splash by itself on a stopped
 * clock and checks pixels of its frames. The first reads the semantics tree, and the second reads
 * the decor view's drawn pixels.
 */
package com.braleria.updater

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.braleria.updater.ui.SplashScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    @get:Rule val rule = createAndroidComposeRule<HomeActivity>()

    @Test fun splashGivesWayToTheMenuWhoseToolsReturnToIt() {
        // Points the firmware at a local port where nothing listens, so the updater's server check
        // finds no server.
        Config.firmwareUrl = "http://127.0.0.1:9/none.bin"
        // The menu appears only after the splash, so this waits up to 10 s for a menu entry before
        // clicking.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("TV Screen Rotate").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("SmartClone Updater").performClick()
        rule.onNodeWithText("Automatic Update").assertIsDisplayed()
        // Back from a tool returns to the menu, and the updater's content leaves the tree.
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("TV Screen Rotate").assertIsDisplayed()
        rule.onNodeWithText("Automatic Update").assertDoesNotExist()
    }

    /** The splash alone over a white backdrop, its clock moved by hand and its frames drawn. */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) @org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp")
    fun splashGlowsAroundTheLogoAndIsGoneWhenItFinishes() {
        var finished = false
        // With autoAdvance off, time moves only when the test advances the clock, so each capture
        // is taken at a known moment.
        rule.mainClock.autoAdvance = false
        rule.activityRule.scenario.onActivity {
            // Replaces the activity's content with the splash alone on white, so anything not
            // white comes from the splash.
            it.setContent { Box(Modifier.fillMaxSize().background(Color.White)) { SplashScreen { finished = true } } }
        }
        // Draws the whole decor view into a fresh ARGB bitmap on the main thread. NATIVE graphics
        // mode makes that drawing real.
        fun screen(): Bitmap {
            lateinit var shot: Bitmap
            rule.activityRule.scenario.onActivity {
                val decor = it.window.decorView
                shot = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
                decor.draw(Canvas(shot))
            }
            return shot
        }
        // At 2.3 s the rings and the spinning arc are over and the fade has not begun: the glow is left.
        repeat(2300 / 16) { rule.mainClock.advanceTimeByFrame(); rule.waitForIdle() }
        var shot = screen()
        val x = shot.width / 2
        // Takes the green channel, bits 8 to 15, of an ARGB pixel.
        val green = { px: Int, py: Int -> (shot.getPixel(px, py) shr 8) and 0xFF }
        // logoTop is the first row in the centre column whose red channel is above 200, and
        // logoBottom is the row just before the next one at or below 200.
        val logoTop = (0 until shot.height).first { (shot.getPixel(x, it) shr 16 and 0xFF) > 200 }
        val logoBottom = (logoTop until shot.height).first { (shot.getPixel(x, it) shr 16 and 0xFF) <= 200 } - 1
        val logoCentre = (logoTop + logoBottom) / 2
        // 90 dp in pixels at the test density, so 180 px at a density of 2.0.
        val away = (90 * rule.density.density).toInt()
        // The glow's green above and below the logo, each less the background's at the screen's edge.
        val glowAbove = green(x, logoCentre - away) - green(2, logoCentre - away)
        val glowBelow = green(x, logoCentre + away) - green(2, logoCentre + away)
        // The glow must be even: the two differences may differ by at most 2 levels out of 255.
        assertTrue("glow $glowAbove above the logo, $glowBelow below it", abs(glowAbove - glowBelow) <= 2)

        // Advances frames until the splash calls its finish lambda.
        rule.waitFor("the splash to finish") { finished }
        shot = screen()
        // After finishing, both a corner and the centre are plain white, so nothing of the splash
        // is still drawn.
        assertEquals(Color.White.toArgb(), shot.getPixel(2, 2))
        assertEquals(Color.White.toArgb(), shot.getPixel(x, shot.height / 2))
    }
}
