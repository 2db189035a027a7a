package com.talvevex.vigia.mensajes

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Alarma de los mensajes temporales: borra los que ya caducaron y deja puesta la siguiente. */
class Caducar : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // Borrar toca el proveedor: va en otro hilo.
        val pendiente = goAsync()
        Thread {
            try {
                Extras.limpiar(ctx)
            } finally {
                pendiente.finish()
            }
        }.start()
    }
}
