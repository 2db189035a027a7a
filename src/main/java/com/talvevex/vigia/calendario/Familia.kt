package com.talvevex.vigia.calendario

import android.content.Context
import android.content.Intent
import com.talvevex.vigia.comun.AppVigia
import com.talvevex.vigia.nube.Evento

/**
 * Comunicación con las otras apps de Vigía instaladas.
 */
object Familia {

    const val INVITAR_CORREO = "com.talvevex.vigia.correo.ENVIAR_INVITACION"
    const val PAQUETE_CORREO = "com.talvevex.vigia.correo"

    fun telefono(ctx: Context): Boolean = com.talvevex.vigia.comun.Familia.instalada(ctx, AppVigia.TELEFONO)
    fun correo(ctx: Context): Boolean = com.talvevex.vigia.comun.Familia.instalada(ctx, AppVigia.CORREO)

    /**
     * Manda la invitación por la app de teléfono si está instalada y hay algún
     * asistente con número.
     */
    fun invitarPorVigia(ctx: Context, e: Evento): Boolean {
        if (!telefono(ctx)) return false
        // Only attendees with a phone number can be reached through the phone app.
        if (!e.asistentes.any { it.telefono.isNotEmpty() }) return false
        // Delivered only to the phone app's package, and only to receivers holding the COMPARTIR
        // permission.
        ctx.sendBroadcast(Intent("com.talvevex.vigia.telefono.ENVIAR_INVITACION").setPackage(com.talvevex.vigia.comun.Familia.paqueteDe(ctx, AppVigia.TELEFONO))
            .putExtra("evento", e.invitacion().toString()), "com.talvevex.vigia.permission.COMPARTIR")
        return true
    }

    /**
     * Manda la invitación por la app de correo a los asistentes con correo y sin
     * teléfono; devuelve a cuántos.
     */
    fun invitarPorCorreo(ctx: Context, e: Evento): Int {
        // Attendees with a phone number are excluded; this path covers those reachable by mail
        // alone.
        val correos = e.asistentes
            .filter { it.correo.isNotEmpty() && it.telefono.isEmpty() }
            .map { it.correo }
        // Returns 0 both when the mail app is missing and when nobody qualifies.
        if (!correo(ctx) || correos.isEmpty()) return 0
        ctx.sendBroadcast(Intent(INVITAR_CORREO).setPackage(com.talvevex.vigia.comun.Familia.paqueteDe(ctx, AppVigia.CORREO))
            .putExtra("evento", e.json().toString())
            .putStringArrayListExtra("correos", ArrayList(correos)), "com.talvevex.vigia.permission.COMPARTIR")
        return correos.size
    }

    /** Cuántas invitaciones se han mandado ya, o -1 si no consta. */
    fun enviadas(ctx: Context, uid: String): Int =
        ctx.getSharedPreferences("enviadas", Context.MODE_PRIVATE).getInt(uid, -1)
}
