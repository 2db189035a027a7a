package com.talvevex.vigia.mensajes

import android.app.Notification
import android.content.Context
import android.service.notification.StatusBarNotification

/**
 * Vigila también WhatsApp: el texto de cada notificación de un mensaje suyo pasa por el
 * [Vigilante], que guarda el suceso y avisa si es una estafa. Lo llama el oyente de
 * notificaciones de Vigía (VigiaNotificationListener) con cada una que se publica.
 */
object LectorAvisos {

    private val apps = setOf("com.whatsapp", "com.whatsapp.w4b")

    fun procesar(ctx: Context, sbn: StatusBarNotification) {
        if (sbn.packageName !in apps) return
        val extras = sbn.notification?.extras ?: return
        // El título es quien escribe (o el grupo); el texto, el último mensaje.
        val de = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() ?: return
        val texto = (extras.getCharSequence(Notification.EXTRA_BIG_TEXT)
            ?: extras.getCharSequence(Notification.EXTRA_TEXT))?.toString() ?: return
        Vigilante.revisar(ctx, "whatsapp", de, texto)
    }
}
