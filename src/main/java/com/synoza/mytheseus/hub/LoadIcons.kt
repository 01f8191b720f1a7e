/*
 * Fetches the icon for each wanted summary in its own child coroutine and stores the results in
 * the model's state icons map. A shared semaphore limits this to four concurrent fetches. A failed
 * fetch records a null entry only when the id has no icon yet, so an earlier image is kept.
 */
package com.synoza.mytheseus.hub

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun CoroutineScope.loadIcons(
    wanted: List<HubSummary>,
    api: HubApi,
    model: HubViewModel,
) {
    val gate = Semaphore(4)
    wanted.forEach { summary ->
        launch {
            gate.withPermit {
                val image = try {
                    api.icon(summary.id)
                } catch (error: CancellationException) {
                    // Cancellation is rethrown so that it is not recorded as a missing icon.
                    throw error
                } catch (error: Exception) {
                    model.mutableState.update { current ->
                        if (current.icons.containsKey(summary.id)) current
                        else current.copy(icons = current.icons + (summary.id to null))
                    }
                    return@withPermit
                }
                // Remembers which release code the stored icon belongs to; this is null when the
                // summary has no release.
                model.iconReleases[summary.id] = summary.release?.code
                model.mutableState.update {
                    it.copy(icons = it.icons + (summary.id to image))
                }
            }
        }
    }
}
