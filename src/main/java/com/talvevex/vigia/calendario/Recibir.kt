package com.talvevex.vigia.calendario

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.talvevex.vigia.nube.AgendaVigia
import com.talvevex.vigia.nube.Evento
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max
import org.json.JSONObject

/**
 * Receptor interno del calendario: guarda los eventos añadidos y las
 * invitaciones recibidas, y apunta cuántos envíos salieron de una invitación.
 */
class Recibir : BroadcastReceiver() {
    override fun onReceive(ctx: Context, i: Intent) {
        //   INVITACION_ENVIADA = cuántos destinatarios aceptaron el envío
        //   INVITACION         = invitación recibida: se guarda y se avisa
        //   ANADIR             = evento añadido: solo se guarda
        when (i.action) {
            "com.talvevex.vigia.calendario.INVITACION_ENVIADA" -> {
                // Without a uid, nothing is recorded and listeners are not notified.
                val uid = i.getStringExtra("uid") ?: return
                // puede llegar como lista o como array de texto
                val n = i.getStringArrayListExtra("enviados")?.size
                    ?: i.getStringArrayExtra("enviados")?.size ?: 0
                ctx.getSharedPreferences("enviadas", Context.MODE_PRIVATE).edit()
                    .putInt(uid, n).apply()
                Almacen.oyentes.forEach { it() }
                return
            }
            "com.talvevex.vigia.calendario.INVITACION", "com.talvevex.vigia.calendario.ANADIR" -> {
                // A missing «evento» extra or malformed JSON drops the broadcast without saving
                // anything.
                val ev = runCatching { JSONObject(i.getStringExtra("evento") ?: return) }.getOrNull() ?: return
                val invitacion = i.action == "com.talvevex.vigia.calendario.INVITACION"
                val nuevo = if (invitacion) Evento.deInvitacion(ev)
                    else Evento.de(ev)?.let { it.copy(actualizado = max(it.actualizado, 1L)) }
                var e = nuevo ?: return
                // la lápida manda: si la reunión ya está cancelada, no revive
                val vieja = Almacen.todos(ctx).firstOrNull { it.uid == e.uid }
                // A stored tombstone is revived only by a live version with a strictly higher
                // «actualizado».
                if (vieja != null && vieja.borrado && !e.borrado && e.actualizado <= vieja.actualizado) return
                if (vieja != null) {
                    // conserva el aviso ya dado; un borrado o una versión más
                    // nueva queda por delante de la guardada
                    e = e.copy(
                        aviso = vieja.aviso,
                        actualizado = if (!e.borrado && e.actualizado <= vieja.actualizado) e.actualizado
                            else max(e.actualizado, vieja.actualizado + 1),
                    )
                }
                Almacen.recibir(ctx, e)
                if (invitacion) {
                    val quien = e.de.ifEmpty { e.organizador }
                    // si las últimas 9 cifras coinciden con un teléfono de la agenda, se usa su nombre
                    val nombreOrg = AgendaVigia.todos(ctx).firstOrNull {
                        // The last 9 digits are compared, so prefixes and formatting are ignored;
                        // numbers shorter than 9 digits are compared whole.
                        it.telefonos.any { t -> t.filter(Char::isDigit).takeLast(9) == quien.filter(Char::isDigit).takeLast(9) }
                    }?.nombre ?: quien
                    // The Spanish locale is fixed, so day and month names do not follow the device
                    // language.
                    val cuando = SimpleDateFormat("EEEE d MMM, HH:mm", Locale("es", "ES")).format(Date(e.inicio))
                    val titulo = if (e.borrado) "Reunión cancelada" else "Invitación de ${nombreOrg.ifEmpty { "un contacto" }}"
                    Avisos.avisar(ctx, Avisos.INVITACIONES, e, titulo,
                        "${e.titulo} · $cuando · llegó cifrada por Vigía")
                }
            }
            else -> return
        }
    }
}
