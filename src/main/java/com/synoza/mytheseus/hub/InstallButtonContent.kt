/*
 * Draws one Install trial button that hands the stored trial app to onInstall on click, disabled
 * whenever locked is true.
 */
package com.synoza.mytheseus.hub

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Renders the install button for a trial app. */
private class InstallButtonContent(
    private val onInstall: (HubApp) -> Unit,
    private val trial: HubApp,
    private val locked: Boolean,
) {
    @Composable
    operator fun invoke() {
        Button(onClick = { onInstall(trial) }, enabled = !locked) {
            Text("Install trial")
        }
    }
}
