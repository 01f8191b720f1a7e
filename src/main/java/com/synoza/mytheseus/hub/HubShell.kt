/*
 * Lays out the whole window. HubScreen fills the space that is left, and a padded column below it
 * shows status cards: the current notice, a running download, the installer's phase and a running
 * batch. State comes in as HubUiState and HubInstallState, and actions go out through the lambdas
 * or straight to the HubViewModel scoped to the nearest ViewModelStoreOwner. A change of
 * packagesSeen recomputes the values that depend on what is installed and on notification
 * permission.
 */
package com.synoza.mytheseus.hub

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * The Hub's whole window: the current page, and below it what is under way (download, install,
 * batch of updates) with its controls.
 */
@Composable
fun HubShell(
    state: HubUiState,
    installer: HubInstallState,
    install: (HubApp) -> Unit,
    open: (HubApp) -> Unit,
    enableNotifications: () -> Unit,
    cancelDownload: () -> Unit,
    skipUpdate: () -> Unit,
    stopUpdates: () -> Unit,
    cancelInstall: () -> Unit,
    packagesSeen: Int,
    appUpdates: () -> Unit,
) {
    val viewModel = viewModel<HubViewModel>()
    val context = LocalContext.current
    // Read again whenever the activity resumes, since what is installed may have changed meanwhile.
    val installedCode = remember(packagesSeen, installer) { { id: String -> viewModel.installer.installedVersion(id) } }
    // Notification permission is read only when packagesSeen changes, not on every recomposition.
    val notificationsOn = remember(packagesSeen) {
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).areNotificationsEnabled()
    }
    // Runs again whenever the page or the app list changes, and asks for update information only
    // while the library is shown.
    LaunchedEffect(state.page, state.apps) {
        if (state.page == HubPage.LIBRARY) appUpdates()
    }
    Column(Modifier.fillMaxSize()) {
        Box(Modifier.weight(1f)) {
            HubScreen(
                viewModel = viewModel,
                installedCode = installedCode,
                onInstall = install,
                onOpen = open,
                onHubUpdate = { state.hubUpdate?.let(install) },
                notificationsOn = notificationsOn,
                onEnableNotifications = enableNotifications,
                onUpdateAll = viewModel::updateAll,
                forceIdle = state.downloading || installer.pending,
                canOpen = viewModel.installer::canOpen,
            )
        }
        Column(
            Modifier.navigationBarsPadding().padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The notice is the text set by HubViewModel.say, for example the list of apps a batch
            // could not update.
            state.notice?.let { NoticeCard(Tone.ATTENTION, it) }
            if (state.downloading) {
                NoticeCard(Tone.WORKING, "Downloading…") { TextButton(onClick = cancelDownload) { Text("Cancel download") } }
            }
            // A card appears for every installer phase except IDLE. FAILED uses the problem tone
            // and every other phase the working tone.
            if (installer.phase != InstallPhase.IDLE) {
                val tone = if (installer.phase == InstallPhase.FAILED) Tone.PROBLEM else Tone.WORKING
                NoticeCard(tone, installer.message) {
                    // Confirm appears only in the CONFIRMATION phase and hands the installer the
                    // current Activity.
                    if (installer.phase == InstallPhase.CONFIRMATION) {
                        Button(onClick = { viewModel.installer.confirm(context as Activity) }) { Text("Confirm") }
                    }
                    if (installer.cancellable) TextButton(onClick = cancelInstall) { Text("Cancel install") }
                    // Dismiss is offered only when nothing is pending, so a card for a running
                    // install cannot be cleared.
                    if (!installer.pending) TextButton(onClick = viewModel.installer::dismiss) { Text("Dismiss") }
                }
            }
            if (state.batchActive) {
                // batchRemaining is updated by HubViewModel.updateAll as each queued app is
                // handled.
                NoticeCard(Tone.WORKING, "Updating apps: ${state.batchRemaining} left.") {
                    TextButton(onClick = skipUpdate) { Text("Skip this app") }
                    TextButton(onClick = stopUpdates) { Text("Stop") }
                }
            }
        }
    }
}
