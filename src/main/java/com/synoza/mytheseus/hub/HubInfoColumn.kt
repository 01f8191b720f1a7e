/*
 * Renders a padded vertical list of label and value Fact rows describing an app's released build,
 * its installed version code, latest build state, download size and server address. Every value
 * comes from constructor fields fixed when the object is built, except the Foundation row, which
 * reads the shared HubUiState through state.value each time it composes.
 */
package com.synoza.mytheseus.hub

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Lists release, install and connection facts for an app. */
private class HubInfoColumn(
    private val build: HubBuild?,
    private val installed: Long?,
    private val app: HubApp,
    private val userEdition: Boolean,
    private val state: State<HubUiState>,
) {
    @Composable
    operator fun invoke() {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Fact(
                "Released",
                build?.let { "${it.versionName} (${it.versionCode})" } ?: "No installable release yet",
            )
            Fact(
                "On this device",
                installed?.let { "Version code $it" } ?: "Not installed")
            Fact("Latest build", app.latestState)
            // Converts bytes to megabytes with one decimal, so a size of 5_242_880 gives 5_242_880
            // / 1_048_576.0 = 5.0, shown as "5.0 MB"; the row is skipped when build is null.
            build?.let { Fact("Download", "${"%.1f".format(it.size / 1_048_576.0)} MB") }
            Fact("Connects to", app.baseUrl)
            if (!userEdition) {
                // Only shown when the foundation is known to be current and no trial is pending.
                state.value.baseUpdates?.takeIf { it.known && it.available.isEmpty() && it.trialRequestId == null }?.let { updates ->
                    Fact("Foundation", updates.currentTitle ?: "Current")
                }
            }
        }
    }
}
