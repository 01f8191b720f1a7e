/*
 * Runs a suspend block for the hub view model and turns its failures into an error message in the
 * shared state. API and argument errors show their own message, or a fallback when it is null. Any
 * other exception gets a generic message chosen by wasCreating. Busy is cleared afterwards
 * whatever happened.
 */
package com.synoza.mytheseus.hub

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

internal class HubViewModelWork(
    private val block: suspend () -> Unit,
    private val wasCreating: Boolean,
    private val viewModel: HubViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            block()
        } catch (error: CancellationException) {
            // Rethrown so that coroutine cancellation propagates instead of being shown as an
            // error; this catch must stay before the Exception catch, which would otherwise
            // swallow it.
            throw error
        } catch (error: HubApiException) {
            viewModel.mutableState.update { it.copy(error = error.message ?: "Check your entries.") }
        } catch (error: IllegalArgumentException) {
            viewModel.mutableState.update { it.copy(error = error.message ?: "Check your entries.") }
        } catch (_: Exception) {
            viewModel.mutableState.update {
                it.copy(
                    error = if (wasCreating) {
                        "Could not confirm app creation. Refresh your apps before trying again; the server may have created it."
                    } else {
                        "Could not reach Mytheseus Server. Check the connection and your access, then try again."
                    },
                )
            }
        } finally {
            // Runs on every outcome, cancellation included, so busy never stays set.
            viewModel.mutableState.update { it.copy(busy = false) }
        }
    }
}
