/*
 * Lists the blocked numbers sorted as strings, each with a Quitar button that unblocks it and
 * increments version. The list is cached with remember keyed on v, so it is read again only when v
 * changes.
 */
package com.talvevex.vigia.mensajes

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.talvevex.vigia.comun.Agenda
import com.talvevex.vigia.comun.Bloqueados
import com.talvevex.vigia.comun.BotonTexto

@Composable
internal fun MainActivity.NumerosBloqueados(v: Int, ctx: MainActivity) {
    // La lista se vuelve a leer cada vez que cambia la versión.
    val bloqueados = remember(v) { Bloqueados.todos(ctx).sorted() }
    if (bloqueados.isEmpty())
        Text("No tienes ningún número bloqueado. Puedes bloquear desde una conversación (⋮ → Bloquear).", fontSize = 14.sp)
    bloqueados.forEach { n ->
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Uses the contact name when Agenda finds one, otherwise the raw number.
            Text(Agenda.nombre(ctx, n) ?: n, Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
            BotonTexto("Quitar", { Bloqueados.desbloquear(ctx, n); version++ })
        }
    }
}
