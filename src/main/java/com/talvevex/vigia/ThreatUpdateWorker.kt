package com.talvevex.vigia

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ThreatUpdateWorker(
    ctx: Context,
    params: WorkerParameters
) : CoroutineWorker(ctx, params) {

    /**
     * Runs on IO because update() does blocking network and file work.
     */
    override suspend fun doWork(): ListenableWorker.Result = withContext(Dispatchers.IO) {
        // El trabajo aprovecha también para arrancar el servicio de protección.
        ProtectionService.start(applicationContext)
        // Returns success without a paid licence so WorkManager does not retry. The service has
        // still been started.
        if (!Licensing.paidActive(applicationContext)) return@withContext ListenableWorker.Result.success()
        // Failure is retried while runAttemptCount is 0–2, then reported as success to stop
        // retrying.
        if (ThreatFeeds.update(applicationContext)) {
            // La base nueva se recarga y se refresca el servicio.
            Reputation.ensureLoaded(applicationContext)
            ProtectionService.refresh(applicationContext)
            ListenableWorker.Result.success()
        } else {
            // Ninguna lista se pudo descargar: reintento acotado.
            if (runAttemptCount < 3) ListenableWorker.Result.retry() else ListenableWorker.Result.success()
        }
    }
}
