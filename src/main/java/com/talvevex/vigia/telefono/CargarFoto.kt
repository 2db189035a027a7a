/*
 * Fills a produced-state image with the contact's large photo, read on the IO dispatcher; a null
 * contact id yields null.
 */
package com.talvevex.vigia.telefono

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ProduceStateScope<ImageBitmap?>.cargarFoto(idc: Long?, activity: LlamadaActivity) {
    value = idc?.let { withContext(Dispatchers.IO) { activity.fotoGrande(it) } }
}
