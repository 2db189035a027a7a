package com.talvevex.vigia.telefono.nube

import android.app.job.JobParameters
import android.app.job.JobService
import com.talvevex.vigia.nube.CuentaPluma

/** Copia periódica y de seguimiento: sincroniza sin abrir la aplicación. */
class TrabajoSincro : JobService() {
    override fun onStartJob(p: JobParameters): Boolean {
        // onStartJob runs on the main thread, so the network and contacts work runs on its own
        // thread. Returning true keeps the job open until jobFinished.
        Thread {
            val correcto = try {
                if (CuentaPluma.vinculada(this)) Sincro.sincronizar(this)
                true
            } catch (_: Exception) {
                false
            }
            // 7301 es el trabajo periódico. El de cambios en contactos es de un
            // solo uso y se vuelve a programar mientras la cuenta siga unida.
            if (p.jobId != Sincro.TRABAJO && CuentaPluma.vinculada(this)) Sincro.programar(this)
            // Only a failed periodic job asks to be rescheduled.
            jobFinished(p, p.jobId == Sincro.TRABAJO && !correcto)
        }.start()
        return true
    }

    override fun onStopJob(p: JobParameters) = true
}
