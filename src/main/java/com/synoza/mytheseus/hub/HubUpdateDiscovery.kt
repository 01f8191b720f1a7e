/*
 * Walks the summaries, fetching detail only for those with an installed build, then tests the
 * user-edition package, or the base package (possibly via a trial) and its ".user" sibling. Fetch
 * errors and id or package mismatches set hadFailures and skip ahead; cancellation is rethrown.
 */
package com.synoza.mytheseus.hub

import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

private val fingerprint = Regex("[a-fA-F0-9]{64}")

// Collects hub releases newer than the installed builds; hadFailures marks summaries that could not be fully checked.
suspend fun discoverHubUpdates(
    summaries: List<HubSummary>, isUserEdition: Boolean, includeTrials: Boolean,
    installedVersion: (String) -> Long?, trusted: (HubApp) -> Boolean,
    detail: suspend (String) -> HubApp, trial: suspend (HubApp) -> HubApp?,
    userEdition: suspend (HubApp) -> HubUserEdition,
): HubUpdateDiscoveryResult {
    val updates = mutableListOf<HubApp>(); var hadFailures = false
    summaries.forEach { summary ->
        currentCoroutineContext().ensureActive()
        // A user-edition build looks up only its own package; otherwise the base package and its
        // ".user" sibling are looked up.
        val installed = if (isUserEdition) null else installedVersion(summary.applicationId)
        val installedUser = if (isUserEdition) null else installedVersion("${summary.applicationId}.user")
        val installedSelf = if (isUserEdition) installedVersion(summary.applicationId) else null
        if (installed == null && installedUser == null && installedSelf == null) return@forEach
        val app = try { detail(summary.id).also { currentCoroutineContext().ensureActive() } }
        catch (error: CancellationException) { throw error } catch (ignored: Exception) { hadFailures = true; return@forEach }
        // Detail not matching the summary's id and package is never offered.
        if (app.id != summary.id || app.applicationId != summary.applicationId) { hadFailures = true; return@forEach }
        if (isUserEdition) { if (eligible(app, installedSelf, trusted)) updates += app; return@forEach }
        installed?.let {
            // A null trial falls back to the detail app without marking a failure.
            var candidate = (if (includeTrials) try { trial(app) } catch (error: CancellationException) { throw error } catch (ignored: Exception) { hadFailures = true; null } else null) ?: app
            if (candidate.id != app.id || candidate.applicationId != app.applicationId) { hadFailures = true; candidate = app }
            // An ineligible trial still lets the regular release through.
            if (eligible(candidate, it, trusted)) updates += candidate else if (candidate !== app && eligible(app, it, trusted)) updates += app
        }
        installedUser?.let {
            val edition = try { userEdition(app) } catch (error: CancellationException) { throw error } catch (ignored: Exception) { hadFailures = true; return@forEach }
            // A mismatch leaves only this block, so a base update already added is kept.
            if (edition.app.id != app.id || edition.app.applicationId != "${app.applicationId}.user") { hadFailures = true; return@let }
            if (eligible(edition.app, it, trusted)) updates += edition.app
        }
    }
    // Cancellation after the loop yields no partial result.
    currentCoroutineContext().ensureActive(); return HubUpdateDiscoveryResult(updates, hadFailures)
}

/**
 * Requires a release with a higher version code, positive size, non-blank URL, 64-hex release and
 * certificate digests, and trusted(app); e.g. installed 41, release 42 passes.
 */
private fun eligible(app: HubApp, installed: Long?, trusted: (HubApp) -> Boolean): Boolean {
    val release = app.release ?: return false
    return installed != null && release.versionCode > installed && release.size > 0L && release.downloadUrl.isNotBlank() &&
        release.sha256.matches(fingerprint) && app.certSha256.matches(fingerprint) && trusted(app)
}
