/*
 * Keeps a foreground service running while the phone is available for video calls or is in one,
 * with two flags, esperando and enLlamada, deciding its notification, its foreground types and
 * when it stops. The companion helpers send one action per intent, and onStartCommand handles each
 * action by updating the flags and re-posting notification ID through primerPlano. Availability
 * takes the signal hold with Senal.mantener and gives it back with Senal.soltar, and esperando
 * keeps these calls paired. Ending availability or ending a call stops the service only when the
 * other state is also off.
 */
package com.talvevex.vigia.telefono.video

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.talvevex.vigia.telefono.R
import kotlin.concurrent.thread

/**
 * Servicio de primer plano de videollamadas. Dos estados:
 *
 *   · **espera** — el modo disponible: mantiene la señal viva y sostiene la
 *     notificación de primer plano.
 *   · **en llamada** — añade los tipos de micrófono y cámara si hay permiso.
 */
class ServicioVideo : Service() {

    /**
     * True while this service holds the signal through Senal.mantener; every release path checks
     * and clears it first, so soltar is never called without a matching mantener.
     */
    private var esperando = false
    /**
     * Set by LLAMADA and cleared only by FIN; while it is true, PARAR and the 90 s timeout keep
     * the service running instead of stopping it.
     */
    private var enLlamada = false
    /** Whether the call in progress uses the camera, so a re-post keeps its foreground types. */
    private var conCamara = false
    /**
     * Main-thread handler used only for the 90 s availability timeout in DESPERTAR.
     */
    private val principal = Handler(Looper.getMainLooper())

