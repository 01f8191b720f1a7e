/*
 * Builds the header row of the library grid, showing an app count taken from the UI state and,
 * when apps exist, segmented layout buttons that are handed the current layout and the view model.
 */
package com.synoza.mytheseus.hub

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// App count on the left, layout switch on the right (only when there are apps).
@Composable
internal fun LazyGridItemScope.LibraryHeaderRow(
    gutter: Float,
    state: HubUiState,
    layout: LibraryLayout,
    viewModel: HubViewModel,
) {
    // An empty list gives a blank label rather than "0 apps"; one app gives "1 app", three give "3
    // apps".
    val countLabel = when {
        state.apps.isEmpty() -> ""
        state.apps.size == 1 -> "1 app"
        else -> "${state.apps.size} apps"
    }
    // Side padding is 20 minus the grid gutter, so a gutter of 4 leaves 16 dp on each side.
    Row(
        modifier = Modifier
            .padding(start = (20f - gutter).dp, end = (20f - gutter).dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives the count all leftover width, which pushes the buttons to the row's end.
        Text(
            countLabel,
            style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.weight(1f),
        )
        if (!state.apps.isEmpty()) {
            SingleChoiceSegmentedButtonRow { LibraryLayoutButtons(layout, viewModel) }
        }
    }
}
