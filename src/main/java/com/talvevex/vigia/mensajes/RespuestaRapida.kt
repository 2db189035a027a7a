package com.talvevex.vigia.mensajes

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.telephony.TelephonyManager

/** Responder desde el aviso, sin abrir la app. */
class RespuestaRapida : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    // el envío va en otro hilo para no bloquear el principal
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == TelephonyManager.ACTION_RESPOND_VIA_MESSAGE) {
            val texto = intent?.getStringExtra(Intent.EXTRA_TEXT)
            // quita la consulta de URIs del tipo smsto:numero?body=(…)
            val numero = intent?.data?.schemeSpecificPart?.substringBefore('?')
            if (!texto.isNullOrBlank() && !numero.isNullOrBlank()) {
                val ctx = this
                Thread { Sms.enviar(ctx, numero, texto) }.start()
            }
        }
        // This can stop the service while the sending thread is still running.
        stopSelf(startId)
        // The service is not restarted if it is killed, so no reply is retried.
        return START_NOT_STICKY
    }
}
