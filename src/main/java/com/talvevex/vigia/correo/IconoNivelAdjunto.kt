package com.talvevex.vigia.correo

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.GppBad
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/** Icono del nivel de amenaza de un adjunto. */
@Composable
internal fun IconoNivelAdjunto(v: AdjuntoVisto) {
    // With no content description, screen readers skip this icon; the level shows only through its
    // tint.
    Icon(Icons.Rounded.GppBad, contentDescription = null, tint = colorNivel(v.nivel))
}
