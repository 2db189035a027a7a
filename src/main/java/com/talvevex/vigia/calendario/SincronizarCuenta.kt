package com.talvevex.vigia.calendario

import android.app.Activity
import com.talvevex.vigia.nube.AgendaVigia

/**
 * Sincroniza el calendario desde la pantalla de cuenta y después refresca la
 * agenda. Un fallo al refrescar la agenda no cuenta como fallo de la
 * sincronización.
 */
fun sincronizarCuenta(activity: Activity): Result<Int> = runCatching {
    val cuentos = Sincro.sincronizar(activity)
    // A failed agenda refresh is absorbed here, so the result still carries the event count and
    // only a sync failure becomes a failure.
    runCatching { AgendaVigia.actualizar(activity); AgendaVigia.olvidar() }
    cuentos
}
