/*
 * Posts mail notifications on two channels: default importance for new mail and high importance
 * for scams, dangerous attachments and payment fraud. canales must run before avisar, since on
 * Android 8 and later a notice sent to an unregistered channel is not shown.
 */
package com.talvevex.vigia.correo

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/** Notificaciones de correo, en canales diferentes según qué sean. */
object Avisos {

    const val NUEVO = "nuevo"        // correo nuevo
    const val PELIGRO = "peligro"    // posible estafa / adjunto peligroso / riesgo de fraude

    /** Crea los canales (idempotente). */
    fun canales(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        // Creating a channel that already exists only updates its name and description, so
        // repeated calls keep the importance the user has chosen.
        nm.createNotificationChannel(NotificationChannel(NUEVO, "Correo nuevo", NotificationManager.IMPORTANCE_DEFAULT))
        nm.createNotificationChannel(NotificationChannel(PELIGRO, "Correos peligrosos",
            NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Estafas, adjuntos peligrosos y fraudes con pagos que Vigía Correo ha encontrado."
        })
    }

    /** Muestra un aviso si las notificaciones están activadas. */
    fun avisar(ctx: Context, id: Int, canal: String, titulo: String, texto: String) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        if (!nm.areNotificationsEnabled()) return
        // Request code 0 with FLAG_UPDATE_CURRENT means every notice shares one PendingIntent that
        // opens the main screen.
        val abrir = PendingIntent.getActivity(ctx, 0,
            Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val n = Notification.Builder(ctx, canal)
            .setSmallIcon(R.drawable.ic_correo)
            .setContentTitle(titulo)
            .setContentText(texto)
            .setStyle(Notification.BigTextStyle().bigText(texto))
            .setContentIntent(abrir)
            .setAutoCancel(true)
            .build()
        // Posting again with the same id replaces the earlier notice.
        nm.notify(id, n)
    }
}
