/*
 * Shows a switch that turns caller identification on or off, plus a line naming where the data
 * comes from. The switch reads its state from Identificador once per v and keeps it in local
 * state.
 */
package com.talvevex.vigia.telefono

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp
import com.talvevex.vigia.comun.FilaInterruptor
import com.talvevex.vigia.comun.Identificador

class ProteccionIdentificacionLambda(private val v: Int, private val ctx: MainActivity) {
    @Composable
    operator fun invoke() {
        val activo = remember(v) { mutableStateOf(Identificador.activo(ctx)) }
        FilaInterruptor(
            "Saber qué empresa llama",
            "Si un número no está en tu agenda, Vigía pregunta a su nube de quién es y te enseña el nombre de la empresa u organismo. Solo se envía ese número; tus contactos nunca salen del móvil.",
            activo.value,
        ) {
            // The local state is set before saving, so the switch moves at once without waiting
            // for a new v.
            activo.value = it
            Identificador.activar(ctx, it)
        }
        Text(
            "Datos de Wikidata y de los avisos de usuarios de Vigía, al día cada día.",
            fontSize = 13.sp,
        )
    }
}
