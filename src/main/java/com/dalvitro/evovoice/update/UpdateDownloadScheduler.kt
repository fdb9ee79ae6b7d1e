package com.dalvitro.evovoice.update

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context

/** The background auto-download: a periodic job, only on an unmetered network while charging. */
object UpdateDownloadScheduler {
    const val JOB_ID = 7301
    private const val PERIOD_MS = 6L * 60 * 60 * 1000

    fun apply(context: Context, settings: AutoUpdateSettings, baseUrl: String?) {
        val jobs = context.getSystemService(JobScheduler::class.java) ?: return
        if (!UpdatePolicy.visible(baseUrl) || !settings.autoDownload) {
            jobs.cancel(JOB_ID)
            return
        }
        // An equal pending job is left alone, so each app start does not restart its period.
        if (jobs.getPendingJob(JOB_ID) != null) return
        jobs.schedule(
            JobInfo.Builder(JOB_ID, ComponentName(context, UpdateDownloadJobService::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
                .setRequiresCharging(true)
                .setPeriodic(PERIOD_MS)
                .setPersisted(true)
                .build(),
        )
    }
}
