/*
 * Emits up to three buttons as an extension on FlowRowScope, so it must be called inside a
 * FlowRow. Install or Update appears only when offer is set, while Open and Uninstall need a known
 * installed version code. Install and Uninstall are disabled while locked, and Open is enabled
 * only when verifiedInstalled.
 */
package com.synoza.mytheseus.hub

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/** Renders install, open, and uninstall controls for an app. */
private class InstallActions(
    private val offer: Boolean,
    private val onInstall: (HubApp) -> Unit,
    private val app: HubApp,
    private val locked: Boolean,
    private val installed: Long?,
    private val onOpen: (HubApp) -> Unit,
    private val verifiedInstalled: Boolean,
    private val viewModel: HubViewModel,
) {
    @Composable
    fun FlowRowScope.Content() {
        if (offer) {
            Button(onClick = { onInstall(app) }, enabled = !locked) {
                // A null installed code means nothing is on the device, so the label reads
                // Install; any code switches it to Update.
                Text(if (installed == null) "Install" else "Update")
            }
        }
        if (installed != null) {
            OutlinedButton(onClick = { onOpen(app) }, enabled = verifiedInstalled) {
                Text("Open")
            }
        }
        if (installed != null) {
            TextButton(onClick = { viewModel.uninstall(app.applicationId) }, enabled = !locked) {
                Text("Uninstall")
            }
        }
    }
}
