package com.braleria.updater

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick

/**
 * Waits until [condition] holds. Between checks the screen's clock moves on a frame and the main
 * looper runs, so animations, delays and work coming back from background threads go on.
 */
fun ComposeTestRule.waitFor(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // The frame is advanced before each check, since some tests turn autoAdvance off.
        mainClock.advanceTimeByFrame()
        waitForIdle()
        if (condition()) return
        if (System.currentTimeMillis() > end) {
            // On timeout, the error lists every text on the screen to show what was there instead.
            val shown = onAllNodes(hasText("", substring = true)).fetchSemanticsNodes()
                .flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }
            throw AssertionError("timed out waiting for $what; the screen shows $shown")
        }
        // The timeout counts wall-clock time. Sleeping lets background network and IO work
        // progress between checks.
        Thread.sleep(50)
    }
}

/** Waits until some node shows [text] (a part of its text). */
fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 15_000) =
    waitFor("\"$text\"", timeoutMs) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/** Opens a tool from the home menu once the splash has given way to it. */
fun ComposeTestRule.openTool(title: String) {
    // The menu appears only after the splash, so the title is awaited before the click.
    waitForText(title)
    onNodeWithText(title).performClick()
}
