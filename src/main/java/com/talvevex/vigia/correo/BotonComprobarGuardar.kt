/*
 * Picks the label for the check-and-save button from the probando flag and whether a cuenta was
 * given.
 */
package com.talvevex.vigia.correo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class BotonComprobarGuardar(
    private val cuenta: Cuenta?,
    private val probando: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(fila: RowScope) {
        Text(text = if (probando.value) {
                "Comprobando con el servidor…"
            } else {
                // While probando is false, a null cuenta gives the shorter label and a non-null
                // one adds cambios.
                if (cuenta == null) "Comprobar y guardar" else "Comprobar y guardar cambios"
            })
    }
}
