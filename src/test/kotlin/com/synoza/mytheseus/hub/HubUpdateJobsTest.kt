/*
 * Covers the Hub updating itself: finding its own release, refusing releases with the wrong signer
 * or package, the periodic background job and its notification, the notification permission flow,
 * and the screenshot switch. start registers the installed Hub as version 3 under HUB_KEY, so a
 * release of 4 is newer and signed to match. The background job runs by building
 * HubUpdateJobService and calling onStartJob with JobParameters made by reflection, then waiting
 * until a notification is posted and the job reports finished.
 */
package com.synoza.mytheseus.hub

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Context
import android.content.pm.PackageInstaller
import android.os.Looper
import android.os.PersistableBundle
import android.provider.Settings
import android.view.WindowManager
import androidx.lifecycle.ViewModelProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.synoza.mytheseus.hub.stub.HubServerStandIn
import com.synoza.mytheseus.hub.stub.Tamper
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The Hub's own update, background checks with a notification, privacy. */
class HubUpdateJobsTest : HubJobTest() {
    /**
     * Getters, so each read goes to the current application and its system services.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    private val scheduler get() = shadowOf(app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler)

    @Before
    fun start() {
        stub.addApp("Notes", "notes", "com.example.notes", 3)
        // The Hub as installed: version 3, signed with the key its releases are signed with.
        HubRobot.installSigned(app.packageName, 3, HubServerStandIn.HUB_KEY)
    }

    /**
     * Connects, waits for the single app from start, then opens the Connection page, where the Hub
     * update check and the switches are.
     */
    private fun connectionPage() = hub.connect(stub.url, stub.operatorToken).waitFor("1 app").tapIcon("Connection").waitFor("Disconnect")

    /**
     * JobParameters has no public constructor, so the declared one with 13 parameters is used; the
     * job id and an empty PersistableBundle are the only non-default arguments, and if no
     * constructor has that count, single throws.
     */
    private val params get() = JobParameters::class.java.declaredConstructors.single { it.parameterCount == 13 }.newInstance(
        null, null, HubUpdateMonitor.JOB_ID, PersistableBundle(), null, null, 0, false, false, false, null, null, null,
    ) as JobParameters

    /** Runs the scheduled check as JobScheduler would and answers the notification it posts. */
    private fun backgroundCheckNotifies(): Notification {
        val service = Robolectric.buildService(HubUpdateJobService::class.java).create().get()
        // true means the job carries on asynchronously, so the wait needs both a posted
        // notification and a finished job.
        assertTrue(service.onStartJob(params))
        hub.waitUntil { notifications.allNotifications.isNotEmpty() && shadowOf(service).isJobFinished }
        // single fails if the check posted more than one notification.
        return notifications.allNotifications.single()
    }

    @Test
    fun checkForUpdatesFindsTheHubReleaseAndInstallsItOverItself() {
        // Release 3 equals the installed version, so the first check finds nothing.
        stub.setHubRelease("operator", 3)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        connectionPage().tap("Check for updates").waitFor("You're up to date.")
        val release = stub.setHubRelease("operator", 4)
        hub.tap("Check for updates").waitFor("Hub 1.4 is ready")
        // The offer also shows on the main page after Back, and Update there starts the
        // self-install.
        hub.back().waitFor("Hub 1.4 is ready").tap("Update")
        hub.waitUntil { hub.model.installer.state.value.phase == InstallPhase.INSTALLING }
        AndroidHost.finish(release.apk)
        hub.waitUntil { hub.model.installer.state.value.phase == InstallPhase.IDLE }
        // AndroidHost.finish registered 4 under the Hub's package, so the next check against
        // release 4 reports up to date.
        assertEquals(4L, hub.model.installer.installedVersion(app.packageName))
        hub.tapIcon("Connection").tap("Check for updates").waitFor("You're up to date.")
    }

