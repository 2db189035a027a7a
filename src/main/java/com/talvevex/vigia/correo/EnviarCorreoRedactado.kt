/*
 * Sends the draft on the IO dispatcher, catching any exception as a Result, then goes back on
 * success or shows mensajeError on failure.
 */
package com.talvevex.vigia.correo

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Envía el correo redactado en segundo plano y, si va bien, vuelve atrás. */
internal suspend fun enviarCorreoRedactado(cuenta: Cuenta, lista: List<String>, v: Vista.Redactar, asunto: MutableState<String>, texto: MutableState<String>, enviando: MutableState<Boolean>, volver: () -> Unit, error: MutableState<String?>) {
    val res = withContext(Dispatchers.IO) {
        runCatching {
            Buzon.enviar(cuenta, lista, emptyList(), asunto.value, texto.value, v.enRespuestaA)
        }
    }
    // Cleared in both outcomes, so the sending state does not stay on after a failure.
    enviando.value = false
    if (res.isSuccess) volver()
    res.exceptionOrNull()?.let { error.value = mensajeError(it) }
}
