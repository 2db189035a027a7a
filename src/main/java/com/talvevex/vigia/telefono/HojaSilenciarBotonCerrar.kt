/*
 * Shows a "Cancelar" text button that runs the given cerrar callback when tapped.
 */
package com.talvevex.vigia.telefono

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
fun HojaSilenciarBotonCerrar(cerrar: () -> Unit) {
    TextButton(onClick = cerrar) {
        Text("Cancelar")
    }
}
