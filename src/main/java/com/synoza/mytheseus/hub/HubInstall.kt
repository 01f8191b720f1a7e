/*
 * Downloads a release (the hub's own package when selfUpdate is set, otherwise the given app),
 * runs the install job and reports the result through model.mutableState. Cancellation resets the
 * download state and is rethrown. Other failures become a user-facing notice, unless the scope is
 * no longer active.
 */
package com.synoza.mytheseus.hub

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.installHub(
    model: HubViewModel,
    app: HubApp,
    selfUpdate: Boolean,
) {
    var outcome: String? = null
    try {
        val verifiedFile = if (selfUpdate) model.api().downloadHub(app) else model.api().download(app)
        model.mutableState.update {
            it.copy(notice = null)
        }
        // The downloaded file is removed whether or not the install step succeeds.
        try {
            // NonCancellable lets an install that has started finish, even if the calling scope is
            // cancelled partway through.
            withContext(NonCancellable + Dispatchers.IO) { InstallNoticeJob(model, verifiedFile, app, selfUpdate).run() }
        } finally {
            verifiedFile.delete()
        }
    } catch (error: CancellationException) {
        model.mutableState.update { state ->
            state.copy(
                downloading = false,
                notice = null,
            )
        }
        throw error
    } catch (error: Exception) {
        // When the scope is inactive, outcome stays null, so the final update clears the notice.
        if (isActive) {
            // Messages from these three exception types are shown as they are. Other errors, or a
            // null message, fall back to the generic text, and the unchanged-data sentence is
            // always added.
            outcome = (when (error) {
                is HubApiException, is IllegalArgumentException, is IllegalStateException -> error.message
                else -> null
            } ?: "Could not install this release.") + " Your installed app and its data are unchanged."
        }
    }
    // On success, outcome is still null, so downloading ends with no notice.
    model.mutableState.update { state ->
        state.copy(
            downloading = false,
            notice = outcome,
        )
    }
}
