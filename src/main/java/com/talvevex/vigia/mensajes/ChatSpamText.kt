/*
 * Labels the undo item "No es spam" only for the spam mark, otherwise "No es publicidad".
 */
package com.talvevex.vigia.mensajes

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun ChatSpamText(marca: MutableState<String?>) {
    Text(if (marca.value == "spam") "No es spam" else "No es publicidad")
}
