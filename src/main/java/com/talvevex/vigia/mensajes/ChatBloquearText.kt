/*
 * Labels the block menu item with the action opposite to the current blocked state.
 */
package com.talvevex.vigia.mensajes

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun ChatBloquearText(bloqueado: MutableState<Boolean>) {
    Text(if (bloqueado.value) "Desbloquear" else "Bloquear")
}
