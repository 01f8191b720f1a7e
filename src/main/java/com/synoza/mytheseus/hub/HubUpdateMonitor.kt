/*
 * Keeps the on/off switch for background Hub update checks in its own preferences file and mirrors
 * it in a StateFlow for the UI. The job it schedules runs HubUpdateJobService. setEnabled stores
 * the value before calling schedule, and schedule reads enabled.value, so that order decides
 * whether the job is scheduled or cancelled.
 */
package com.synoza.mytheseus.hub

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Background Hub update checks: a periodic job about every 6 hours while switched on. */
class HubUpdateMonitor(private val context: Context) {
    private val prefs = context.getSharedPreferences("hub-monitor", Context.MODE_PRIVATE)
    private val mutableEnabled = MutableStateFlow(prefs.getBoolean(KEY_ENABLED, false))
    val enabled: StateFlow<Boolean> = mutableEnabled.asStateFlow()
    /**
     * Looked up on every use rather than kept in a field.
     */
    private val scheduler get() = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler

    fun setEnabled(on: Boolean) {
        prefs.edit().putBoolean(KEY_ENABLED, on).apply()
        mutableEnabled.value = on
        schedule(false)
    }

    /** Schedules the check while enabled (again when [replace]), and cancels it while off. */
    fun schedule(replace: Boolean) {
        if (!enabled.value) {
            scheduler.cancel(JOB_ID)
            return
        }
        // Without replace, an already pending job keeps its existing period timing. With replace,
        // scheduling under the same JOB_ID replaces that job.
        if (!replace && scheduler.getPendingJob(JOB_ID) != null) return
        // The job runs about every 6 hours and only when some network is available.
        scheduler.schedule(
            JobInfo.Builder(JOB_ID, ComponentName(context, HubUpdateJobService::class.java))
                .setPeriodic(TimeUnit.HOURS.toMillis(6))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build(),
        )
    }

    companion object {
        const val JOB_ID = 6
        private const val KEY_ENABLED = "enabled"
    }
}
