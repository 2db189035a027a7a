/*
 * Row content for a block button whose label names the sender from suceso.de.
 */
package com.talvevex.vigia.mensajes

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.talvevex.vigia.comun.Suceso

internal class DetalleBloquearBoton(
    private val suceso: Suceso,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text("Bloquear ${suceso.de}")
    }
}
