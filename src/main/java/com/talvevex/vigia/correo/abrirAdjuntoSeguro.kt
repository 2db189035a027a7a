/*
 * Opens an attachment of the summarised message through abrirAdjunto, storing any error text it
 * reports in the error state.
 */
package com.talvevex.vigia.correo

import android.app.Activity
import androidx.compose.runtime.MutableState

internal suspend fun abrirAdjuntoSeguro(
    activity: Activity,
    cuenta: Cuenta,
    carpeta: Carpeta,
    resumen: Resumen,
    info: AdjuntoInfo,
    error: MutableState<String?>
) {
    abrirAdjunto(activity, cuenta, carpeta, resumen.uid, info) { error.value = it }
}
