package com.talvevex.vigia.mensajes

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony

/**
 * El SO avisa aquí de cómo fue cada envío SMS:
 *  - Marca el estado del mensaje (saliendo → enviado, o fallido).
 *  - Si el envío falla, se muestra un aviso.
 */
class EstadoEnvio : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // Without a message URI there is no row to mark.
        val uri = intent.data ?: return
        if (resultCode == android.app.Activity.RESULT_OK) {
            // Si aún figura como "saliendo" (tipo 4 de Telephony.Sms), se
            // promueve a "enviado" (tipo 2).
            if (Sms.tipoDe(ctx, uri) == Telephony.Sms.MESSAGE_TYPE_OUTBOX) {
                Sms.marcar(ctx, uri, Telephony.Sms.MESSAGE_TYPE_SENT)
            }
        } else {
            // Any result other than RESULT_OK marks the row failed and shows a notice.
            Sms.marcar(ctx, uri, Telephony.TextBasedSmsColumns.MESSAGE_TYPE_FAILED)
            AvisosSms.fallo(ctx)
        }
    }

    companion object {
        const val ENVIADO = "com.talvevex.vigia.mensajes.ENVIADO"
    }
}