    // Al volver la red, reintenta la señal ya.
    private val red = object : ConnectivityManager.NetworkCallback() {
        // Fires when a default network becomes available, so the signal reconnects without waiting
        // for its own retry.
        override fun onAvailable(network: Network) {
            Senal.reintentarYa()
        }
    }

    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CANAL, "Videollamadas: disponible", NotificationManager.IMPORTANCE_MIN)
                .apply { setShowBadge(false) }
        )
        // If registration fails, the exception is swallowed and the service still runs, only
        // without immediate retries when the network returns.
        try {
            getSystemService(ConnectivityManager::class.java)
                .registerDefaultNetworkCallback(red)
        } catch (_: Exception) {
        }
    }

    private fun aviso(texto: String): Notification {
        // Both branches use request code 9 with FLAG_UPDATE_CURRENT. Each call replaces the tap
        // target: the screen of the call in progress (group or 1:1), the launcher otherwise.
        val pi = if (enLlamada)
            PendingIntent.getActivity(
                this, 9, Intent(this, if (LlamadaGrupo.activa()) LlamadaGrupoActivity::class.java else VideoActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        else
            PendingIntent.getActivity(
                this, 9, packageManager.getLaunchIntentForPackage(packageName),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        // Notificación silenciosa y persistente.
        return NotificationCompat.Builder(this, CANAL)
            .setSmallIcon(R.drawable.ic_telefono)
            .setContentTitle("Vigía Teléfono")
            .setContentText(texto)
            .setOngoing(true).setSilent(true)
            .setContentIntent(pi)
            .build()
    }

    private fun tiene(p: String) =
        ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED

    /**
     * Worked case: on API 34 during a call with camera and both permissions granted, tipo is
     * SPECIAL_USE | MICROPHONE | CAMERA. In standby on API 31 it is DATA_SYNC alone, and below API
     * 30 no type is passed.
     */
    private fun primerPlano(llamada: Boolean, camara: Boolean) {
        val texto = if (llamada) "🔒 Llamada cifrada de Vigía a Vigía en curso"
            else "Disponible para videollamadas cifradas"
        // Tipo base: specialUse desde API 34, dataSync antes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            var tipo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            else
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            // Microphone and camera types are added only when their permission is granted. If
            // startForeground still throws with them, the catch posts the same notification with
            // the base type alone.
            if (llamada && tiene(Manifest.permission.RECORD_AUDIO))
                tipo = tipo or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            if (llamada && camara && tiene(Manifest.permission.CAMERA))
                tipo = tipo or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
            try {
                startForeground(ID, aviso(texto), tipo)
            } catch (e: Exception) {
                // Si no se admiten los tipos de micrófono o cámara: solo el tipo base.
                startForeground(
                    ID, aviso(texto),
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                    else ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                )
            }
        } else {
            startForeground(ID, aviso(texto))
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, which is what a START_STICKY restart delivers, is treated as ESPERA.
        when (intent?.action ?: ESPERA) {
            ESPERA -> {
                // Passes the current call state, so re-entering standby during a call keeps the
                // microphone and camera types and the in-call text.
                primerPlano(enLlamada, camara = conCamara)
                if (!esperando) {
                    esperando = true
                    Senal.mantener(this)
                    // Registro, latido, precalentado de ICE y del motor en segundo plano.
                    thread {
                        Directorio.registrar(applicationContext)
                        CuentaVigia.latido(applicationContext)
                        Senal.precalentarIce(applicationContext)
                        runCatching { Motor.fabrica(applicationContext) }
                    }
                    Push.asegurar(applicationContext)
                }
            }
            LLAMADA -> {
                enLlamada = true
                // Remembered so that later ESPERA, PARAR or DESPERTAR re-posts keep the camera
                // type for this call.
                conCamara = intent?.getBooleanExtra("camara", true) ?: true
                primerPlano(true, camara = conCamara)
            }
            // Drops availability, but an ongoing call keeps the service alive and re-posts the
            // in-call notification.
            PARAR -> {
                if (esperando) { esperando = false; Senal.soltar() }
                if (!enLlamada) stopSelf()
                else primerPlano(true, camara = conCamara)
            }
            // When the call ends, the service returns to the standby notification if availability
            // is held, and stops otherwise.
            FIN -> { enLlamada = false; if (esperando) primerPlano(false, false) else stopSelf() }
            // Works like ESPERA, except that when persistent standby is off the hold lasts only 90
            // s.
            DESPERTAR -> {
                primerPlano(enLlamada, camara = conCamara)
                if (!esperando) {
                    esperando = true
                    Senal.mantener(this)
                    // Sin espera persistente, la disponibilidad dura 90 s.
                    if (!AjustesVideo.espera(this)) {
                        // A 90 s release left from an earlier wake would end this one early.
                        principal.removeCallbacksAndMessages(null)
                        principal.postDelayed({
                            // Rechecked when the timer fires: if persistent standby was turned on
                            // meanwhile, or availability already ended, nothing is released here.
                            if (esperando && !AjustesVideo.espera(this)) {
                                esperando = false; Senal.soltar()
                                if (!enLlamada) stopSelf()
                            }
                        }, 90_000L)
                    }
                }
            }
        }
        // Asks the system to recreate the service after it is killed; the null intent then lands
        // in the ESPERA branch.
        return START_STICKY
    }

    override fun onDestroy() {
        // Releases a hold still in place when the system destroys the service, so the signal is
        // not kept alive by a dead service.
        if (esperando) { esperando = false; Senal.soltar() }
        try {
            getSystemService(ConnectivityManager::class.java)
                .unregisterNetworkCallback(red)
        } catch (_: Exception) {
        }
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val ESPERA = "espera"
        private const val LLAMADA = "llamada"
        private const val PARAR = "parar"
        private const val FIN = "fin"
        private const val DESPERTAR = "despertar"
        private const val ID = 7100
        private const val CANAL = "video_servicio"

        /** Sube el modo disponible (no-op si está desactivado). */
        fun arrancarEspera(ctx: Context) {
            // Does nothing when persistent standby is disabled in AjustesVideo.
            if (!AjustesVideo.espera(ctx)) return
            try {
                ContextCompat.startForegroundService(
                    ctx, Intent(ctx, ServicioVideo::class.java).setAction(ESPERA)
                )
            } catch (_: Exception) {
            }
        }

        /** Apaga el modo disponible. */
        fun pararEspera(ctx: Context) {
            try {
                // Uses startService rather than startForegroundService, because the PARAR branch
                // may stop the service without calling startForeground.
                ctx.startService(Intent(ctx, ServicioVideo::class.java).setAction(PARAR))
            } catch (_: Exception) {
            }
        }

        /** Reintenta la señal y levanta el modo disponible por un rato. */
        fun despertar(ctx: Context) {
            // Retries the signal at once, before the service has even handled DESPERTAR.
            Senal.reintentarYa()
            try {
                ContextCompat.startForegroundService(
                    ctx, Intent(ctx, ServicioVideo::class.java).setAction(DESPERTAR)
                )
            } catch (_: Exception) {
            }
        }

        fun enLlamada(ctx: Context, camara: Boolean) {
            try {
                ContextCompat.startForegroundService(
                    ctx, Intent(ctx, ServicioVideo::class.java)
                        .setAction(LLAMADA).putExtra("camara", camara)
                )
            } catch (_: Exception) {
            }
        }

        fun finLlamada(ctx: Context) {
            // Also a plain startService: FIN either re-posts the notification on a running service
            // or stops it.
            try { ctx.startService(Intent(ctx, ServicioVideo::class.java).setAction(FIN)) }
            catch (_: Exception) {}
        }
    }
}
