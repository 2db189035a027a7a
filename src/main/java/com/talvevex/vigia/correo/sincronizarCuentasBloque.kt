/*
 * Syncs accounts, refreshes AgendaVigia, then calls AgendaVigia.olvidar and returns both Int
 * results; any exception yields a failed Result.
 */
package com.talvevex.vigia.correo

import android.app.Activity
import com.talvevex.vigia.nube.AgendaVigia

internal fun sincronizarCuentasBloque(activity: Activity): Result<Pair<Int, Int>> = runCatching {
    val sincronizadas = Cuentas.sincronizar(activity)
    val contactos = AgendaVigia.actualizar(activity)
    AgendaVigia.olvidar()
    sincronizadas to contactos
}
