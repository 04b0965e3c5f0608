package com.braleria.updater

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    @get:Rule val rule = createAndroidComposeRule<HomeActivity>()

    @Test fun splashGivesWayToTheMenuWhoseToolsReturnToIt() {
        Config.firmwareUrl = "http://127.0.0.1:9/none.bin"
        rule.waitUntil(10_000) { rule.onAllNodesWithText("TV Screen Rotate").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("SmartClone Updater").performClick()
        rule.onNodeWithText("Automatic Update").assertIsDisplayed()
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("TV Screen Rotate").assertIsDisplayed()
        rule.onNodeWithText("Automatic Update").assertDoesNotExist()
    }
}
