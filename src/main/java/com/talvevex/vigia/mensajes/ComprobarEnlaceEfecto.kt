/*
 * Reacts to a finished link check: when the link state is "oficial" and the message verdict is
 * SIN_SENALES, it shows a short toast, opens the URL and returns to the previous view.
 */
package com.talvevex.vigia.mensajes

import com.talvevex.vigia.comun.estafas.Enlace
import com.talvevex.vigia.comun.estafas.Veredicto

internal class ComprobarEnlaceEfecto(
    private val estado: String,
    private val veredicto: Veredicto,
    private val ctx: MainActivity,
    private val activity: MainActivity,
    private val url: String,
    private val res: androidx.compose.runtime.State<Pair<Enlace?, Veredicto>?>,
) {
    suspend operator fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
        // With no result in res yet, nothing is shown, opened or closed.
        if (res.value == null) {
            return
        }

        if (estado == "oficial" && veredicto == Veredicto.SIN_SENALES) {
            android.widget.Toast
                .makeText(
                    ctx,
                    "✓ ${res.value?.first?.detalle ?: "Web oficial"}",
                    android.widget.Toast.LENGTH_SHORT,
                ).show()
            activity.abrirWeb(url)
            activity.volver()
        }
    }
}
