package com.talvevex.vigia.mensajes

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony

/** WAP_PUSH_DELIVER (solo llega al gestor predeterminado): el aviso de un MMS, que se descarga. */
class MmsEntregado : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION) return
        val pdu = intent.getByteArrayExtra("data") ?: return
        val sub = intent.getIntExtra("subscription", intent.getIntExtra("android.telephony.extra.SUBSCRIPTION_INDEX", -1))
        // leer el aviso y pedir la descarga va en otro hilo
        val pendiente = goAsync()
        Thread {
            try {
                Mms.alLlegarAviso(ctx, pdu, sub)
            } finally {
                pendiente.finish()
            }
        }.start()
    }
}
