/*
 * Scheduled job that runs CopiaSeguridad.hacer on a thread when automatic backup is on, then
 * reports jobFinished without asking for a reschedule.
 */
package com.talvevex.vigia.mensajes

import android.app.job.JobParameters
import android.app.job.JobService

class TrabajoCopia : JobService() {
    override fun onStartJob(p: JobParameters): Boolean {
        if (!CopiaSeguridad.automatica(this)) return false
        val svc = this
        Thread {
            try {
                CopiaSeguridad.hacer(svc)
            } finally {
                svc.jobFinished(p, false)
            }
        }.start()
        return true
    }

    /**
     * True asks the scheduler to reschedule if the job is stopped early.
     */
    override fun onStopJob(p: JobParameters): Boolean = true
}
