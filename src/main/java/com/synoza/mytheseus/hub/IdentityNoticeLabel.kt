/*
 * Renders one Text that puts identity.moveTo after the word Move.
 */
package com.synoza.mytheseus.hub

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The move button's label, naming the new address. */
@Composable
internal fun IdentityNoticeLabel(identity: HubIdentity) {
    Text("Move to ${identity.moveTo}")
}
