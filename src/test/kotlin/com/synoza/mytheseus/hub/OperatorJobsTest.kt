package com.synoza.mytheseus.hub

import android.content.ComponentName
import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.synoza.mytheseus.hub.stub.BaseOffer
import com.synoza.mytheseus.hub.stub.HubServerStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The operator's jobs: create, edit, identity, delete, app controls, foundation, user edition. */
class OperatorJobsTest : HubJobTest() {
    private lateinit var notes: HubServerStandIn.App
    private lateinit var paint: HubServerStandIn.App

    @Before
    fun start() {
        notes = stub.addApp("Notes", "notes", "com.example.notes", 3, description = "Quick notes with tags.")
        paint = stub.addApp("Paint", "paint", "com.example.paint", 5)
    }

    private fun open(name: String) = hub.connect(stub.url, stub.operatorToken).waitFor("2 apps").tap(name).waitFor("App controls")

    /**
     * performScrollTo throws when the node has no scrollable parent, and runCatching ignores that.
     */
    private fun button(text: String) = compose.onNode(hasText(text) and hasClickAction()).apply { runCatching { performScrollTo() } }

    @Test
    fun createOpensTheNewAppAndShowsWhyDetailsAreRefused() {
        // Controls left open on another app's page stay with that app.
        open("Notes").tap("App controls").waitFor("Hide app controls").back().waitFor("2 apps")
        // The button's text is kept out of its merged semantics (the FAB's own doing): tap the text itself.
        hub.idle().also { compose.onNodeWithText("New app", useUnmergedTree = true).performClick() }.waitFor("Create app")
        // Refusals come in turn, each expected on screen: a blank name, a one-letter ID, then an
        // ID already taken, before a valid one.
        hub.type("App name", " ").type("Short name", "tasks").tap("Create app").waitFor("Choose a name of 1–50 characters on one line.")
        hub.type("App name", "Tasks").type("Short name", "T").tap("Create app")
            .waitFor("Use 2–31 lowercase letters, digits or dashes for the app ID, starting with a letter.")
        hub.type("Short name", "notes").tap("Create app").waitFor("The app ID “notes” is already taken.")
        hub.type("Short name", "tasks").tap("Create app").waitFor("com.example.apps.tasks").waitFor("App controls")
        assertEquals(HubPage.DETAIL, hub.model.state.value.page)
        assertEquals("Tasks", stub.appBySlug("tasks")?.name)
        hub.back().waitFor("3 apps")
    }

    @Test
    fun editShowsCountersAndValiditySavesAndCancels() {
        // "Notes" is 5 of 50 characters and "Quick notes with tags." is 22 of 500.
        open("Notes").tap("Edit name and description").waitFor("5/50").waitFor("22/500")
        // A lone space counts as 0, so the counter counts the trimmed text.
        hub.type("App name", " ").waitFor("0/50")
        button("Save and rebuild").assertIsNotEnabled()
        // The trimmed name "Notes 📝" counts 7: five letters, a space and the emoji. The emoji is
        // two UTF-16 chars, so the counter counts code points.
        hub.type("App name", "  Notes 📝 ").waitFor("7/50").type("Description", "Tabs\tare refused")
        // A tab in the description keeps Save disabled, as a blank name did.
        button("Save and rebuild").assertIsNotEnabled()
        hub.type("Description", "Notes and lists.").tap("Cancel").waitFor("Quick notes with tags.")
        // Cancel sends nothing, and the server keeps the old name.
        assertEquals("Notes", stub.app(notes.id).name)

        hub.tap("Edit name and description").type("App name", "  Notes 📝 ").type("Description", "Notes and lists.")
        hub.tap("Save and rebuild").waitFor("Notes and lists.")
        // The name is saved trimmed.
        assertEquals("Notes 📝", stub.app(notes.id).name)
        // The new name comes as a rebuild to try, and the identity notice says so.
        hub.waitFor("A new version with this name or address is on its way.", substring = true)
    }

