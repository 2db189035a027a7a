/*
 * Shows a suceso's text as one Text with default styling.
 */
package com.talvevex.vigia.mensajes

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.talvevex.vigia.comun.Suceso

internal class DetalleTexto(
    private val suceso: Suceso,
) {
    @Composable operator fun invoke() {
        Text(suceso.texto)
    }
}
