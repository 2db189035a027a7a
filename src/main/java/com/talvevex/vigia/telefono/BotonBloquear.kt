/*
 * Renders the block button's label from the shared bloqueado state, offering to unblock in the
 * default color when set and to block in rojo otherwise.
 */
package com.talvevex.vigia.telefono

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.talvevex.vigia.comun.rojo

/**
 * El texto del botón que bloquea o desbloquea el número.
 */
@Composable
fun RowScope.BotonBloquear(bloqueado: MutableState<Boolean>) {
    // Reading bloqueado.value here makes Compose redraw this label whenever the state changes.
    Text(
        if (bloqueado.value) "Desbloquear" else "Bloquear este número",
        color = if (bloqueado.value) Color.Unspecified else rojo
    )
}