    @Test
    fun aHubReleaseOfAnotherSignerOrPackageIsRefused() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Declared with another signer than the installed Hub's: not offered.
        stub.setHubRelease("operator", 4, signer = HubServerStandIn.OTHER_KEY)
        connectionPage().tap("Check for updates").waitFor("You're up to date.")
        // Declared right, but the APK is another package, or signed by another key.
        stub.setHubRelease("operator", 4, apkPackage = "com.example.other")
        // Update is offered this time because the declaration matches; the mismatch shows only
        // when the APK is checked.
        hub.tap("Check for updates").tap("Update")
        hub.waitFor("The APK does not match this app and version. Your installed app and its data are unchanged.")
        // Release 5 is declared correctly, but Tamper.SIGNER on it brings the signing-certificate
        // refusal below.
        stub.tamper(stub.setHubRelease("operator", 5).id, Tamper.SIGNER)
        hub.tap("Check for updates").tap("Update")
        hub.waitFor("The APK signing certificate does not match this app. Your installed app and its data are unchanged.")
        // Neither refusal changed the installed version from 3.
        assertEquals(3L, hub.model.installer.installedVersion(app.packageName))
    }

    @Test
    fun backgroundChecksAreScheduledAndNotifyAndTheNotificationChecks() {
        // On the Connection page, switch 0 is the background check; turning it on schedules the
        // job.
        connectionPage().toggle(0)
        val job = scheduler.getPendingJob(HubUpdateMonitor.JOB_ID)!!
        assertTrue(job.isPeriodic)
        // The job repeats every 6 hours. Turning the switch off removes the pending job, and
        // turning it on again brings it back.
        assertEquals(TimeUnit.HOURS.toMillis(6), job.intervalMillis)
        hub.toggle(0)
        assertNull(scheduler.getPendingJob(HubUpdateMonitor.JOB_ID))
        hub.toggle(0)

        stub.setHubRelease("operator", 4)
        val notification = backgroundCheckNotifies()
        assertEquals("Hub 1.4 is ready", notification.extras.getString("android.title"))
        // Among requests to /v1/hub/, the job made exactly one, for the operator release.
        assertEquals(listOf("GET /v1/hub/operator/release"), stub.calls.filter { it.contains("/v1/hub/") })

        // Tapping it opens the Hub, which goes back and checks.
        hub.back().waitFor("1 app").tap("Notes").waitFor("Install")
        // Sending the notification's intent starts an activity with the hub_update extra; the test
        // then hands that intent to the running MainActivity as a new intent on the UI thread.
        notification.contentIntent.send()
        val opened = shadowOf(app).nextStartedActivity
        assertTrue(opened.getBooleanExtra("hub_update", false))
        compose.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, opened) }
        // From the Notes detail, the Hub goes back to the app list and shows the Hub offer.
        hub.waitFor("1 app").waitFor("Hub 1.4 is ready")

        // Without a stored connection the job has nothing to do.
        hub.tapIcon("Connection").tap("Disconnect").waitFor("Connect")
        // After Disconnect clears the stored connection, onStartJob returns false because no work
        // is left running.
        assertFalse(Robolectric.buildService(HubUpdateJobService::class.java).create().get().onStartJob(params))
    }

    @Test
    fun theNotificationOpensAClosedHubWhichChecks() {
        connectionPage()
        stub.setHubRelease("operator", 4)
        backgroundCheckNotifies().contentIntent.send()
        // Android creates a new MainActivity from the notification's intent.
        val opened = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val model = ViewModelProvider(opened)[HubViewModel::class.java]
        // Not the rule's activity, so the main thread's work is run here while waiting.
        hub.waitUntil { shadowOf(Looper.getMainLooper()).idle(); model.state.value.hubUpdate != null }
    }

    @Test
    fun allowNotificationsAsksFirstThenOpensSettings() {
        // With notifications off, turning on background checks shows Allow notifications once the
        // screen resumes.
        notifications.setNotificationsEnabled(false)
        connectionPage().toggle(0).resume()
        hub.tap("Allow notifications")
        // The first tap requests POST_NOTIFICATIONS. No grant is recorded, so the second tap opens
        // the app's notification settings instead.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(compose.activity).lastRequestedPermission.requestedPermissions.toList())
        hub.tap("Allow notifications")
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(compose.activity).nextStartedActivity.action)
    }

    @Test
    fun screenshotsAreBlockedUntilAllowedAndTheChoiceIsKept() {
        // Infix and binds tighter than !=, so this tests the FLAG_SECURE bit of the window flags.
        fun secure() = compose.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0
        // Screenshots are blocked on a fresh start.
        assertTrue(secure())
        // While the Hub installs its update, both switches are locked.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        stub.setHubRelease("operator", 4)
        connectionPage().tap("Check for updates").tap("Update")
        hub.waitUntil { hub.model.installer.state.value.phase == InstallPhase.INSTALLING }
        // Toggling both switches while installing changes nothing: the window stays secure and no
        // job is scheduled.
        hub.toggle(0).toggle(1)
        assertTrue(secure())
        assertNull(scheduler.getPendingJob(HubUpdateMonitor.JOB_ID))
        // Aborting the install unlocks the switches, and toggle(1) then allows screen capture.
        AndroidHost.answer(PackageInstaller.STATUS_FAILURE_ABORTED)
        hub.waitFor("Installation cancelled. You can try again.").toggle(1)
        assertFalse(secure())
        // The choice survives a restart and is read back into the new view model's state.
        hub.restart().waitFor("1 app")
        assertFalse(secure())
        assertTrue(hub.model.state.value.allowScreenCapture)
    }
}
