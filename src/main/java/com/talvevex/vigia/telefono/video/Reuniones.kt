package com.talvevex.vigia.telefono.video

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.CalendarContract
import androidx.core.app.NotificationCompat
import com.talvevex.vigia.comun.Agenda
import com.talvevex.vigia.comun.AppVigia
import com.talvevex.vigia.comun.Familia
import com.talvevex.vigia.telefono.R
import java.text.DateFormat
import java.util.Date
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reuniones, lado teléfono: mandar y recibir invitaciones de reunión. Cada
 * invitación viaja cifrada entre números Vigía como mensaje con `k = reunion`.
 * Al recibir, la invitación va a la app Calendario por difusión local, se
 * avisa al usuario y se reenvía a tus PCs vinculados.
 */
object Reuniones {

    const val ENVIAR = "com.talvevex.vigia.telefono.ENVIAR_INVITACION"
    const val INVITACION = "com.talvevex.vigia.calendario.INVITACION"
    private const val PERMISO = "com.talvevex.vigia.permission.COMPARTIR"
    private const val CALENDARIO = "com.talvevex.vigia.calendario"

    const val INVITACION_ENVIADA = "com.talvevex.vigia.calendario.INVITACION_ENVIADA"

    // Campos de un evento que se conservan.
    private val CAMPOS = listOf(
        "uid", "titulo", "inicio", "fin", "url", "ics",
        "invitados", "descripcion", "lugar", "notas", "borrado",
    )

    /** Deja solo los campos conocidos (descarta `de`, `k`…), con uid y título por defecto. */
    private fun limpiar(m: JSONObject): JSONObject = JSONObject().apply {
        CAMPOS.forEach { c -> if (m.has(c)) put(c, m.get(c)) }
        if (optString("uid").isBlank()) put("uid", UUID.randomUUID().toString())
        // Titles are cut to 200 characters, and a blank title becomes "Reunión".
        put("titulo", optString("titulo").take(200).ifBlank { "Reunión" })
        // An `ics` longer than 30 000 characters is dropped instead of truncated, so a partial
        // calendar file never travels.
        if (optString("ics").length > 30_000) remove("ics")
        // A `url` that LlamadaGrupo.leerEnlace rejects is removed, so only links it accepts reach
        // recipients or the Join action.
        if (LlamadaGrupo.leerEnlace(optString("url")) == null) remove("url")
    }

    /**
     * Manda la invitación [evento] a cada invitado (campo `numero`). Devuelve
     * los números a los que se logró entregar. Salta los números cuya clave es
     * la tuya (no te mandas invitación a ti mismo).
     */
    fun mandar(ctx: Context, evento: JSONObject): List<String> {
        // The caller's object is never modified, and limpiar drops keys such as `de` and `k` that
        // a PC message may carry.
        val e = limpiar(evento)
        val yo = Enlaces.clave(Directorio.miNumero(ctx))
        val invitados = e.optJSONArray("invitados") ?: JSONArray()
        val enviados = ArrayList<String>()
        // At most the first 100 entries are tried. Entries that are not objects are skipped.
        for (i in 0 until minOf(invitados.length(), 100)) {
            val num = invitados.optJSONObject(i)?.optString("numero")?.trim() ?: continue
            // Numbers are compared by Enlaces.clave, so a differently written form of your own
            // number is still skipped.
            if (num.isBlank() || Enlaces.clave(num) == yo) continue
            // Each recipient gets a fresh copy, so the `k` marker never lands in `e`.
            val payload = JSONObject(e.toString()).put("k", "reunion")
            // Only numbers whose send returned true are reported back. A failed one is just left
            // out.
            if (MensajeCifrado.enviar(ctx, num, "", null, payload)) enviados.add(num)
        }
        return enviados
    }

