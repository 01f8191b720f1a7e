/*
 * Lists facts about an app's foundation. It shows the current revision and the feature revision,
 * with Unknown when either is null, and the trial request id only when there is one. It then shows
 * each offered revision as title beside revision and status, followed by one row per issue pairing
 * its code with its path.
 */
package com.synoza.mytheseus.hub

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/** The revisions behind the foundation card, and each offer's revision, verdict and issues. */
@Composable
internal fun FoundationDetails(base: HubBaseUpdates) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Fact("Current", base.currentRevision ?: "Unknown")
        Fact("Features for", base.featureRevision ?: "Unknown")
        base.trialRequestId?.let { Fact("Trial", it) }
        base.available.forEach { offer ->
            Fact(offer.title, "${offer.revision} · ${offer.status}")
            offer.issues.forEach { Fact(it.code, it.path) }
        }
    }
}
