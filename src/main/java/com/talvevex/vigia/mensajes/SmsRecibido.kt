package com.talvevex.vigia.mensajes

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony

/** SMS entrante cuando la app no es la predeterminada: solo se revisa;
 * si lo es, lo trata SmsEntregado. */
class SmsRecibido : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        // When the app is the default, SMS_DELIVER also arrives. Skipping here avoids checking the
        // message twice.
        if (Sms.esPredeterminada(context)) return    // lo recibe SmsEntregado
        val partes = Telephony.Sms.Intents.getMessagesFromIntent(intent) ?: return
        if (partes.isEmpty()) return

        // el mensaje puede venir partido; se recompone en orden
        val texto = partes.joinToString("") { it.messageBody ?: "" }
        val de = partes.first().originatingAddress ?: "Desconocido"

        // This runs on the receiver's thread, without goAsync.
        Vigilante.revisar(context, "sms", de, texto)
    }
}
