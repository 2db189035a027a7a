/*
 * Draws the move-down arrow for the account at idx: turquesa while a later account exists in
 * cuentas, otherwise suave at 35% opacity.
 */
package com.talvevex.vigia.correo

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.talvevex.vigia.comun.suave
import com.talvevex.vigia.comun.turquesa

@Composable
internal fun IconoBajarCuenta(idx: Int, cuentas: List<Cuenta>) {
    // With three accounts lastIndex is 2, so idx 0 and 1 are turquesa and idx 2 is dimmed.
    Icon(
        Icons.Rounded.KeyboardArrowDown,
        contentDescription = "Bajar cuenta",
        tint = if (idx < cuentas.lastIndex) turquesa else suave.copy(alpha = 0.35f)
    )
}
