package com.talvevex.vigia

import android.app.Application
import android.content.Context

/**
 * Objeto de la aplicación: prepara cuentas, listas, canales de aviso y
 * tareas programadas, y engancha el filtro adicional de llamadas.
 */
class VigiaApp : Application() {

    override fun onCreate() {
        super.onCreate()

        // Identidad de la cuenta de nube: agente y rótulo del equipo.
        val version = version(this)
        // For example, version name 1.0.0 gives "Vigia/1.0.0 (Android)".
        com.talvevex.vigia.nube.CuentaPluma.agente = "Vigia/$version (Android)"
        com.talvevex.vigia.nube.CuentaPluma.equipo = "Vigía · Android"

        com.talvevex.vigia.correo.Cuentas.iniciar(this)
        com.talvevex.vigia.nube.ListasNube.iniciar(this)
        com.talvevex.vigia.correo.Avisos.canales(this)
        com.talvevex.vigia.correo.Vigilante.programar(this)
        com.talvevex.vigia.calendario.Avisos.canales(this)
        com.talvevex.vigia.calendario.Sincro.programar(this)
        com.talvevex.vigia.calendario.Alarma.programar(this)

        // Filtro adicional de llamadas: solo con licencia de pago. Avisa de
        // las llamadas sospechosas y devuelve si hay que bloquearlas.
        com.talvevex.vigia.telefono.FiltroLlamadas.filtroAdicional = { ctx, numero ->
            if (!com.talvevex.vigia.Licensing.paidActive(ctx)) {
                // false means the call is not blocked, so unpaid installs never block through this
                // path.
                false
            } else {
                // A hidden number reaches evaluate() as null.
                val v = com.talvevex.vigia.CallGuard.evaluate(ctx, numero)
                if (v.spam) {
                    com.talvevex.vigia.Detections.add(
                        ctx, "llamada", numero ?: "Número oculto", v.reason
                    )
                    com.talvevex.vigia.Notifier.warn(
                        ctx, "Llamada sospechosa", "${numero ?: "Número oculto"} · ${v.reason}", 1002
                    )
                }
                // The block decision is returned whether or not the call was flagged as spam.
                v.block
            }
        }
    }

    companion object {
        /** Nombre de versión de la app, con 1.0.0 si algo falla. */
        fun version(ctx: Context): String = try {
            // The (String, Int) overload of getPackageInfo is deprecated on newer API levels.
            @Suppress("DEPRECATION")
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "1.0.0"
        } catch (e: Exception) {
            "1.0.0"
        }
    }
}
