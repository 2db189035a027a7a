/*
 * Opens a message from the mailbox and, unless it is in ENVIADOS, runs Proteccion.analizar on its
 * sender, subject, text, links, attachments, authentication and reply-to, using device contacts,
 * cloud lists and IBANs as context. A report above SEGURO is also logged with Incidentes.apuntar.
 * Any exception from these steps is caught by runCatching and returned as a failed Result.
 */
package com.talvevex.vigia.correo

import android.app.Activity
import com.talvevex.vigia.nube.ListasNube

internal fun abrirYAnalizarCorreo(
    cuenta: Cuenta,
    carpeta: Carpeta,
    resumen: Resumen,
    activity: Activity
): Result<Pair<Abierto, Informe?>> = runCatching {
    val abierto = Buzon.abrir(cuenta, carpeta, resumen.uid)
    // Messages in ENVIADOS are not analysed and return a null report.
    val informe = if (carpeta == Carpeta.ENVIADOS) {
        null
    } else {
        Proteccion.analizar(
            Entrada(
                abierto.resumen.nombre,
                abierto.resumen.correo,
                abierto.resumen.asunto,
                abierto.textoAnalisis,
                abierto.enlaces,
                abierto.adjuntos,
                abierto.autenticacion,
                abierto.responderA,
                cuenta.correo
            ),
            Motor.contactos(activity),
            ListasNube,
            IbansMovil(activity)
        ).also { informe ->
            if (informe.nivel > SEGURO) {
                Incidentes.apuntar(
                    activity,
                    "${cuenta.id}|${carpeta.name}|${resumen.uid}",
                    informe.tipo,
                    "${resumen.visible}: ${informe.titulo}",
                    Proteccion.dominioDe(resumen.correo)
                )
            }
        }
    }
    abierto to informe
}
