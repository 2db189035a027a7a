/*
 * Posts high-priority alerts through one notification channel. warn recreates the channel before
 * every post, so it works even if ensureChannel was never called, and it silently drops the alert
 * when posting throws SecurityException.
 */
package com.talvevex.vigia

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/** Notificaciones de aviso de Vigia. */
object Notifier {

    private const val CHANNEL = "vigia_alertas"

    fun ensureChannel(ctx: Context) {
        val ch = NotificationChannel(
            CHANNEL,
            "Alertas de Vigía",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply { description = "Avisos de llamadas, SMS y enlaces sospechosos" }
        // Creating a channel whose id already exists does not duplicate it, so repeated calls are
        // fine; the !! throws if the service is absent.
        ctx.getSystemService(NotificationManager::class.java)!!.createNotificationChannel(ch)
    }

    fun warn(ctx: Context, title: String, text: String, id: Int) {
        ensureChannel(ctx)
        val n = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_vigia)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .build()
        // notify throws SecurityException when notification permission is not granted; the alert
        // is then lost without any error.
        try {
            NotificationManagerCompat.from(ctx).notify(id, n)
        } catch (_: SecurityException) {
        }
    }
}
