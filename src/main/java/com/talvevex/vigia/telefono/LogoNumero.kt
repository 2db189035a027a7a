/*
 * Converts the number's logo from Identificador into a Compose image on the caller's thread; no
 * logo gives null.
 */
package com.talvevex.vigia.telefono

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.talvevex.vigia.comun.Identificador

fun logoNumero(activity: LlamadaActivity, num: String): ImageBitmap? {
    return Identificador.logo(activity, num)?.asImageBitmap()
}
