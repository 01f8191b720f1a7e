package com.synoza.mytheseus.hub

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.synoza.mytheseus.hub.stub.HubServerStandIn
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

/** Jobs 15 and 18: pre-release trials, the app update check and Update all, from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class AppUpdatesJobsTest {
    @get:Rule(order = 0)
    val process = HubRobot.freshProcess()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()
    private val hub = HubRobot(compose)
    private val stub = HubServerStandIn()
    private lateinit var notes: HubServerStandIn.App
    private lateinit var paint: HubServerStandIn.App

    @Before
    fun start() {
        stub.start()
        notes = stub.addApp("Notes", "notes", "com.example.notes", 3, description = "Quick notes with tags.")
        paint = stub.addApp("Paint", "paint", "com.example.paint", 5)
    }

    @After
    fun stop() = stub.close()

    private fun connected() = hub.connect(stub.url, stub.operatorToken).waitFor("2 apps")
    private fun checked() = hub.waitUntil { !hub.model.state.value.checkingUpdates }.idle()
    private fun detailCalls() = stub.calls.count { it.matches(Regex("GET /api/admin/apps/[^/]+")) }

    @Test
    fun trialsShowOnTheDetailAndCountOnlyWhenIncluded() {
        HubRobot.installSigned("com.example.notes", 3)
        stub.addTrial(notes.id, 4)
        connected()
        checked()
        assertEquals(0, hub.model.state.value.availableUpdates)
        hub.toggle().waitFor("1 update available").waitFor("Update all")
        assertTrue(HubViewModel(compose.activity.application).state.value.includeTrials)

        hub.tap("Notes").waitFor("Install pre-release")
        hub.waitFor("Install pre-release 1.4-test instead of the release.", substring = true)

        // Two open trials at once are an error: the detail still works, without the offer.
        stub.app(notes.id).requests += stub.app(notes.id).requests.single()
        hub.back().waitFor("2 apps").tap("Notes").waitFor("Couldn't check pre-releases. Refresh to try again.")
        hub.waitFor("Quick notes with tags.").waitFor("You're up to date.")
        assertTrue(!hub.shows("Install pre-release"))
    }

    @Test
    fun theCheckRunsOnResumeAndLibraryBehindItsGate() {
        HubRobot.installSigned("com.example.notes", 2)
        HubRobot.installSigned("com.example.paint", 4)
        connected().waitFor("2 updates available").waitFor("Update all")
        checked()
        val first = detailCalls()
        hub.resume()
        checked()
        assertEquals("a repeat within 30 s is skipped", first, detailCalls())

        ShadowSystemClock.advanceBy(Duration.ofSeconds(31))
        hub.resume()
        checked()
        assertEquals(first + 2, detailCalls())

        // The Library forces a check; one that failed lets the next one through at once.
        stub.revoke(stub.operatorToken)
        hub.tapIcon("Connection").waitFor("Disconnect").back()
        hub.waitFor("Couldn't check every app for updates.")
        checked()
        assertEquals(first + 4, detailCalls())
        hub.resume()
        checked()
        assertEquals(first + 6, detailCalls())
    }
}
