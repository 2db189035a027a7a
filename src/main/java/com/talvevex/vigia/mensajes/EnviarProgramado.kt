package com.talvevex.vigia.mensajes

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Despertador de los mensajes programados: envia los pendientes y limpia los
 * mensajes caducados.
 */
class EnviarProgramado : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // goAsync keeps the broadcast alive while the thread works; finish in finally releases it
        // even if sending or cleanup throws.
        val pending = goAsync()
        Thread {
            try {
                Programados.enviarPendientes(ctx)
                // Tambien aqui se limpian los mensajes vencidos.
                Extras.limpiar(ctx)
            } finally {
                pending.finish()
            }
        }.start()
    }
}
