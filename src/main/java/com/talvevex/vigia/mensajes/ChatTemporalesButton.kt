/*
 * Cancel button that only sets temporales back to false, undoing what the menu's Mensajes
 * temporales item set.
 */
package com.talvevex.vigia.mensajes

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun ChatTemporalesButton(temporales: MutableState<Boolean>) {
    TextButton(onClick = { temporales.value = false }) { Text("Cancelar") }
}
