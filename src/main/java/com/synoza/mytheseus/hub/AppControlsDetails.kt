/*
 * Builds the app-controls section from HubUiState: a title that follows controlsExpanded, and a
 * body that shows only a loading line until the AI setting arrives. Once it has arrived, the body
 * shows a label, a line with the daily limit or a note that AI is not configured, and a switch.
 * The switch reports the user's choice through onAI and is greyed out while locked or when the
 * server has no AI.
 */
package com.synoza.mytheseus.hub

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal fun appControlsTitle(state: HubUiState): String =
    if (state.controlsExpanded) "Hide app controls" else "App controls"

/** The app's AI switch with its daily limit; the switch works only where AI is configured. */
@Composable
internal fun AppControlsDetails(state: HubUiState, onAI: (Boolean) -> Unit, locked: Boolean) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        val ai = state.ai
        // ai stays null until HubViewModel.toggleControls fetches it on opening, and return@Column
        // ends only this Column's content, so nothing below the loading line is built.
        if (ai == null) {
            Text("Loading the AI setting…", style = MaterialTheme.typography.bodyMedium)
            return@Column
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("AI features", style = MaterialTheme.typography.titleSmall)
                Text(
                    if (ai.configured) "Up to ${ai.dailyLimit} AI requests a day." else "AI is not configured on this server.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // The switch does not flip itself: it shows ai.enabled, and the new value appears only
            // after onAI leads to a new state, for example HubViewModel.aiEnabled storing the
            // server's answer.
            Switch(checked = ai.enabled, onCheckedChange = onAI, enabled = !locked && ai.configured)
        }
    }
}
