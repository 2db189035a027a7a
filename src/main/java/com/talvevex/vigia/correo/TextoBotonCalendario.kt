package com.talvevex.vigia.correo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.talvevex.vigia.nube.Evento

/** Texto del botón de calendario según el estado del evento. */
@Composable
internal fun RowScope.TextoBotonCalendario(instalado: Boolean, e: Evento) {
    // Order matters: without the app installed, even a deleted event shows the install text.
    Text(when {
        !instalado -> "Instalar Vigía Calendario"
        e.borrado -> "Quitar del calendario"
        else -> "Añadir al calendario"
    })
}
