/*
 * Shows a text button labelled "Cancelar" that runs the supplied cerrar callback when tapped.
 */
package com.talvevex.vigia.telefono

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
fun HojaMensajeBotonCerrar(cerrar: () -> Unit) {
    TextButton(onClick = cerrar) {
        Text("Cancelar")
    }
}
