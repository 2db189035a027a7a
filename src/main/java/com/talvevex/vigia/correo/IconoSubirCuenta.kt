/*
 * Draws the move-up arrow for the account at idx: turquesa when idx is above 0, otherwise suave at
 * 35% opacity.
 */
package com.talvevex.vigia.correo

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.talvevex.vigia.comun.suave
import com.talvevex.vigia.comun.turquesa

@Composable
internal fun IconoSubirCuenta(idx: Int) {
    // Only idx 0 gets the dimmed tint; every later position is turquesa.
    Icon(
        Icons.Rounded.KeyboardArrowUp,
        contentDescription = "Subir cuenta",
        tint = if (idx > 0) turquesa else suave.copy(alpha = 0.35f)
    )
}
