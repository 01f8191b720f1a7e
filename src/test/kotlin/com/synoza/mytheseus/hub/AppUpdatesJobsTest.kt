/*
 * Runs the app-update paths end to end against HubServerStandIn. It covers a pre-release that
 * counts once trials are included and installs from an app's detail, the throttled update check on
 * resume and the check the Library forces, and Update all working through several apps with Skip,
 * Stop and a restart. Each test registers installed versions with HubRobot.installSigned below the
 * server's releases, drives the screen through HubRobot, and completes installs with AndroidHost.
 * Counts of requests in stub.calls show how many checks ran.
 */
package com.synoza.mytheseus.hub

import android.content.Context
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.synoza.mytheseus.hub.stub.HubServerStandIn
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

/** Pre-release trials, the app update check and Update all, from MainActivity. */
class AppUpdatesJobsTest : HubJobTest() {
    private lateinit var notes: HubServerStandIn.App
    private lateinit var paint: HubServerStandIn.App

    @Before
    fun start() {
        // The releases have version codes 3 and 5; tests install lower codes, or an equal one, to
        // set which apps have updates.
        notes = stub.addApp("Notes", "notes", "com.example.notes", 3, description = "Quick notes with tags.")
        paint = stub.addApp("Paint", "paint", "com.example.paint", 5)
    }

    /**
     * Meant for tests that keep only the two apps from start; the Update all test adds a third app
     * and waits on its own text.
     */
    private fun connected() = hub.connect(stub.url, stub.operatorToken).waitFor("2 apps")
    /**
     * The update check runs after the list appears, so callers wait for checkingUpdates to turn
     * false and then for idle before counting calls.
     */
    private fun checked() = hub.waitUntil { !hub.model.state.value.checkingUpdates }.idle()
    /**
     * Counts the per-app detail requests. With two apps, each check that runs adds two.
     */
    private fun detailCalls() = stub.calls.count { it.matches(Regex("GET /api/admin/apps/[^/]+")) }

    @Test
    fun aPreReleaseCountsWhenIncludedAndInstallsFromTheDetail() {
        // Installed 3 equals the release's 3, so nothing is available while trials are excluded;
        // once the switch is on, the trial's 4 becomes the one update.
        HubRobot.installSigned("com.example.notes", 3)
        val trial = stub.addTrial(notes.id, 4)
        shadowOf(compose.activity.packageManager).setCanRequestPackageInstalls(true)
        connected()
        checked()
        assertEquals(0, hub.model.state.value.availableUpdates)
        hub.toggle().waitFor("1 update available").waitFor("Update all")
        // A new view model reads the stored setting, which shows the switch was saved and not just
        // held in memory.
        assertTrue(HubViewModel(compose.activity.application).state.value.includeTrials)

        hub.tap("Notes").waitFor("Install pre-release 1.4-test instead of the release.", substring = true)
        hub.tap("Install pre-release").waitUntil { hub.model.installer.state.value.phase == InstallPhase.INSTALLING }
        // The trial's APK is version 4, and installedVersion then reads 4 from what AndroidHost
        // registered.
        AndroidHost.finish(trial.apk)
        hub.waitFor("Your installed version is newer than this release.")
        assertEquals(4L, hub.model.installer.installedVersion("com.example.notes"))
        // The trial is checked again before and after its download.
        val calls = stub.calls.filterNot { it.endsWith("/icon") }
        // Expected order around the download: the trial request list, the APK, the app detail,
        // then the trial list again. Icon requests are dropped first because they can fall in
        // between.
        val apk = calls.indexOfFirst { it.endsWith("/apk") }
        assertEquals(listOf("requests", "apk", notes.id, "requests"), calls.subList(apk - 1, apk + 3).map { it.substringAfterLast('/') })

        // Two open trials at once are an error: the detail still works, without the offer.
        stub.app(notes.id).requests += stub.app(notes.id).requests.single()
        hub.back().waitFor("2 apps").tap("Notes").waitFor("Couldn't check pre-releases. Refresh to try again.")
        hub.waitFor("Quick notes with tags.")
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
        // first counts the checks made when connecting, and a resume within 30 s leaves it
        // unchanged.
        assertEquals("a repeat within 30 s is skipped", first, detailCalls())

        // Moving the clock 31 s past the last check lets the next resume run a full check, which
        // is two detail calls for two apps.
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

    @Test
    fun updateAllInstallsEachInTurnSkipsStopsAndContinuesAfterARestart() {
        // Sketch installed at 6 against release 7 gives the third update. The counts of 3, 2 and 1
        // left follow Notes, then Paint, then Sketch.
        val sketch = stub.addApp("Sketch", "sketch", "com.example.sketch", 7)
        HubRobot.installSigned("com.example.notes", 2)
        HubRobot.installSigned("com.example.paint", 4)
        HubRobot.installSigned("com.example.sketch", 6)
        shadowOf(compose.activity.packageManager).setCanRequestPackageInstalls(true)
        hub.connect(stub.url, stub.operatorToken).waitFor("3 updates available")
        // About 3 s for each APK, so Skip and Stop come during a download.
        stub.downloadBytesPerSecond = 2_500
        // apkCalls() == 1 means the Notes download has started, so Skip lands mid-download.
        hub.tap("Update all").waitFor("Updating apps: 3 left.").waitUntil { apkCalls() == 1 }
        compose.onNodeWithText("Skip this app").performClick()
        hub.waitFor("Updating apps: 2 left.").waitUntil { hub.model.installer.state.value.phase == InstallPhase.INSTALLING }
        // Finishing Paint moves the batch on to Sketch.
        AndroidHost.finish(paint.release!!.apk)
        // The third APK request is Sketch's, because Notes and Paint each made one.
        hub.waitFor("Updating apps: 1 left.").waitUntil { apkCalls() == 3 }
        compose.onNodeWithText("Stop").performClick()
        hub.waitFor("Continue updates")
        // Stop leaves Sketch stored in the hub-updates preferences as the one target still to do.
        assertEquals(listOf("com.example.sketch"), HubBatchUpdates(prefs()).targets)

        stub.downloadBytesPerSecond = 0
        // restart rebuilds the activity and the view model, so Continue updates can only come from
        // the stored targets.
        hub.restart().waitFor("Continue updates").tap("Continue updates")
        hub.waitUntil { hub.model.installer.state.value.phase == InstallPhase.INSTALLING }
        AndroidHost.finish(sketch.release!!.apk)
        hub.waitFor("Not updated: Notes.").waitFor("1 update available")
        // Notes stays at 2 because it was skipped; Paint and Sketch reach their release codes 5
        // and 7.
        assertEquals(listOf(2L, 5L, 7L), listOf(notes, paint, sketch).map { hub.model.installer.installedVersion(it.packageName) })
        // Completing the batch clears the stored targets.
        assertEquals(emptyList<String>(), HubBatchUpdates(prefs()).targets)
    }

    private fun apkCalls() = stub.calls.count { it.endsWith("/apk") }
    /**
     * HubBatchUpdates is built on this file and mode to read what the app stored.
     */
    private fun prefs() = compose.activity.getSharedPreferences("hub-updates", Context.MODE_PRIVATE)
}
