package com.talvevex.vigia

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Analisis de apps en segundo plano. Notifica solo por apps de origen
 * no fiable de las que aun no se aviso.
 */
class AppScanWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.Default) {
        val c = applicationContext
        // Asegura que el servicio de proteccion este en marcha.
        ProtectionService.start(c)
        val risky = AppScanner.scan(c, Prefs.ignoredApps(c))
        // Packages already warned about are excluded here but still counted in risky for the log.
        val nuevas = risky.filter { !Prefs.wasNotified(c, it.pkg) }
        if (nuevas.isNotEmpty()) {
            // Only the first three labels are listed, while the count covers every new package.
            Detections.add(c, "app", "${nuevas.size} app(s) a revisar", nuevas.take(3).joinToString(", ") { it.label })
            // A fixed id makes each new warning replace the previous notification instead of
            // adding another.
            Notifier.warn(
                c,
                "Vigía: ${nuevas.size} app(s) de origen no fiable",
                nuevas.take(3).joinToString(", ") { it.label } + ". Ábrelas en Vigía para revisarlas.",
                id = 4000
            )
            // Marcar como ya avisadas para no repetir.
            for (r in nuevas) Prefs.markNotified(c, r.pkg)
        }
        Log.i("VigiaTareas", "Análisis periódico: ${risky.size} a revisar, ${nuevas.size} nuevas")
        Result.success()
    }
}
