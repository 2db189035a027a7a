package com.talvevex.vigia.telefono

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Calls fotoGrande on the calling thread, unlike cargarFoto.
 */
fun fotoContacto(activity: LlamadaActivity, idc: Long?): ImageBitmap? {
    return activity.fotoGrande(idc)
}
