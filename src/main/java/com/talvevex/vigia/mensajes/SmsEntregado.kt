/*
 * Handles SMS_DELIVER by rebuilding sender and body from the PDU parts. Then, on a goAsync thread,
 * it either only checks a blocked sender, or stores the message, checks it with the stored id and
 * posts a notice with the check result.
 */
package com.talvevex.vigia.mensajes

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import com.talvevex.vigia.comun.Bloqueados

/** SMS_DELIVER (solo llega al gestor predeterminado). */
class SmsEntregado : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_DELIVER_ACTION) return
        val partes = Telephony.Sms.Intents.getMessagesFromIntent(intent) ?: return
        if (partes.isEmpty()) return
        // The slot comes from the "subscription" extra, else from the subscription index extra,
        // else -1.
        val slot = intent.getIntExtra("subscription", intent.getIntExtra("android.telephony.extra.SUBSCRIPTION_INDEX", -1))
        // The display address is used first, then the raw one, then "Desconocido".
        val de = partes.first().displayOriginatingAddress ?: partes.first().originatingAddress ?: "Desconocido"
        val texto = partes.joinToString("") { it.displayMessageBody ?: it.messageBody ?: "" }

        // guardar, revisar y avisar va en otro hilo
        val pendiente = goAsync()
        Thread {
            try {
                // bloqueado: se revisa, pero ni se guarda ni se avisa
                if (Bloqueados.estaBloqueado(ctx, de)) {
                    Vigilante.revisar(ctx, "sms", de, texto, false)
                    return@Thread
                }
                val id = Sms.guardarRecibido(ctx, partes, slot)
                val revision = Vigilante.revisar(ctx, "sms", de, texto, false, id)
                AvisosSms.nuevo(ctx, id, de, texto, revision)
            } finally {
                // This is in finally so the broadcast is released even if storing or checking
                // throws.
                pendiente.finish()
            }
        }.start()
    }
}
