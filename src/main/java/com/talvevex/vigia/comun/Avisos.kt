package com.talvevex.vigia.comun

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * Notificaciones del sistema: dos canales —Estafas con vibración, Avisos suave—
 * y `notify` con chequeo de permiso (en API 33+ hace falta POST_NOTIFICATIONS).
 * Al tocar la notificación se abre el `Intent` que facilita el llamante.
 */
object Avisos {
    /**
     * Channel IDs persist on the device; renaming one creates a new channel and leaves the old one
     * behind.
     */
    private const val CANAL_ESTAFA = "vigia_estafa"
    private const val CANAL_AVISO = "vigia_aviso"

    private fun canales(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)!!
        // Once a channel exists, the user owns its importance and vibration, so changing them here
        // has no effect on devices that already have it.
        if (nm.getNotificationChannel(CANAL_ESTAFA) == null) {
            NotificationChannel(CANAL_ESTAFA, "Estafas", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Llamadas y mensajes que son una estafa casi seguro"
                enableVibration(true)
                // Pattern: no delay, 500 ms on, 200 ms off, 500 ms on.
                vibrationPattern = longArrayOf(0, 500, 200, 500)
            }.also { nm.createNotificationChannel(it) }
        }
        if (nm.getNotificationChannel(CANAL_AVISO) == null) {
            NotificationChannel(CANAL_AVISO, "Avisos", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "Llamadas y mensajes sospechosos"
            }.also { nm.createNotificationChannel(it) }
        }
    }

    /** ¿Se pueden mostrar notificaciones? (en API 33+ requiere el permiso POST_NOTIFICATIONS). */
    fun puede(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    /** Muestra un aviso. [grave] = estafa casi segura (canal con vibración). */
    fun avisar(
        ctx: Context, id: Int, grave: Boolean, titulo: String, texto: String,
        abrir: Intent?, icono: Int,
    ) {
        // Checked before canales, so no channel is created while notifications are not allowed.
        if (!puede(ctx)) return
        canales(ctx)
        val b = NotificationCompat.Builder(ctx, if (grave) CANAL_ESTAFA else CANAL_AVISO)
            .setSmallIcon(icono)
            .setContentTitle(titulo)
            .setContentText(texto)
            .setStyle(NotificationCompat.BigTextStyle().bigText(texto))
            .setPriority(if (grave) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(if (grave) NotificationCompat.CATEGORY_ALARM else NotificationCompat.CATEGORY_MESSAGE)
            .setColor(if (grave) 0xFFD32F2F.toInt() else 0xFFF9A825.toInt())
            .setAutoCancel(true)
        abrir?.let {
            // The request code is the notification id, so each id has its own PendingIntent.
            // Reusing an id replaces the earlier intent's extras through FLAG_UPDATE_CURRENT.
            b.setContentIntent(
                PendingIntent.getActivity(
                    ctx, id, it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
            )
        }
        // notify with an existing id replaces that notification instead of adding another.
        try { NotificationManagerCompat.from(ctx).notify(id, b.build()) }
        catch (_: SecurityException) { /* permiso revocado en caliente: se ignora */ }
    }
}
