package com.talvevex.vigia.telefono

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Calls fotoGrande on the calling thread, unlike llamadaActivityLlamadaFoto2.
 */
fun llamadaActivityLlamadaFoto21(activity: LlamadaActivity, idc: Long?): ImageBitmap? {
    return activity.fotoGrande(idc)
}
