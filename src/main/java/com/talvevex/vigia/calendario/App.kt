/*
 * Runs at each process start: labels CuentaPluma's agent and device name with the app version,
 * creates the notification channels, then schedules sync and the event alarms.
 */
package com.talvevex.vigia.calendario

import android.app.Application
import android.content.Context
import com.talvevex.vigia.nube.CuentaPluma

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        CuentaPluma.agente = "VigiaCalendario/${version(this)} (Android)"
        CuentaPluma.equipo = "Vigía Calendario · Android"
        // Notifications are posted only to these channels, so they must exist before anything is
        // posted.
        Avisos.canales(this)
        Sincro.programar(this)
        Alarma.programar(this)
    }

    companion object {
        /** Versión de la app, o "0" si no se puede leer. */
        fun version(ctx: Context): String =
            try { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "0" }
            catch (e: Exception) { "0" }
    }
}
