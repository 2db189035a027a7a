/*
 * Registers the app's background jobs with WorkManager: a recurring app scan, a recurring
 * threat-list download that waits for a network connection, and a one-off download under its own
 * name so it never displaces the periodic one. schedule sets up both recurring jobs and, while the
 * lists have never been updated, the one-off; updateNow restarts the one-off on demand.
 */
package com.talvevex.vigia

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object BackgroundWork {
    /**
     * Unique work names that let later enqueues find and keep or replace the existing job.
     */
    const val SCAN = "vigia_analisis_apps"
    const val FEEDS = "vigia_base_amenazas"
    const val FEEDS_NOW = "vigia_base_amenazas_ya"
    private const val TAG = "VigiaTareas"

    // Descargar las listas requiere red; esperar a tenerla evita reintentos inútiles.
    private val withNetwork = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED).build()

    fun schedule(ctx: Context) {
        try {
            val wm = WorkManager.getInstance(ctx)
            // Periodo y ventana flexible de ejecución.
            wm.enqueueUniquePeriodicWork(
                SCAN, ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequest.Builder(AppScanWorker::class.java, 12, TimeUnit.HOURS, 2, TimeUnit.HOURS)
                    .build()
            )
            wm.enqueueUniquePeriodicWork(
                FEEDS, ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequest.Builder(ThreatUpdateWorker::class.java, 6, TimeUnit.HOURS, 1, TimeUnit.HOURS)
                    .setConstraints(withNetwork).build()
            )
            // Primera descarga inmediata si la base nunca se ha actualizado.
            if (ThreatFeeds.lastUpdate(ctx) == 0L) updateNow(ctx, ExistingWorkPolicy.KEEP)
        } catch (e: Exception) {
            // Failures are only logged, so callers never receive an exception from scheduling.
            Log.w(TAG, "No se pudieron programar las tareas", e)
        }
    }

    // Relanza la descarga de listas ya.
    fun updateNow(ctx: Context, policy: ExistingWorkPolicy = ExistingWorkPolicy.REPLACE) {
        WorkManager.getInstance(ctx).enqueueUniqueWork(
            FEEDS_NOW, policy,
            OneTimeWorkRequest.Builder(ThreatUpdateWorker::class.java)
                .setConstraints(withNetwork).build()
        )
    }
}
