package com.talvevex.vigia.mensajes

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput

/**
 * Acciones (marcar leído, responder) desde un aviso de SMS entrante.
 */
class AccionAviso : BroadcastReceiver() {

    companion object {
        const val LEIDO = "com.talvevex.vigia.mensajes.LEIDO"
        const val RESPONDER = "com.talvevex.vigia.mensajes.RESPONDER"
        const val HILO = "hilo"
        const val DIRECCION = "direccion"
    }

    override fun onReceive(ctx: Context, intent: Intent) {
        // A missing thread extra gives 0.
        val hilo = intent.getLongExtra(HILO, 0L)
        when (intent.action) {
            LEIDO -> {
                Sms.marcarLeidos(ctx, hilo); AvisosSms.quitar(ctx, hilo)
            }
            RESPONDER -> {
                val texto = RemoteInput.getResultsFromIntent(intent)
                    ?.getCharSequence(AvisosSms.CLAVE_TEXTO)?.toString()
                val direccion = intent.getStringExtra(DIRECCION)
                if (!texto.isNullOrBlank() && !direccion.isNullOrBlank()) {
                    // goAsync permite volver de onReceive mientras el envío sigue en otro hilo.
                    val resultado = goAsync()
                    Thread {
                        try {
                            val grupo = Grupos.porDireccion(ctx, direccion)
                            // A group address sends through Grupos, with no attachments. A group
                            // reply that no member took is told to the user.
                            if (grupo != null) {
                                if (!Grupos.enviar(ctx, grupo, texto, emptyList())) AvisosSms.fallo(ctx)
                            } else if (!ViaVigia.enviar(ctx, direccion, texto)) {
                                Sms.enviar(ctx, direccion, texto) // sin Vía Vigía, cae al SMS normal
                            }
                            // Reached only when no send call threw.
                            Sms.marcarLeidos(ctx, hilo)
                        } catch (e: Exception) {
                            // The reply did not go out: the user is told, and the process goes on.
                            AvisosSms.fallo(ctx)
                        } finally {
                            // Called in finally so the pending broadcast is always finished, even
                            // if sending throws.
                            resultado.finish()
                        }
                    }.start()
                }
                // The notice is removed on every reply action, even when the text or address is
                // blank, and before the background send finishes.
                AvisosSms.quitar(ctx, hilo)
            }
        }
    }
}
