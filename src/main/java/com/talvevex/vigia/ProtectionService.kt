package com.talvevex.vigia

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import java.text.DateFormat
import java.util.Date
import kotlin.concurrent.thread

/**
 * Servicio de protección en primer plano: mantiene cargada la base de amenazas, vuelve a
 * poner la protección web si el usuario la dejó activada y muestra en su aviso fijo el
 * estado de la base.
 */
class ProtectionService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE else 0
            ServiceCompat.startForeground(this, NOTIF_ID, buildNotification(this), type)
        } catch (e: Exception) {
            Log.w(TAG, "No se pudo pasar a primer plano", e)
            running = false
            stopSelf()
            return START_NOT_STICKY
        }
        running = true
        val app = applicationContext
        // Leer la base puede tardar: fuera del hilo principal.
        thread(name = "vigia-proteccion") { Reputation.ensureLoaded(app) }
        WebShieldVpnService.restoreIfWanted(this)
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        super.onDestroy()
    }

    companion object {
        private const val TAG = "VigiaProteccion"
        private const val CHANNEL = "vigia_proteccion"
        private const val NOTIF_ID = 1001

        @Volatile var running = false
            private set

        /** Asegura que el servicio esté en marcha; llamarlo de nuevo no crea otro. */
        fun start(ctx: Context) {
            try {
                ContextCompat.startForegroundService(ctx, Intent(ctx, ProtectionService::class.java))
            } catch (e: Exception) {
                // Desde segundo plano Android puede negarlo; el siguiente arranque lo intentará.
                Log.w(TAG, "No se pudo arrancar la protección: ${e.message}")
            }
        }

        /** Tras una base nueva: la recarga y pone al día el aviso fijo. */
        fun refresh(ctx: Context) {
            Reputation.ensureLoaded(ctx)
            if (!running) return
            try {
                NotificationManagerCompat.from(ctx).notify(NOTIF_ID, buildNotification(ctx))
            } catch (_: SecurityException) {
            }
        }

        private fun buildNotification(ctx: Context): Notification {
            val ch = NotificationChannel(CHANNEL, "Protección de Vigía", NotificationManager.IMPORTANCE_LOW)
            ch.description = "Aviso fijo mientras Vigía protege el equipo"
            ch.setShowBadge(false)
            ctx.getSystemService(NotificationManager::class.java)!!.createNotificationChannel(ch)
            val open = PendingIntent.getActivity(ctx, 0, Intent(ctx, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            val last = ThreatFeeds.lastUpdate(ctx)
            val base = if (last == 0L) "Base de amenazas sin descargar"
            else "Base de amenazas: ${ThreatFeeds.count(ctx)} dominios · " +
                DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(last))
            return NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_vigia).setContentTitle("Vigía te protege")
                .setContentText(base).setContentIntent(open).setOngoing(true).setSilent(true)
                .setShowWhen(false).setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_SERVICE).build()
        }
    }
}
