package com.talvevex.vigia.calendario

import android.app.Activity
import com.talvevex.vigia.nube.AgendaVigia
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sincroniza el calendario desde la pantalla de cuenta y después refresca la
 * agenda. Un fallo al refrescar la agenda no cuenta como fallo de la
 * sincronización.
 */
fun sincronizarCuenta(activity: Activity): Result<Int> = runCatching {
    val cuantos = Sincro.sincronizar(activity)
    // A failed agenda refresh is absorbed here, so the result still carries the event count and
    // only a sync failure becomes a failure.
    runCatching { AgendaVigia.actualizar(activity); AgendaVigia.olvidar() }
    cuantos
}

/** Al abrir la app: la misma sincronización, en segundo plano; sin cuenta o sin red no pasa nada. */
suspend fun sincronizar(activity: Activity, version: Int): Result<Int> =
    withContext(Dispatchers.IO) { sincronizarCuenta(activity) }
