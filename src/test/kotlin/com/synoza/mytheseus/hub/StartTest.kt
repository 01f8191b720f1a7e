/*
 * Smoke test that a freshly launched MainActivity opens on the connection page, with the process
 * rule at order 0 so it wraps the compose rule that launches the activity.
 */
package com.synoza.mytheseus.hub

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule(order = 0)
    val process = HubRobot.freshProcess()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun mainActivityShowsTheConnectionPage() {
        compose.onNodeWithText("Server address").assertExists()
        compose.onNodeWithText("Hub token").assertExists()
        compose.onNodeWithText("Connect").assertExists()
    }
}
