/*
 * Draws a button, tinted with colorNivel of the attachment's level, that opens an attachment
 * flagged as dangerous despite the warning, handing the open to abrirAdjunto in a coroutine.
 */
package com.talvevex.vigia.correo

import android.app.Activity
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Botón para abrir de todas formas un adjunto marcado como peligroso. */
@Composable
internal fun BotonAbrirDeTodas(scope: CoroutineScope, preguntaAdjunto: MutableState<Pair<AdjuntoInfo, AdjuntoVisto>?>, activity: Activity, cuenta: Cuenta, carpeta: Carpeta, resumen: Resumen, ad: AdjuntoInfo, error: MutableState<String?>, v: AdjuntoVisto) {
    // Setting preguntaAdjunto to null first dismisses the question before the coroutine starts
    // opening.
    TextButton(onClick = {
        preguntaAdjunto.value = null
        scope.launch { abrirAdjunto(activity, cuenta, carpeta, resumen, ad, error) }
    }) { Text("Abrir de todas formas", color = colorNivel(v.nivel)) }
}
