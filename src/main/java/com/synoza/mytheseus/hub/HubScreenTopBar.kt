/*
 * Builds the top app bar with the Hub's name as title. Back appears only when showBack is set.
 * Refresh and Connection appear only on the library page while connected, after whatever
 * topBarActions adds. All three buttons are disabled while locked and call HubViewModel directly.
 */
package com.synoza.mytheseus.hub

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable

/** The title bar: Back off the library, and on the library Refresh and the connection page. */
@Composable
internal fun HubScreenTopBar(
    topBarActions: @Composable () -> Unit,
    hubName: String,
    showBack: Boolean,
    viewModel: HubViewModel,
    locked: Boolean,
    state: HubUiState,
) {
    TopAppBar(
        title = { Text(hubName) },
        navigationIcon = {
            if (showBack) {
                // back leads from EDIT to DETAIL, and from any other page to LIBRARY, or to
                // CONNECTION when not connected.
                IconButton(onClick = viewModel::back, enabled = !locked) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                }
            }
        },
        actions = {
            topBarActions()
            if (state.connected && state.page == HubPage.LIBRARY) {
                // refresh reloads the app list and fetches icons only for apps that are new or
                // have a changed release code.
                IconButton(onClick = viewModel::refresh, enabled = !locked) {
                    Icon(Icons.Outlined.Refresh, contentDescription = "Refresh")
                }
                IconButton(onClick = viewModel::showConnection, enabled = !locked) {
                    Icon(Icons.Outlined.Settings, contentDescription = "Connection")
                }
            }
        },
    )
}
