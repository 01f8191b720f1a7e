/*
 * Chooses the update button's text from the hub's batch progress.
 */
package com.synoza.mytheseus.hub

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.UpdateButtonLabel(
    state: HubUiState,
) {
    Text(
        when {
            state.batchActive -> "Updating apps…"
            // Reached only when no batch is active, so an active batch shows "Updating apps…"
            // however many remain.
            state.batchRemaining > 0 -> "Continue updates"
            else -> "Update all"
        },
    )
}
