/*
 * Shows up to 30 entries from the call history, each with a button to block its caller, plus a
 * button that clears the whole history. Both buttons write through Bloqueados or Historial and
 * then bump activity.version.
 */
package com.talvevex.vigia.telefono

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp
import com.talvevex.vigia.comun.Bloqueados
import com.talvevex.vigia.comun.BotonTexto
import com.talvevex.vigia.comun.FilaSuceso
import com.talvevex.vigia.comun.Historial

class ProteccionHistorialLambda(
    private val v: Int,
    private val ctx: MainActivity,
    private val activity: MainActivity,
) {
    @Composable
    operator fun invoke() {
        // The list is cached per v, so it is reread only when v changes. A stale copy stays on
        // screen until a new v is passed in.
        val list = remember(v) { Historial.lista(ctx).take(30) }
        if (list.isEmpty()) {
            Text(
                "Todavía nada. Aquí verás las llamadas que Vigía ha avisado o cortado.",
                fontSize = 14.sp,
            )
        }
        for (suceso in list) {
            FilaSuceso(suceso, null)
            // Hidden numbers and already blocked ones get no block button
            if (suceso.de != "Número oculto" && !Bloqueados.estaBloqueado(ctx, suceso.de)) {
                BotonTexto(
                    "Bloquear " + suceso.de,
                ) {
                    // Bumping the version after the write is the only signal this code gives that
                    // the shown list is now out of date.
                    Bloqueados.bloquear(ctx, suceso.de)
                    activity.version = activity.version + 1
                }
            }
        }
        if (list.isNotEmpty()) {
            BotonTexto("Borrar la lista") {
                Historial.borrarTodo(ctx)
                activity.version = activity.version + 1
            }
        }
    }
}
