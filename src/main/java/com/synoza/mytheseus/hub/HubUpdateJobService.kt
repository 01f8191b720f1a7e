/*
 * Runs the periodic Hub update check that HubUpdateMonitor schedules. It reads the stored
 * connection, fetches the Hub release on an IO coroutine and keeps it only if needsHubUpdate says
 * the installed Hub needs it. When it keeps a release, it posts the update notification. Any
 * exception during the check counts as failure and asks the scheduler to run the job again.
 */
package com.synoza.mytheseus.hub

import android.app.job.JobParameters
import android.app.job.JobService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** The background Hub update check: asks the stored server for a Hub release and notifies. */
class HubUpdateJobService : JobService() {
    /**
     * SupervisorJob keeps one failing check from cancelling the scope. onDestroy cancels the whole
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    override fun onStartJob(params: JobParameters): Boolean {
        // With no stored token the method returns false, and the job ends at once without
        // scheduling a retry.
        val connection = HubViewModel.storedConnection(this) ?: return false
        job = scope.launch {
            val found = runCatching {
                val release = CatalogIdentity.api(this@HubUpdateJobService, connection).hubRelease()
                val installer = HubInstaller.get(this@HubUpdateJobService)
                release?.takeIf {
                    needsHubUpdate(it, installer.installedVersion(packageName), installer.hasSigner(packageName, it.certSha256))
                }
            }
            found.getOrNull()?.let { Control.notifyHubUpdate(this@HubUpdateJobService, it) }
            // The second argument is wantsReschedule: true only when the check threw.
            jobFinished(params, found.isFailure)
        }
        // Returning true tells the scheduler that the work goes on after this method returns,
        // until jobFinished is called.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        job?.cancel()
        // Returning true asks the scheduler to run the stopped job again later.
        return true
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
