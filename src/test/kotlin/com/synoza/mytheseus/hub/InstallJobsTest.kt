package com.synoza.mytheseus.hub

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import android.provider.Settings
import androidx.lifecycle.Lifecycle
import com.synoza.mytheseus.hub.stub.HubServerStandIn
import com.synoza.mytheseus.hub.stub.Tamper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Install and update, open, uninstall, install progress, from MainActivity. */
class InstallJobsTest : HubJobTest() {
    /**
     * Reset before every test, so each test sees a Notes release of version code 3 whose apk bytes
     * are what AndroidHost installs or finishes with.
     */
    private lateinit var notes: HubServerStandIn.App
    private val context get() = RuntimeEnvironment.getApplication()
    private val installer get() = hub.model.installer
    /**
     * Read again on every access, so a waitUntil on it sees notifications being posted and
     * withdrawn.
     */
    private val progress get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }

    @Before
    fun start() {
        notes = stub.addApp("Notes", "notes", "com.example.notes", 3)
        // Granted here so Install reaches the download. One test turns it off to reach the
        // settings path.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
    }

    private fun detail(name: String) = hub.apply {
        // Connects only when not already connected, so a second detail() after Back reuses the
        // session.
        if (!model.state.value.connected) connect(stub.url, stub.operatorToken)
        waitFor(name).tap(name).waitFor("Details")
    }

    /**
     * Robolectric's nextStartedActivity removes the intent it returns, so each read sees the next
     * start, and a read with nothing left gives null.
     */
    private val started get() = shadowOf(compose.activity).nextStartedActivity
    /**
     * Installer sessions this app has open in Android. Empty means nothing was handed to Android.
     */
    private val sessions get() = context.packageManager.packageInstaller.mySessions

    private fun waitForPhase(phase: InstallPhase) = hub.waitUntil { installer.state.value.phase == phase }

    @Test
    fun installAndUpdateGoThroughAndroidWithProgress() {
        detail("Notes").tap("Install")
        waitForPhase(InstallPhase.INSTALLING)
        // Exactly one notification is expected at this point: the progress one.
        hub.waitUntil { progress == listOf("Waiting for Android…") }
        // Android asks for the user's confirmation. The Hub is expected to show a notice and start
        // Android's confirm intent from Confirm.
        AndroidHost.answer(PackageInstaller.STATUS_PENDING_USER_ACTION)
        hub.waitFor("Tap to confirm installation in Android.").tap("Confirm")
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", started.action)
        // Back from Android's dialog, the Hub still waits for Android.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        hub.waitFor("Waiting for Android…")
        AndroidHost.finish(notes.release!!.apk)
        hub.waitFor("Open").waitFor("You're up to date.")
        // Once the install succeeds, no progress notification is left.
        assertEquals(emptyList<String>(), progress)

        // A version 4 release makes the button read Update once the detail page is opened again.
        stub.addRelease(notes.id, 4)
        hub.tapIcon("Back")
        detail("Notes").tap("Update")
        waitForPhase(InstallPhase.INSTALLING)
        AndroidHost.finish(stub.app(notes.id).release!!.apk)
        hub.waitFor("You're up to date.")
        assertEquals(4L, installer.installedVersion("com.example.notes"))
        hub.tapIcon("Back").waitFor("Installed")
    }

    @Test
    fun anInstallWaitsForAReconcileUnderWay() {
        // The test thread holds the installer's lock, as reconcile does while it runs.
        synchronized(installer) {
            detail("Notes").tap("Install")
            // Passes once some thread is BLOCKED inside HubInstaller.install, which shows that
            // install waits on the same monitor the test holds.
            hub.waitUntil {
                // The main thread's work is run here, as the download returns to it before install.
                shadowOf(Looper.getMainLooper()).idle()
                Thread.getAllStackTraces().any { (thread, frames) ->
                    thread.state == Thread.State.BLOCKED && frames.any { it.className == HubInstaller::class.java.name && it.methodName == "install" }
                }
            }
            // While the lock is held, no session has been opened yet.
            assertTrue(sessions.isEmpty())
        }
        // Leaving the synchronized block frees the lock, and install goes on to open exactly one
        // session.
        waitForPhase(InstallPhase.INSTALLING)
        assertEquals(1, sessions.size)
    }

    @Test
    fun openStartsAnAppWithItsSignerAndBlocksAnother() {
        AndroidHost.install(notes.release!!.apk)
        val paint = stub.addApp("Paint", "paint", "com.example.paint", 5)
        stub.tamper(paint.release!!.id, Tamper.SIGNER)
        AndroidHost.install(paint.release!!.apk)
        detail("Notes").tap("Open")
        assertEquals("com.example.notes", started.component?.packageName)
        hub.tapIcon("Back")
        detail("Paint").waitFor("its signing identity could not be verified", substring = true)
        // An app whose signer fails the check gets no Open button.
        assertFalse(hub.shows("Open"))
    }

    @Test
    fun uninstallStartsAndroidsDeleteEachTime() {
        AndroidHost.install(notes.release!!.apk)
        detail("Notes")
        // Done twice, to show that a second tap starts Android's delete again.
        repeat(2) {
            hub.tap("Uninstall")
            // peekNextStartedActivity leaves the intent queued, so started on the next line still
            // gets it.
            hub.waitUntil { shadowOf(compose.activity).peekNextStartedActivity() != null }
            assertEquals(Intent.ACTION_DELETE to "package:com.example.notes", started.let { it.action to it.dataString })
        }
    }

    @Test
    fun refusedDownloadsAndPermissionLeaveTheInstalledAppUnchanged() {
        shadowOf(context.packageManager).setCanRequestPackageInstalls(false)
        detail("Notes").tap("Install").waitFor("Allow Mytheseus Hub to install apps in Android settings, then return and tap Install or Update again.")
        // Without permission, the Hub sends the user to Android's unknown-sources setting.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.action)
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        for ((tamper, message) in listOf(
            Tamper.SHA256 to "The APK failed its integrity check.",
            Tamper.SIZE to "The APK is smaller than the server declared.",
            Tamper.SIGNER to "The APK signing certificate does not match this app.",
        )) {
            // Each kind gets a new release with version code 4 + ordinal (4, 5, 6), so every pass
            // offers a newer build that is downloaded again.
            stub.tamper(stub.addRelease(notes.id, 4L + tamper.ordinal).id, tamper)
            hub.tapIcon("Back")
            detail("Notes").tap("Install").waitFor("$message Your installed app and its data are unchanged.")
        }
        // No tampered build reached Android, and Notes was never installed.
        assertTrue(sessions.isEmpty())
        assertNull(installer.installedVersion("com.example.notes"))
    }

    @Test
    fun abortedAndCancelledInstallsEnd() {
        detail("Notes").tap("Install")
        waitForPhase(InstallPhase.INSTALLING)
        AndroidHost.answer(PackageInstaller.STATUS_FAILURE_ABORTED)
        hub.waitFor("Installation cancelled. You can try again.").tap("Dismiss")
        waitForPhase(InstallPhase.IDLE)
        assertFalse(hub.shows("Installation cancelled. You can try again."))

        hub.tap("Install")
        waitForPhase(InstallPhase.INSTALLING)
        hub.waitUntil { progress.isNotEmpty() }.tap("Cancel install")
        waitForPhase(InstallPhase.IDLE)
        hub.waitUntil { progress.isEmpty() }
        assertTrue(sessions.isEmpty())

        // At 200 bytes per second the APK body arrives slowly enough to tap Cancel download
        // mid-way.
        stub.downloadBytesPerSecond = 200
        hub.tap("Install").waitFor("Downloading…").tap("Cancel download")
        hub.waitUntil { !hub.model.state.value.downloading }
        assertTrue(sessions.isEmpty())
        // A cancel chosen by the user leaves no notice behind.
        assertNull(hub.model.state.value.notice)
    }

    @Test
    fun identityRefusesAnotherPackageAndAnOlderOrSameVersion() {
        // 64 hex characters, the length of a SHA-256 digest.
        val signer = "ab".repeat(32)
        fun refusal(pkg: String, code: Long, installed: Long?) =
            runCatching { verifyIdentity(pkg, code, listOf(signer), "a.b", 2, signer.uppercase().chunked(2).joinToString(":"), installed) }
                .exceptionOrNull()?.message
        // Same package, code 2 over installed 1: accepted. The next two cases are another package,
        // and an equal version code.
        assertNull(refusal("a.b", 2, 1))
        assertEquals("The APK does not match this app and version.", refusal("a.c", 2, null))
        assertEquals("The installed app is already this version or newer. Open it to manage any active trial.", refusal("a.b", 2, 2))
    }
}
