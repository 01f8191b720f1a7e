/*
 * Picks label text from the edition's enabled flag: Prepare while the edition is disabled, and
 * Build latest kept version once it is enabled.
 */
package com.synoza.mytheseus.hub

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class UserEditionOutlinedLabel(
    private val edition: HubUserEdition
) {
    @Composable
    fun RowScope.Content() {
        Text(
            text = if (!edition.enabled) "Prepare user edition" else "Build latest kept version",
        )
    }
}
