/*
 * Explanatory texts shown under a checked link: its detalle or a fallback notice, a pointer to
 * «¿Por qué?» when the message raised signals, and a caution for unknown senders.
 */
package com.talvevex.vigia.mensajes

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.talvevex.vigia.comun.Suave
import com.talvevex.vigia.comun.Texto
import com.talvevex.vigia.comun.estafas.Enlace
import com.talvevex.vigia.comun.estafas.Veredicto

internal class DetalleEnlaceTextos(
    private val veredicto: Veredicto,
    private val desconocidoDe: Boolean,
    private val peligroso: Boolean,
    private val res: androidx.compose.runtime.State<Pair<Enlace?, Veredicto>?>,
) {
    @Composable
    operator fun invoke() {
        Text(
            text = res.value?.first?.detalle
                ?: "No está en ninguna lista de webs peligrosas, pero eso no garantiza que sea de fiar.",
            color = Texto,
            fontSize = 14.sp,
        )
        // The verdict parameter is used here, not the one stored inside res.
        if (veredicto != Veredicto.SIN_SENALES) {
            Text(
                "Toca «¿Por qué?» para ver lo que Vigía ha visto en el mensaje.",
                color = Suave, fontSize = 13.sp,
            )
        }
        // The unknown-sender caution appears only when desconocidoDe is true and peligroso is
        // false.
        if (desconocidoDe && !peligroso) {
            Text(
                "Te lo manda alguien que no está en tus contactos. No escribas claves, códigos ni datos de tu tarjeta en esa web.",
                color = Suave, fontSize = 13.sp,
            )
        }
    }
}
