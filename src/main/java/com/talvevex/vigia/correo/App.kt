package com.talvevex.vigia.correo

import android.app.Application
import android.content.Context
import com.talvevex.vigia.nube.CuentaPluma
import com.talvevex.vigia.nube.ListasNube

/** Punto de entrada: configura la Pluma y arranca lo demás. */
class App : Application() {
    override fun onCreate() {
        super.onCreate()

        // Agente y nombre del equipo para la Pluma.
        CuentaPluma.agente = "VigiaCorreo/${version(this)} (Android)"
        CuentaPluma.equipo = "Vigía Correo · Android"

        // Cuentas, listas, canales de aviso y vigilancia.
        Cuentas.iniciar(this)
        ListasNube.iniciar(this)
        Avisos.canales(this)
        // Arranque repeats this scheduling on boot.
        Vigilante.programar(this)
    }

    companion object {
        /** Versión de la app (versionName). */
        fun version(ctx: Context): String = try {
            // A missing package or a null versionName both give "0", so the agent string always
            // has a version.
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "0"
        } catch (e: Exception) { "0" }
    }
}
