package com.synoza.mytheseus.hub

import java.util.concurrent.CancellationException

/**
 * A missing release counts as version code 0, which never exceeds a non-negative installed code.
 */
fun needsHubUpdate(app: HubApp, installed: Long?, trusted: Boolean): Boolean =
    installed != null && trusted && (app.release?.versionCode ?: 0L) > installed

suspend fun optionalHubTrial(load: suspend () -> HubApp): Pair<HubApp?, String?> =
    try {
        load() to null
    } catch (cause: CancellationException) {
        throw cause
    } catch (e: Exception) {
        null to "Couldn't check pre-releases. Refresh to try again."
    }
