package com.talvevex.vigia.calendario

import android.app.job.JobParameters
import android.app.job.JobService
import com.talvevex.vigia.nube.AgendaVigia
import com.talvevex.vigia.nube.CuentaPluma

/** Segundo plano: sincroniza el calendario y después refresca la agenda,
 *  solo si hay cuenta vinculada. */
class TrabajoSincro : JobService() {
    override fun onStartJob(p: JobParameters): Boolean {
        Thread {
            val reintentar = try {
                if (CuentaPluma.vinculada(this)) {
                    Sincro.sincronizar(this)
                    // un fallo de la agenda no hace fallar el trabajo
                    runCatching { AgendaVigia.actualizar(this); AgendaVigia.olvidar() }
                }
                false
            } catch (_: Exception) { p.jobId != Sincro.TRABAJO } // solo el trabajo puntual pide reintento; el periódico vuelve a la hora
            jobFinished(p, reintentar)
        }.start()
        // True because the work goes on in the thread, which must call jobFinished.
        return true
    }
    /**
     * Asks for a reschedule, but the running thread is not stopped.
     */
    override fun onStopJob(p: JobParameters) = true
}
