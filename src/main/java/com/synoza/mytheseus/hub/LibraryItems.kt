/*
 * Builds the library screen's parts: layout segments, the update status row with the pre-release
 * switch, Hub update and error cards, the empty message and one app entry. Parts that take outer
 * pad by 20.dp minus outer, so with an outer padding of that size the inset comes to 20.dp.
 * Everything that starts an action is disabled while locked, and app entries ignore taps while
 * locked.
 */
package com.synoza.mytheseus.hub

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** One segment for each library layout. */
@Composable
internal fun SingleChoiceSegmentedButtonRowScope.LibraryLayoutButtons(layout: LibraryLayout, viewModel: HubViewModel) {
    // Segment order follows LibraryLayout.entries. itemShape rounds only the outer ends, and icon
    // = {} hides the default check mark so only the layout icon shows.
    LibraryLayout.entries.forEachIndexed { index, option ->
        SegmentedButton(
            selected = option == layout,
            onClick = { viewModel.setLayout(option) },
            shape = SegmentedButtonDefaults.itemShape(index, LibraryLayout.entries.size),
            icon = {},
        ) { Icon(option.icon, contentDescription = option.label, Modifier.size(18.dp)) }
    }
}

/** The update count with Update all, and in the operator Hub the pre-release switch. */
@Composable
internal fun LibraryActions(outer: Dp, state: HubUiState, onUpdateAll: () -> Unit, locked: Boolean, viewModel: HubViewModel) {
    Column(Modifier.padding(horizontal = 20.dp - outer), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The first matching case wins. For example, while checking, the text says checking even
        // if a count is known. A count of 3 reads 3 updates available, and 0 with no check gives
        // null.
        val status = when {
            state.checkingUpdates -> "Checking for updates…"
            state.updateCheckFailed -> "Couldn't check every app for updates."
            state.availableUpdates == 1 -> "1 update available"
            state.availableUpdates > 1 -> "${state.availableUpdates} updates available"
            else -> null
        }
        // The row also appears with a null status when a stored batch still has apps left, so an
        // empty text sits beside the button that resumes it.
        if (status != null || state.batchRemaining > 0) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(status.orEmpty(), Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                if (state.availableUpdates > 0 || state.batchRemaining > 0) {
                    Button(onClick = onUpdateAll, enabled = !locked) { UpdateButtonLabel(state) }
                }
            }
        }
        // The pre-release switch exists only in the operator Hub.
        if (!viewModel.isUserEdition()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Include pre-releases", Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                Switch(checked = state.includeTrials, onCheckedChange = IncludeTrialsToggle(viewModel), enabled = !locked)
            }
        }
    }
}

/**
 * Wraps HubUpdateCard with the same inset as the other library parts.
 */
@Composable
internal fun LibraryHubUpdate(outer: Dp, app: HubApp, locked: Boolean, onHubUpdate: () -> Unit) {
    Box(Modifier.padding(horizontal = 20.dp - outer)) { HubUpdateCard(app, locked, onHubUpdate) }
}

@Composable
internal fun LibraryError(outer: Dp, message: String) {
    Box(Modifier.padding(horizontal = 20.dp - outer)) { NoticeCard(Tone.PROBLEM, message) }
}

/**
 * The wording depends on the edition: user editions are told nothing has been shared with them.
 */
@Composable
internal fun LibraryEmpty(viewModel: HubViewModel) {
    Text(
        if (viewModel.isUserEdition()) "No apps have been shared with you yet." else "No apps yet. Tap New app to make one.",
        Modifier.padding(20.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/** One app in the library's layout; tapping it opens its detail. */
@Composable
internal fun LibraryAppItem(
    app: HubSummary,
    installedCode: (String) -> Long?,
    viewModel: HubViewModel,
    layout: LibraryLayout,
    locked: Boolean,
    state: HubUiState,
) {
    // The status comes from the summary together with the installed version code, which is null
    // when the app is not installed.
    val status = status(app, installedCode(app.applicationId))
    // While locked, the entry stays clickable but the tap does nothing.
    val open = { if (!locked) viewModel.showApp(app.id) }
    // Presence of the id in icons is passed apart from the looked-up value. Each layout calls this
    // with its own size: 64, 40 or 56 dp.
    val icon = @Composable { size: Dp ->
        AppIconImage(state.icons[app.id], state.icons.containsKey(app.id), app.name, app.id, size)
    }
    when (layout) {
        LibraryLayout.GRID -> Column(
            Modifier.clickable(onClick = open).padding(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            icon(64.dp)
            Text(app.name, maxLines = 2, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
            StatusPill(status)
        }
        LibraryLayout.COMPACT -> Row(
            Modifier.fillMaxWidth().clickable(onClick = open).padding(horizontal = 20.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            icon(40.dp)
            Text(app.name, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            StatusPill(status)
        }
        LibraryLayout.CARDS -> OutlinedCard(onClick = open, modifier = Modifier.fillMaxWidth()) {
            Row(
                Modifier.padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                icon(56.dp)
                Column(Modifier.weight(1f)) {
                    Text(app.name, style = MaterialTheme.typography.titleMedium)
                    // Shows the release's version name, or No release yet when the summary has no
                    // release.
                    Text(
                        app.release?.let { "Version ${it.name}" } ?: "No release yet",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                StatusPill(status)
            }
        }
    }
}
