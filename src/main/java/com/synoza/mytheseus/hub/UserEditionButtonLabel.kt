/*
 * Picks the install button's text: Install when no version is recorded (null), Update for any
 * installed version code, zero included.
 */
package com.synoza.mytheseus.hub

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class UserEditionButtonLabel(
    private val userInstalled: Long?
) {
    @Composable
    fun RowScope.Content() {
        Text(
            text = if (userInstalled == null) "Install user edition" else "Update user edition",
        )
    }
}
