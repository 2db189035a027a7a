package com.talvevex.vigia.correo

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import com.talvevex.vigia.nube.AgendaVigia
import com.talvevex.vigia.nube.CuentaPluma
import com.talvevex.vigia.nube.ListasNube

/**
 * Vigilante de correo en segundo plano: un trabajo periódico, con red, que
 * refresca las bandejas IMAP y, cada seis horas como mucho, los datos de la nube.
 * Los fallos se ignoran en silencio.
 */
class Vigilante : JobService() {

    /**
     * The job thread and onStopJob both write this field, so it is volatile to keep the write
     * visible across threads.
     */
    @Volatile
    private var hilo: Thread? = null

    override fun onStartJob(p: JobParameters): Boolean {
        // onStartJob runs on the main thread, so the pass runs on its own thread. Returning true
        // keeps the job open until jobFinished.
        hilo = Thread {
            try {
                revisar(this)
            } catch (_: Exception) {
                // offline o una cuenta caída: se ignora hasta la próxima pasada
            } finally {
                hilo = null
                // false asks for no early retry. The next periodic run handles any failure.
                jobFinished(p, false)
            }
        }.also { it.start() }
        return true
    }

    override fun onStopJob(p: JobParameters): Boolean {
        // Interrumpe la revisión en curso en vez de esperar a que termine.
        hilo?.interrupt()
        hilo = null
        return true // pídele al sistema que reagende
    }

    companion object {
        private const val TRABAJO = 7401
        private const val ROTULO_DIARIO = "diario"

        /** Programa la vigilancia mientras haya alguna cuenta de correo o la
         * cuenta Pluma esté vinculada; sin ninguna, el trabajo se cancela. */
        fun programar(ctx: Context) {
            val js = ctx.getSystemService(JobScheduler::class.java) ?: return
            if (Cuentas.todas(ctx).isEmpty() && !CuentaPluma.vinculada(ctx)) {
                js.cancel(TRABAJO)
                return
            }
            // Scheduling again with the same id would replace the pending job and restart its
            // period, so an existing job is left alone.
            if (js.getPendingJob(TRABAJO) != null) return // ya está programado
            js.schedule(
                JobInfo.Builder(TRABAJO, ComponentName(ctx, Vigilante::class.java))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(15 * 60 * 1000L) // red: ~cada 15 min, a criterio del sistema
                    .setPersisted(true) // sobrevive al reinicio
                    .build()
            )
        }

        /** Una pasada: cada seis horas, los datos de la nube (listas, agenda y
         * sincronización de cuentas); después, la bandeja de entrada de cada cuenta.
         * Las interrupciones se respetan entre pasos. */
        fun revisar(ctx: Context) {
            val prefs = ctx.getSharedPreferences("vigilante", Context.MODE_PRIVATE)
            val ahora = System.currentTimeMillis()
            // Six hours is 21,600,000 ms. The default of 0 means the first pass always runs the
            // cloud step.
            if (ahora - prefs.getLong(ROTULO_DIARIO, 0L) > 6 * 60L * 60L * 1000L) {
                var algunPasoBien = false
                try {
                    val ultima = ListasNube.ultima(ctx)
                    ListasNube.actualizar(ctx)
                    // The list step counts as success only if its last-update value grew after the
                    // refresh.
                    if (ListasNube.ultima(ctx) > ultima) algunPasoBien = true
                } catch (_: Exception) {
                }
                // Interruption is checked here only between steps. A step that has started runs to
                // its end or to its own exception.
                if (Thread.currentThread().isInterrupted) return
                if (CuentaPluma.vinculada(ctx)) {
                    try {
                        AgendaVigia.actualizar(ctx)
                        AgendaVigia.olvidar()
                        algunPasoBien = true
                    } catch (_: Exception) {
                    }
                    if (Thread.currentThread().isInterrupted) return
                    try {
                        Cuentas.sincronizar(ctx)
                        algunPasoBien = true
                    } catch (_: Exception) {
                    }
                }
                // La marca de tiempo solo se guarda si algún paso salió bien.
                if (algunPasoBien) prefs.edit().putLong(ROTULO_DIARIO, ahora).apply()
            }
            // Accounts are read again after the sync step, so accounts it adds are refreshed in
            // the same pass.
            for (cuenta in Cuentas.todas(ctx)) {
                if (Thread.currentThread().isInterrupted) break
                try {
                    Motor.refrescar(ctx, cuenta, Carpeta.ENTRADA, true)
                } catch (_: Exception) {
                    // offline o cuenta caída: se reintenta en la próxima pasada
                }
            }
        }
    }
}