    @Test
    fun identityNoticesRebuildOrMove() {
        // The release is marked as built under an older name, so Notes shows a Rebuild notice.
        stub.setIdentity(notes.id, builtName = "Old notes")
        // Paint is offered a new address, so it shows a Move action instead.
        stub.setIdentity(paint.id, moveTo = "https://paint.example.net")
        open("Notes").waitFor("The current release still says “Old notes”.").tap("Rebuild")
        hub.waitFor("A new version with this name or address is on its way.", substring = true)
        // A plain rebuild keeps the app's address.
        assertEquals("https://notes.apps.example.org", stub.app(notes.id).baseUrl)

        hub.back().tap("Paint").waitFor("This app still uses https://paint.apps.example.org", substring = true)
        hub.tap("Move to https://paint.example.net").waitFor("A new version with this name or address is on its way.", substring = true)
        assertEquals("https://paint.example.net", stub.app(paint.id).baseUrl)
        // The Hub's selected app takes the moved address from the server's answer.
        assertEquals("https://paint.example.net", hub.model.state.value.selected?.baseUrl)
    }

    @Test
    fun deleteNeedsTheShortNameAndUninstallsAnInstalledCopy() {
        // Only Notes is on the phone, so only its delete dialog offers to uninstall.
        HubRobot.installPackage("com.example.notes", 3)
        open("Paint").tap("Delete app").waitFor("Type paint to confirm")
        assertFalse(hub.shows("Also uninstall it from this phone, with its data"))
        hub.type("Type paint to confirm", "pain")
        // "pain" does not match the short name, so Delete stays disabled.
        button("Delete").assertIsNotEnabled()
        hub.type("Type paint to confirm", "paint").tap("Delete").waitFor("1 app")
        assertNull(stub.appBySlug("paint"))
        // Deleting an app that is not installed starts no Android intent.
        assertNull(shadowOf(compose.activity).nextStartedActivity)

        hub.tap("Notes").waitFor("App controls").tap("Delete app").waitFor("Also uninstall it from this phone, with its data")
        // Deleting the last app leaves the library empty.
        hub.type("Type notes to confirm", "notes").tap("Delete").waitFor("No apps yet. Tap New app to make one.")
        val uninstall = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_DELETE, uninstall.action)
        assertEquals("package:com.example.notes", uninstall.dataString)
    }

    @Test
    fun appControlsLoadAndSetTheAiSetting() {
        // The AI setting starts off, with a limit of 40 that the page must show.
        stub.setAi(notes.id, dailyLimit = 40)
        stub.setAi(paint.id, configured = false)
        open("Notes").tap("App controls").waitFor("Up to 40 AI requests a day.").waitFor("Hide app controls")
        compose.onNode(isToggleable()).assertIsOff().performScrollTo().performClick()
        hub.idle()
        compose.onNode(isToggleable()).assertIsOn()
        assertTrue(stub.app(notes.id).aiEnabled)
        hub.tap("Hide app controls").waitFor("App controls")

        hub.back().tap("Paint").waitFor("App controls").tap("App controls").waitFor("AI is not configured on this server.")
        // When AI is not configured on the server, the switch cannot be used.
        compose.onNode(isToggleable()).assertIsNotEnabled()
    }

    @Test
    fun foundationCardSkipsRemindsTriesAndSendsKeepToCoding() {
        // Current revision r1, with r2 offered as a compatible update that is safe to roll back.
        stub.setBaseUpdates(notes.id, "r1", "Foundation 1", listOf(BaseOffer("r2", "Foundation 2", notes = "Faster start.")))
        open("Notes").waitFor("Foundation update available").waitFor("Current: Foundation 1").waitFor("Ready to try")
        hub.tap("Skip").waitFor("Skipped for now")
        assertTrue(stub.app(notes.id).base!!.offers[0].skipped)
        hub.tap("Remind me later").waitFor("Reminder deferred")
        // Details may lie below the visible area, so it is clicked through button(), which scrolls
        // first.
        button("Details").performClick()
        hub.waitFor("r2 · compatible")
        hub.tap("Try").waitFor("Foundation trial active").waitFor("Roll back")
        val trial = stub.app(notes.id).openRequest()!!
        assertEquals("r2", trial.revision)
        hub.tap("Keep").waitFor("Open Notes and use its Coding page to keep this foundation or put it back.")
        // Exactly one try request reached the server.
        assertEquals(1, stub.calls.count { it.endsWith("/base-updates/r2/try") })
        // Keep only points the user to the app's Coding page. The trial is still open on the
        // server.
        assertTrue(trial.open)
    }

    @Test
    fun foundationTryKeepsItsRequestIdAcrossAFailureAndRetriesAClosedTrialOnce() {
        stub.setBaseUpdates(notes.id, "r1", "Foundation 1", listOf(BaseOffer("r2", "Foundation 2")))
        open("Notes").waitFor("Ready to try")
        val change = stub.addTrial(notes.id, 4)
        hub.tap("Try").waitFor("A foundation trial cannot start now (open_requests).")
        val prefs = compose.activity.getSharedPreferences("hub", 0)
        val key = "base_try_${notes.id}_r2"
        // After the failed try, its request id is kept in the "hub" preferences under
        // base_try_<app id>_<revision>.
        val saved = prefs.getString(key, null)!!
        // Cancelling the change frees the slot for the next try.
        stub.closeRequest(change.requestId!!, keep = false)
        hub.tap("Try").waitFor("Foundation trial active")
        val first = stub.app(notes.id).openRequest()!!
        // The retry reuses the saved id, and success removes it.
        assertEquals(saved, first.clientKey)
        assertNull(prefs.getString(key, null))

        // An earlier try whose answer never came, and whose trial has ended since.
        stub.closeRequest(first.id, keep = false)
        // The saved id is put back, imitating a try whose answer never arrived.
        prefs.edit().putString(key, saved).commit()
        hub.back().tap("Notes").waitFor("Ready to try").tap("Try").waitFor("Foundation trial active")
        val second = stub.app(notes.id).openRequest()!!
        assertNotEquals(saved, second.clientKey)
        // Four try calls in all: the refused one, the successful one, the one answered with the
        // closed trial, and the fresh retry.
        assertEquals(4, stub.calls.count { it.endsWith("/base-updates/r2/try") })
    }

    @Test
    fun userEditionLoadsPreparesAndInstallsUpdatesAndOpensThroughTheInstaller() {
        val user = "com.example.notes.user"
        shadowOf(compose.activity.packageManager).setCanRequestPackageInstalls(true)
        // Notes itself is installed, so the page can show the separate user edition.
        AndroidHost.install(stub.app(notes.id).release!!.apk)
        open("Notes").tap("Show user edition").waitFor("Not prepared yet").tap("Prepare user edition")
        // The user edition is built from release 1.3 and installed through Android like any other
        // APK.
        hub.waitFor("Latest build: ready").waitFor("Released: 1.3").tap("Install").waitFor("Waiting for Android…")
        AndroidHost.finish(stub.app(notes.id).userBuild!!.apk)
        hub.waitFor("Your user edition is up to date.").tap("Open (version code 3)")
        // Open starts the user edition's MainActivity by its explicit component.
        assertEquals(ComponentName(user, "$user.MainActivity"), shadowOf(compose.activity).nextStartedActivity.component)

        stub.addRelease(notes.id, 4)
        // A new release of 4 followed by a rebuild yields a user edition of 1.4.
        hub.tap("Rebuild user edition").waitFor("Released: 1.4").tap("Update").waitFor("Waiting for Android…")
        AndroidHost.finish(stub.app(notes.id).userBuild!!.apk)
        hub.waitFor("Open (version code 4)")
        // One GET when the page loads, then a POST each for prepare and rebuild.
        assertEquals(listOf("GET", "POST", "POST"), stub.calls.filter { it.endsWith("/user-edition") }.map { it.substringBefore(' ') })
    }
}
