/*
 * Hosts the Compose UI and connects HubShell's callbacks to HubViewModel and to Android screens
 * for installing, opening and uninstalling apps. The model's state and the installer's state are
 * collected into composition. Effects then apply the screen-capture flag, publish install
 * progress, and start each uninstall request before clearing it. packagesSeen is a snapshot
 * counter passed to the shell, so each bump recomposes it. Each resume reconciles the installer
 * before the non-forced app update check, and Hub-update notification intents are handled from
 * both onCreate and onNewIntent.
 */
package com.synoza.mytheseus.hub

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.flow.update

class MainActivity : ComponentActivity() {
    private val model by viewModels<HubViewModel>()
    /**
     * A counter, not a package count; it is bumped on every resume and after every notification
     * permission result.
     */
    private var packagesSeen by mutableIntStateOf(0)
    /**
     * Registered as a field initializer because registerForActivityResult must run before the
     * activity is started.
     */
    private val notificationPermission: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        packagesSeen += 1
        // A denial changes only the counter; only a grant schedules the update monitor.
        if (granted) model.updateMonitor.schedule(true)
    }

    private fun enableNotifications() {
        val preferences = getSharedPreferences("hub-permission-prompts", MODE_PRIVATE)
        val asked = preferences.getBoolean("notifications_asked", false)
        // The runtime prompt appears at most once. Below API 33 there is no POST_NOTIFICATIONS
        // permission to request, so those devices, and every tap after the first ask, open the
        // app's notification settings instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || asked) {
            startActivity(
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, packageName),
            )
        } else {
            // Saved before launching, so a dismissed dialog still sends the next tap to settings.
            preferences.edit().putBoolean("notifications_asked", true).apply()
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applied before setContent so the first frame already has or lacks FLAG_SECURE; the
        // SideEffect below then tracks later changes after each committed composition.
        applyScreenCapturePreference(model.state.value.allowScreenCapture)
        enableEdgeToEdge()
        setContent {
            val state by model.state.collectAsState()
            SideEffect { applyScreenCapturePreference(state.allowScreenCapture) }
            val installerState by model.installer.state.collectAsState()
            // Keyed on the phase, so progress is published once per change into Installing, not
            // per state emission, and removed once the install has ended.
            LaunchedEffect(installerState.phase) {
                // For example, a phase other than INSTALLING while an install is still pending
                // publishes nothing.
                if (installerState.phase == InstallPhase.INSTALLING || !installerState.pending) {
                    Control.publishInstallProgress(this@MainActivity, installerState)
                }
            }
            // Launches once per request, which is then cleared, so the next tap prompts again.
            LaunchedEffect(state.uninstall) {
                state.uninstall?.let { uninstall(it) }
                model.mutableState.update { it.copy(uninstall = null) }
            }
            HubTheme {
                HubShell(
                    state = state,
                    installer = installerState,
                    install = ::install,
                    open = ::open,
                    enableNotifications = ::enableNotifications,
                    cancelDownload = model::cancelDownload,
                    skipUpdate = model::skipUpdate,
                    stopUpdates = model::stopUpdates,
                    cancelInstall = model.installer::cancel,
                    packagesSeen = packagesSeen,
                    appUpdates = { model.checkAppUpdates(true) },
                )
            }
        }
        // Opened from the Hub-update notification while the Hub was closed; not on re-creation.
        if (savedInstanceState == null) checkHubUpdateFrom(intent)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return, including from the system install, uninstall and settings screens
        // this activity opens.
        model.installer.reconcile()
        packagesSeen += 1
        model.checkAppUpdates(false)
    }

    private fun applyScreenCapturePreference(allowScreenCapture: Boolean) {
        // FLAG_SECURE blocks screenshots and screen recording of this window and hides it in the
        // recent-apps preview.
        if (allowScreenCapture) window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        else window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // When the running activity is reused, a notification tap arrives here rather than in
        // onCreate.
        checkHubUpdateFrom(intent)
    }

    /** The Hub-update notification's intent: back to the library, then check again. */
    private fun checkHubUpdateFrom(intent: Intent) {
        if (intent.getBooleanExtra("hub_update", false)) {
            model.back()
            model.checkHubUpdates()
        }
    }

    private fun install(app: HubApp) {
        if (!installPermission()) return
        model.install(app)
    }

    private fun installPermission(): Boolean {
        // Returns false after sending the user to the per-app unknown-sources screen, so an
        // install never starts in the same tap that asks for permission.
        if (packageManager.canRequestPackageInstalls()) return true
        try {
            startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:$packageName"),
                ),
            )
        } catch (_: Exception) {
            // The Hub will guide the user back through the result message below.
        }
        model.say(
            "Allow Mytheseus Hub to install apps in Android settings, " +
                "then return and tap Install or Update again.",
        )
        return false
    }

    private fun uninstall(packageName: String) {
        try {
            // Only asks the system to show its uninstall confirmation; the outcome is not received
            // here.
            startActivity(Intent(Intent.ACTION_DELETE, Uri.fromParts("package", packageName, null)))
        } catch (_: Exception) {
            model.say("Android could not start uninstalling. Remove the app from Android settings.")
        }
    }

    private fun open(app: HubApp) {
        // A launch intent is looked up only when the installer allows opening; a refusal, a
        // missing launcher entry and a failed start all give the same message.
        val launchIntent =
            if (model.installer.canOpen(app)) packageManager.getLaunchIntentForPackage(app.applicationId)
            else null
        try {
            if (launchIntent == null) model.say("Android could not open this app.")
            else startActivity(launchIntent)
        } catch (_: Exception) {
            model.say("Android could not open this app.")
        }
    }
}
