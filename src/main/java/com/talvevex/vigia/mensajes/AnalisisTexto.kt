/*
 * Renders the given text as one plain Compose Text with default styling.
 */
package com.talvevex.vigia.mensajes

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun AnalisisTexto(texto: String) {
    Text(texto)
}
