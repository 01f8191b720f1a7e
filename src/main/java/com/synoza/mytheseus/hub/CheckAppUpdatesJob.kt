/*
 * Runs one update check over a captured HubUiState snapshot, handing installer and client methods
 * to discoverHubUpdates as callbacks. The result, the error path and the final gate call touch the
 * shared HubViewModel only while generation still equals model.updateCheckGeneration, so a
 * superseded check changes nothing. finish runs on every exit, including cancellation.
 */
package com.synoza.mytheseus.hub

import android.os.SystemClock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.update

/** Checks for app updates and publishes the result unless a newer check has started since. */
internal class CheckAppUpdatesJob(
    private val snapshot: HubUiState,
    private val model: HubViewModel,
    private val client: HubApi,
    private val generation: Int,
) {
    suspend fun run() {
        // Set only when the current generation finished without failures; it is what finish passes
        // to the gate.
        var completed = false
        try {
            val result = discoverHubUpdates(
                summaries = snapshot.apps,
                isUserEdition = model.isUserEdition(),
                includeTrials = snapshot.includeTrials,
                installedVersion = model.installer::installedVersion,
                trusted = model.installer::canOpen,
                detail = client::detail,
                trial = client::trial,
                userEdition = { client.userEdition(it) },
            )
            // Stops a cancelled check before it writes any state.
            currentCoroutineContext().ensureActive()
            if (generation == model.updateCheckGeneration) {
                model.updateCandidates = result.updates
                completed = !result.hadFailures
                model.mutableState.update {
                    it.copy(
                        availableUpdates = result.updates.size,
                        updateCheckFailed = result.hadFailures,
                    )
                }
            }
        } catch (cancelled: CancellationException) {
            // Rethrown so cancellation is not recorded as a failed check.
            throw cancelled
        } catch (_: Exception) {
            if (generation == model.updateCheckGeneration) {
                model.updateCandidates = emptyList()
                model.mutableState.update {
                    it.copy(availableUpdates = 0, updateCheckFailed = true)
                }
            }
        } finally {
            finish(completed)
        }
    }

    private fun finish(completed: Boolean) {
        if (generation == model.updateCheckGeneration) {
            // Uses the monotonic since-boot clock, which wall-clock changes do not affect.
            model.updateCheckGate.finish(completed, SystemClock.elapsedRealtime())
            model.mutableState.update { it.copy(checkingUpdates = false) }
        }
    }
}
