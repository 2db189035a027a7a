package com.talvevex.vigia.telefono.video

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// Recibe los botones de la notificación de llamada entrante: "Rechazar" (1:1 o grupo).
class AccionVideo : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // The two checks are independent; any other action is ignored.
        if (intent.action == RECHAZAR) Videollamada.rechazar(ctx)
        if (intent.action == RECHAZAR_GRUPO) LlamadaGrupo.rechazar(ctx)
    }

    companion object {
        const val RECHAZAR = "com.talvevex.vigia.telefono.video.RECHAZAR"
        const val RECHAZAR_GRUPO = "com.talvevex.vigia.telefono.video.RECHAZAR_GRUPO"
    }
}
