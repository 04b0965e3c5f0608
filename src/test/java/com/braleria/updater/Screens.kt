package com.braleria.updater

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick

/** Waits until some node shows [text] (a part of its text). */
fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 15_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/** Opens a tool from the home menu once the splash has given way to it. */
fun ComposeTestRule.openTool(title: String) {
    waitForText(title)
    onNodeWithText(title).performClick()
}