    /** Mensaje cifrado desde tu PC vinculado: crear reunión, o pedir datos. */
    fun delPc(ctx: Context, pc: Enlace, m: JSONObject) {
        when (m.optString("k")) {
            "reunion" -> {
                val e = limpiar(m)
                val enviados = mandar(ctx, e)
                MensajeCifrado.enviarA(
                    ctx, pc, "", null,
                    JSONObject().put("k", "reunion-ok").put("uid", e.optString("uid"))
                        .put("enviados", JSONArray(enviados)),
                )
                // `de = yo` is added after sending, so the mark exists only in the local
                // Calendario copy. No notification is shown for your own meeting.
                aCalendario(ctx, e.put("de", "yo"))
            }
            "pc-pedir" -> PcVinculado.mandarDatos(ctx, pc)
        }
    }

    /** Invitación entrante de [numero]: al Calendario, con aviso, y a los PCs. */
    fun recibida(ctx: Context, numero: String, m: JSONObject) {
        // `de` is set after limpiar, which would otherwise discard it.
        val e = limpiar(m).put("de", numero)
        aCalendario(ctx, e, avisar = true)
        // The `k` marker goes on a copy, leaving `e` as delivered to Calendario.
        PcVinculado.aTodos(ctx, JSONObject(e.toString()).put("k", "reunion"))
    }

    private fun calendarioInstalado(ctx: Context) =
        Familia.instalada(ctx, AppVigia.CALENDARIO)

    /** Entrega por difusión al Calendario si está instalado; con [avisar], además notifica. */
    private fun aCalendario(ctx: Context, e: JSONObject, avisar: Boolean = false) {
        // If Calendario is missing, nothing is broadcast, but the notification below is still
        // shown.
        if (calendarioInstalado(ctx)) {
            // La difusión va solo al paquete del Calendario y exige el permiso de la familia.
            val pkg = Familia.paqueteDe(ctx, AppVigia.CALENDARIO)
            ctx.sendBroadcast(
                Intent(INVITACION).setPackage(pkg).putExtra("evento", e.toString()),
                PERMISO,
            )
        }
        if (avisar) aviso(ctx, e)
    }

    private fun aviso(ctx: Context, e: JSONObject) {
        Timbre.canales(ctx)
        // Falls back to the raw number when Agenda has no name.
        val de = e.optString("de").let { Agenda.nombre(ctx, it) ?: it }
        val inicio = e.optLong("inicio", 0L)
        // A missing or non-positive `inicio` leaves the date out of the text.
        val cuando = if (inicio > 0)
            DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                .format(Date(inicio)) else ""
        // The ID stays in 7200–8223. Example: a hash with low bits 0x005 gives 7205. The same uid
        // always updates the same notification.
        val id = (e.optString("uid").hashCode() and 0x3FF) + 7200
        val b = NotificationCompat.Builder(ctx, "video_avisos")
            .setSmallIcon(R.drawable.ic_telefono)
            .setContentTitle("📅 ${e.optString("titulo")}")
            .setContentText("$de te invita" + if (cuando.isNotBlank()) " · $cuando" else "")
            .setAutoCancel(true)
        val url = e.optString("url")
        if (url.isNotBlank()) {
            val pi = PendingIntent.getActivity(
                ctx, id,
                Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(ctx.packageName)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            b.addAction(0, "Unirse", pi).setContentIntent(pi)
        }
        // Acción para añadir la reunión al calendario del sistema.
        val cal = Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
            .putExtra(CalendarContract.Events.TITLE, e.optString("titulo"))
            .putExtra(
                CalendarContract.Events.DESCRIPTION,
                if (url.isNotBlank()) "Videollamada cifrada de Vigía: $url" else ""
            )
            .putExtra(CalendarContract.Events.EVENT_LOCATION, "Videollamada de Vigía")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (inicio > 0) cal.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, inicio)
        val fin = e.optLong("fin", 0L)
        if (fin > 0) cal.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, fin)
        // Request code id + 1 keeps this PendingIntent separate from the Join one. The two share
        // the notification but carry different intents.
        b.addAction(
            0, "Añadir al calendario",
            PendingIntent.getActivity(
                ctx, id + 1, cal,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        )
        // If posting is refused, the invitation has already been delivered above. Only the notice
        // is lost.
        try {
            ctx.getSystemService(NotificationManager::class.java).notify(id, b.build())
        } catch (_: SecurityException) {
        }
    }
}
