/*
 * Posts calendar notifications for events. canales registers the two channels, avisar builds the
 * notification for an event, and abrir makes the tap intent that opens MainActivity on that event.
 * The notification id and the request codes come from the uid's hashCode. A later notice for the
 * same event therefore replaces the earlier one.
 */
package com.talvevex.vigia.calendario

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.talvevex.vigia.comun.AppVigia
import com.talvevex.vigia.nube.Evento

/**
 * Avisos del calendario.
 *
 * Dos canales: los avisos de citas con importancia alta; las invitaciones con la
 * normal.
 */
object Avisos {
    const val CITAS = "citas"
    const val INVITACIONES = "invitaciones"

    fun canales(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(NotificationChannel(
            CITAS, "Avisos de citas y reuniones", NotificationManager.IMPORTANCE_HIGH))
        nm.createNotificationChannel(NotificationChannel(
            INVITACIONES, "Invitaciones", NotificationManager.IMPORTANCE_DEFAULT))
    }

    /**
     * The request code is the uid's hash, or 0 for a null uid, so each event gets its own
     * PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras when the code already exists.
     */
    fun abrir(ctx: Context, uid: String?): PendingIntent {
        val i = Intent(ctx, MainActivity::class.java)
            .putExtra("uid", uid)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        return PendingIntent.getActivity(ctx, uid?.hashCode() ?: 0, i,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    fun avisar(ctx: Context, canal: String, e: Evento, titulo: String, texto: String) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        // Nothing is built or posted while the user has notifications turned off for the app.
        if (!nm.areNotificationsEnabled()) return

        // BigTextStyle lets the full text show when the notification is expanded.
        val n = Notification.Builder(ctx, canal)
            .setSmallIcon(R.drawable.ic_calendario)
            .setContentTitle(titulo)
            .setContentText(texto)
            .setStyle(Notification.BigTextStyle().bigText(texto))
            .setContentIntent(abrir(ctx, e.uid))
            .setAutoCancel(true)
        // Botón "Unirse" para los enlaces de videollamada; se abren con la app de
        // teléfono si está instalada.
        if (Evento.esEnlaceVideo(e.video)) {
            val i = Intent(Intent.ACTION_VIEW, Uri.parse(e.video))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The link is pinned to the phone app only when that app is installed. Otherwise any
            // app that handles the link can open it.
            if (Familia.telefono(ctx)) {
                i.setPackage(com.talvevex.vigia.comun.Familia
                    .paqueteDe(ctx, AppVigia.TELEFONO))
            }
            // The request code is the uid hash plus one, which keeps it apart from the tap
            // intent's code for the same event.
            n.addAction(Notification.Action.Builder(null, "Unirse",
                PendingIntent.getActivity(ctx, e.uid.hashCode() + 1, i,
                    PendingIntent.FLAG_IMMUTABLE)
            ).build())
        }
        nm.notify(e.uid.hashCode(), n.build())
    }
}
