/*
 * Opens the video call screen only while the phase is ringing, discarding any exception it throws.
 */
package com.talvevex.vigia.telefono

import com.talvevex.vigia.telefono.video.Fase
import com.talvevex.vigia.telefono.video.Videollamada

internal fun abrirVideollamadaSonando(fase: Fase, activity: MainActivity) {
    if (fase == Fase.SONANDO) runCatching {
        Videollamada.abrirPantalla(activity)
    }
}
