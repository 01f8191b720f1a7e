/*
 * Renders the action buttons for a user edition inside a flow row: an install or update button
 * when a newer release applies, then Open and Uninstall buttons once any version is installed. The
 * constructor values decide which buttons appear, and locked disables all of them. The install
 * label comes from UserEditionButtonLabel, and uninstall calls the view model with the app's
 * application id.
 */
package com.synoza.mytheseus.hub

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class UserEditionActions(
    private val userRelease: HubBuild?,
    private val userInstalled: Long?,
    private val userCanOpen: Boolean,
    private val onInstall: (HubApp) -> Unit,
    private val userApp: HubApp,
    private val locked: Boolean,
    private val onOpen: (HubApp) -> Unit,
    private val viewModel: HubViewModel
) {
    @Composable
    fun FlowRowScope.Content() {
        // Offer install/update only when nothing is installed, or the installed copy can be opened and is older.
        if (userRelease != null && (userInstalled == null || userCanOpen) && (userInstalled == null || userInstalled < userRelease.versionCode)) {
            // Keyed remember keeps the same click lambda across recompositions until onInstall or
            // userApp changes.
            val onInstallClick = remember(onInstall, userApp) { { onInstall(userApp) } }
            Button(
                onClick = onInstallClick,
                enabled = !locked,
                content = { with(UserEditionButtonLabel(userInstalled)) { Content() } },
            )
        }
        if (userInstalled != null) {
            val onOpenClick = remember(onOpen, userApp) { { onOpen(userApp) } }
            OutlinedButton(
                onClick = onOpenClick,
                enabled = !locked && userCanOpen,
                content = { Text("Open") },
            )
            val onUninstallClick = remember(viewModel, userApp) { { viewModel.uninstall(userApp.applicationId) } }
            TextButton(
                onClick = onUninstallClick,
                enabled = !locked,
                content = { Text("Uninstall") },
            )
        }
    }
}
