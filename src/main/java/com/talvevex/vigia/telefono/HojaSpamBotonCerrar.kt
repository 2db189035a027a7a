package com.talvevex.vigia.telefono

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/** Botón que cierra la hoja de spam sin elegir nada. */
@Composable
internal fun HojaSpamBotonCerrar(cerrar: () -> Unit) {
    // Only calls cerrar. No category string is sent, unlike the sheet with choices.
    TextButton(onClick = cerrar) { Text("No, lo dejo como está") }
}
