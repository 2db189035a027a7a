/*
 * Does the same as abrirAdjuntoSeguro: calls abrirAdjunto with the message uid and stores any
 * reported error text in error.
 */
package com.talvevex.vigia.correo

import android.app.Activity
import androidx.compose.runtime.MutableState

internal suspend fun abrirAdjuntoSospechoso(
    activity: Activity,
    cuenta: Cuenta,
    carpeta: Carpeta,
    resumen: Resumen,
    info: AdjuntoInfo,
    error: MutableState<String?>
) {
    abrirAdjunto(activity, cuenta, carpeta, resumen.uid, info) { error.value = it }
}
