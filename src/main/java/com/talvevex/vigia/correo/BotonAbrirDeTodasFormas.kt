/*
 * Shows the "open anyway" label for a seen link, in the colour colorNivel gives that link's level.
 */
package com.talvevex.vigia.correo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.BotonAbrirDeTodasFormas(e: EnlaceVisto) {
    Text("Abrir de todas formas", color = colorNivel(e.nivel))
}
