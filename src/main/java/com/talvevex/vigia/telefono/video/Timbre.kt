package com.talvevex.vigia.telefono.video

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.talvevex.vigia.telefono.R

/**
 * Los avisos de Vigía Teléfono por internet: el canal "video_avisos", los avisos sueltos y el de una llamada
 * cifrada que suena (pantalla completa, con "Rechazar" hacia [AccionVideo]).
 */
object Timbre {
    const val CANAL = "video_avisos"
    private const val AVISO = 7050
    /** Llamada 1:1 y de grupo: cada una su aviso. */
    private const val LLAMADA = 7060
    private const val LLAMADA_GRUPO = 7061

    fun canales(ctx: Context) {
        ctx.getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CANAL, "Videollamadas y mensajes cifrados", NotificationManager.IMPORTANCE_HIGH)
        )
    }

    private fun publicar(ctx: Context, id: Int, b: NotificationCompat.Builder) {
        canales(ctx)
        try {
            ctx.getSystemService(NotificationManager::class.java).notify(id, b.build())
        } catch (_: SecurityException) {
        }
    }

    /** Un aviso de texto. */
    fun aviso(ctx: Context, texto: String) {
        publicar(ctx, AVISO, NotificationCompat.Builder(ctx, CANAL)
            .setSmallIcon(R.drawable.ic_telefono)
            .setContentTitle("Vigía Teléfono")
            .setContentText(texto)
            .setStyle(NotificationCompat.BigTextStyle().bigText(texto))
            .setAutoCancel(true))
    }

    /** Suena una llamada cifrada: abre su pantalla ([pantalla]) y deja rechazarla sin abrirla. */
    fun entrante(ctx: Context, nombre: String, video: Boolean, grupo: Boolean, pantalla: Intent) {
        val id = if (grupo) LLAMADA_GRUPO else LLAMADA
        val abrir = PendingIntent.getActivity(ctx, id, pantalla.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val rechazar = PendingIntent.getBroadcast(ctx, id,
            Intent(if (grupo) AccionVideo.RECHAZAR_GRUPO else AccionVideo.RECHAZAR).setPackage(ctx.packageName),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val que = if (grupo) "Llamada de grupo cifrada" else if (video) "Videollamada cifrada" else "Llamada cifrada"
        publicar(ctx, id, NotificationCompat.Builder(ctx, CANAL)
            .setSmallIcon(R.drawable.ic_telefono)
            .setContentTitle(nombre)
            .setContentText("🔒 $que de Vigía")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setOngoing(true)
            .setContentIntent(abrir)
            .setFullScreenIntent(abrir, true)
            .addAction(0, "Rechazar", rechazar))
    }

    /** Quita el aviso de la llamada que sonaba. */
    fun callar(ctx: Context, grupo: Boolean) {
        ctx.getSystemService(NotificationManager::class.java).cancel(if (grupo) LLAMADA_GRUPO else LLAMADA)
    }
}
