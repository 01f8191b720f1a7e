/*
 * Sets up each job test. Rule order 0 runs freshProcess before the compose rule at order 1
 * launches MainActivity, so the statics are cleared before the activity starts. Each test gets a
 * running HubServerStandIn, which is closed after it.
 */
package com.synoza.mytheseus.hub

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.synoza.mytheseus.hub.stub.HubServerStandIn
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What each job test starts from: a new app process, MainActivity, and the stand-in serving. */
@RunWith(RobolectricTestRunner::class)
abstract class HubJobTest {
    @get:Rule(order = 0)
    val process = HubRobot.freshProcess()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()
    protected val hub = HubRobot(compose)
    protected val stub = HubServerStandIn().start()

    @After
    fun stopStandIn() = stub.close()
}
