/*
 * Shows up to 40 entries from Historial as rows that open their detail view, or a notice when
 * there are none. A button clears the whole history and increments version so that the list can be
 * read again through remember keyed on v.
 */
package com.talvevex.vigia.mensajes

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp

import com.talvevex.vigia.comun.BotonTexto
import com.talvevex.vigia.comun.FilaSuceso
import com.talvevex.vigia.comun.Historial

@Composable
internal fun MainActivity.EstafasDetectadas(v: Int, ctx: MainActivity) {
    // La lista se vuelve a leer cada vez que cambia la versión.
    val sucesos = remember(v) { Historial.lista(ctx).take(40) }
    if (sucesos.isEmpty()) Text("Todavía nada. Aquí verás los mensajes de estafa que Vigía ha detectado.", fontSize = 14.sp)
    sucesos.forEach { s -> FilaSuceso(s, { ir(Vista.Suceso_(s)) }) }
    if (sucesos.isNotEmpty())
        BotonTexto("Borrar la lista", { Historial.borrarTodo(ctx); version++ })
}
