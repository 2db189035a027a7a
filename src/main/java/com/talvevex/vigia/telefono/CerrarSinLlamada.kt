package com.talvevex.vigia.telefono

import android.telecom.Call
import kotlinx.coroutines.delay

/** Sin llamada, espera un momento y cierra la pantalla si sigue sin haber llamada principal. */
suspend fun cerrarSinLlamada(c: Call?, activity: LlamadaActivity) {
    if (c != null) return
    // Gives a main call 900 ms to appear before the screen closes.
    delay(900)
    if (Llamadas.principal() == null) activity.finish()
}
