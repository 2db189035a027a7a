package com.talvevex.vigia.telefono.video

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.talvevex.vigia.comun.Agenda
import com.talvevex.vigia.comun.AppVigia
import com.talvevex.vigia.comun.Familia
import java.util.UUID
import kotlin.concurrent.thread
import kotlin.math.abs
import org.json.JSONObject

/**
 * Mensajes de Vigía cifrados de extremo a extremo: el texto viaja dentro de un
 * [Sobre] cerrado con la llave del destinatario y se manda por [Senal].
 */
object MensajeCifrado {

    private const val TAG = "VigiaMensaje"

    /** Acción del broadcast con un mensaje cifrado ya abierto, para Vigía Mensajes. */
    const val RECIBIDO = "com.talvevex.vigia.mensajes.CIFRADO_RECIBIDO"

    /** Acción del broadcast con un control (acuse, escribiendo, borrar), para Vigía Mensajes. */
    const val CONTROL = "com.talvevex.vigia.mensajes.CONTROL_RECIBIDO"

    const val PERMISO = "com.talvevex.vigia.permission.COMPARTIR"

    const val MENSAJES = "com.talvevex.vigia.mensajes"

    /** Datos asociados que atan el sobre a remitente, destinatario y mid. */
    private fun ad(de: String, para: String, mid: String): ByteArray =
        "vigia-mensaje|$de|$para|$mid".toByteArray()

    /** Enlace al que va un mensaje para [numero], o null si no se encuentra. */
    fun destino(ctx: Context, numero: String): Enlace? {
        // Vigía numbers and "@" addresses are resolved with spaces removed. Anything else goes
        // through a directory search.
        return if (CuentaVigia.esNumeroVigia(numero) || numero.contains("@")) {
            Directorio.quien(ctx, numero.filterNot { it.isWhitespace() })
        } else Directorio.buscar(ctx, numero)
    }

    /** Manda un mensaje cifrado a [numero]; lo anota como detectado si aún no estaba. */
    fun enviar(
        ctx: Context,
        numero: String,
        texto: String,
        mid: String? = null,
        extra: JSONObject? = null,
    ): Boolean {
        val e = destino(ctx, numero) ?: return false
        if (Enlaces.todos(ctx).none { it.id == e.id }) {
            // Contacto nuevo: queda anotado con su nombre de la agenda.
            Enlaces.anadirDetectado(ctx, e.copy(nombre = Agenda.nombre(ctx, numero) ?: e.nombre))
        }
        return enviarA(ctx, e, texto, mid, extra)
    }

    /**
     * Manda el mensaje al enlace y a los otros equipos de ese contacto; salvo en
     * controles, deja además una copia en mis PCs.
     */
    fun enviarA(
        ctx: Context, e: Enlace, texto: String,
        mid: String? = null,
        extra: JSONObject? = null,
    ): Boolean {
        val mid = mid ?: UUID.randomUUID().toString()
        // The result reflects only the main link. Sends to the contact's other devices are not
        // counted.
        val ok = enviarUno(ctx, e, texto, mid, extra)
        // Sending to one of my own devices never fans out to other devices or PCs.
        if (Equipos.mios(ctx).any { it.id == e.id }) return ok // es mío: sin copias
        if (e.numero.isNotBlank()) {
            Equipos.refrescar(ctx, e)
            for (copia in Equipos.de(ctx, e))
                // Each device gets its own copy of extra.
                enviarUno(ctx, copia, texto, mid, extra?.let { JSONObject(it.toString()) })
            // Messages with "k" (controls, meetings) are not copied to my PCs.
            if (extra?.has("k") != true)
                copiaAMisPcs(ctx, "sale", e.numero, texto, mid, extra?.optLong("x", 0L) ?: 0L)
        }
        return ok
    }

    /** Manda a cada uno de mis equipos una copia cifrada del mensaje. */
    private fun copiaAMisPcs(
        ctx: Context, dir: String, con: String, texto: String, mid: String,
        caduca: Long = 0L,
    ) {
        Equipos.refrescarMios(ctx)
        val d = JSONObject().put("dir", dir).put("con", con).put("t", texto).put("mid", mid)
            .put("f", System.currentTimeMillis())
        if (caduca > 0L) d.put("x", caduca)
        for (puente in Equipos.mios(ctx))
            // The prefix plus at most 60 characters gives 62, which stays within the receiver's
            // 8..64 check. The text goes empty because the content travels inside "d".
            enviarUno(ctx, puente, "", "c-" + mid.take(60), JSONObject().put("k", "copia").put("d", d))
    }

    private fun enviarUno(
        ctx: Context, e: Enlace, texto: String,
        mid: String, extra: JSONObject?,
    ): Boolean {
        val m = JSONObject().put("t", texto)
            .put("n", Directorio.miNumero(ctx)).put("v", CuentaVigia.numero(ctx))
            .put("f", System.currentTimeMillis())
        // The reserved keys t, n, v and f always carry the sender's own values, whatever extra
        // holds.
        if (extra != null) for (k in extra.keys()) if (k !in setOf("t", "n", "v", "f")) m.put(k, extra.get(k))
        val cerrado = Sobre.cerrar(
            Identidad.deB64(e.pub), m.toString().toByteArray(),
            ad(Identidad.id(ctx), e.id, mid),
        )
        val paquete = JSONObject().put("tipo", "mensaje").put("mid", mid)
            .put("e", Identidad.b64(cerrado.efimera))
            .put("iv", Identidad.b64(cerrado.iv))
            .put("x", Identidad.b64(cerrado.cifrado))
        return Senal.enviarConectando(ctx, e.id, paquete)
    }

    /** Recuerda los últimos 500 mids para entregar cada mensaje una sola vez. */
    @Synchronized
    private fun yaVisto(ctx: Context, mid: String): Boolean {
        val sp = ctx.getSharedPreferences("video_mensajes", Context.MODE_PRIVATE)
        val vistos = (sp.getString("vistos", "") ?: "").split(',').filter { it.isNotBlank() }
        if (mid in vistos) return true
        // Keeps the newest 499 plus this one, so 500 at most. A mid pushed out of the list would
        // be delivered again.
        sp.edit().putString("vistos", (vistos.takeLast(499) + mid).joinToString(",")).apply()
        return false
    }

    fun recibido(ctx: Context, de: String, pub: String, c: JSONObject) {
        // The whole receive path runs off the caller's thread. Any exception is logged and the
        // message is lost.
        thread(name = "vigia-mensaje") {
            try {
                // mid con tamaño acotado; si no cuadra, se descarta.
                val mid = c.optString("mid")
                // A UUID string has 36 characters and fits this range.
                if (mid.length !in 8..64) return@thread
                val cerrado = Sobre.Cerrado(
                    Identidad.deB64(c.getString("e")),
                    Identidad.deB64(c.getString("iv")),
                    Identidad.deB64(c.getString("x")),
                )
                val claro = Sobre.abrir(
                    Identidad.semilla(ctx), Identidad.deB64(Identidad.pub(ctx)), cerrado,
                    ad(de, Identidad.id(ctx), mid),
                ) ?: return@thread
                // Checked only after the envelope opens, so a packet that fails to open cannot
                // mark its mid as seen and block the genuine message.
                if (yaVisto(ctx, mid)) return@thread
                val m = JSONObject(String(claro))
                val k = m.optString("k")

                // Un PC vinculado o uno de mis equipos, con el mismo id y la misma llave.
                var vinculado = PcVinculado.porId(ctx, de)?.takeIf { it.pub == pub }
                    ?: Equipos.mios(ctx).firstOrNull { it.id == de && it.pub == pub }
                // Only these kinds force a refresh of my devices. Anything else from an unknown
                // sender goes on to the contact checks.
                if (vinculado == null && k in setOf("copia", "reunion", "pc-pedir")) {
                    // Puede ser un equipo mío recién emparejado: se refresca y se vuelve a buscar.
                    Equipos.refrescarMios(ctx, true)
                    vinculado = Equipos.mios(ctx).firstOrNull { it.id == de && it.pub == pub }
                }
                // Messages from linked PCs or my own devices are never delivered as chat text.
                if (vinculado != null) {
                    if (k == "copia") copiaDelPc(ctx, m.optJSONObject("d"))
                    else Reuniones.delPc(ctx, vinculado, m)
                    return@thread
                }

                val n = m.optString("n")
                val v = m.optString("v")
                // A sender that cannot be tied to a number is dropped without delivery.
                val quien = quien(ctx, de, pub, n, v) ?: run {
                    Log.w(TAG, "mensaje de un móvil que no se pudo comprobar")
                    return@thread
                }

                // Con "k" no vacío no es un mensaje de texto sino una reunión o un control.
                if (k == "reunion") { Reuniones.recibida(ctx, quien, m); return@thread }
                if (k.isNotEmpty()) { control(ctx, quien, k, m); return@thread }

                val texto = m.optString("t")
                // A missing "f" falls back to the time of receipt, and a missing "x" to 0.
                entregar(ctx, quien, texto, m.optLong("f", System.currentTimeMillis()), mid, m.optLong("x"), m.optJSONObject("g"))

                // Los mensajes de grupo no se copian a mis PCs.
                if (m.optJSONObject("g") == null) copiaAMisPcs(ctx, "entra", quien, m.optString("t"), mid, m.optLong("x"))
            } catch (ex: Exception) {
                Log.w(TAG, "mensaje no válido", ex)
            }
        }
    }

    /**
     * Copia de un mensaje saliente que manda uno de mis PCs: se entrega a
     * Vigía Mensajes marcada como "saliente".
     */
    private fun copiaDelPc(ctx: Context, d: JSONObject?) {
        if (d == null || d.optString("dir") != "sale") return
        // Only outgoing copies are taken. "entra" copies are ignored.
        val con = d.optString("con"); if (con.isBlank()) return
        val mid = d.optString("mid")
        // The "pc-" prefix keeps these entries apart from the mids of messages received directly.
        if (mid.length !in 8..64 || yaVisto(ctx, "pc-$mid")) return
        if (!Familia.instalada(ctx, AppVigia.MENSAJES)) return
        // Reaches only the Vigía Mensajes package, and only if it holds PERMISO.
        ctx.sendBroadcast(
            Intent(RECIBIDO).setPackage(Familia.paqueteDe(ctx, AppVigia.MENSAJES))
                .putExtra("numero", con).putExtra("texto", d.optString("t"))
                .putExtra("fecha", d.optLong("f", System.currentTimeMillis()))
                .putExtra("mid", mid).putExtra("caduca", d.optLong("x"))
                .putExtra("saliente", true),
            PERMISO,
        )
    }

    /** El enlace es el remitente (mismo id y llave) o su equipo principal. */
    private fun esDe(ctx: Context, e: Enlace?, de: String, pub: String) =
        e != null && ((e.id == de && e.pub == pub) ||
            Equipos.principalDe(ctx, de, pub) == e.id)

    /** A quién le pertenece este móvil, o null si no se puede comprobar. */
    private fun quien(ctx: Context, de: String, pub: String, n: String, v: String): String? {
        // Known links (same id and same key) and devices answer before the declared n and v are
        // consulted.
        Enlaces.porId(ctx, de)?.takeIf { it.pub == pub }?.let { return it.numero }
        Equipos.comoContacto(ctx, de, pub)?.let { return it.numero }
        // Set by aceptar and returned once a lookup is accepted.
        var aceptado: String? = null

        // Acepta el enlace si es del remitente y lo anota como detectado.
        fun aceptar(d: Enlace?): Boolean {
            // This passes for the same id and key, or when this link is the sender's main device.
            if (!esDe(ctx, d, de, pub)) return false
            val nombre = Agenda.nombre(ctx, d!!.numero)
            Enlaces.anadirDetectado(ctx, d.copy(nombre = nombre ?: d.nombre))
            aceptado = d.numero; return true
        }
        // Primero por el número declarado, si tiene al menos 9 cifras.
        if ((n.count { it.isDigit() }) >= 9 &&
            Directorio.consultar(ctx, n)?.let(::aceptar) == true) return aceptado
        // Si no, por el número de Vigía declarado.
        if (CuentaVigia.esNumeroVigia(v) &&
            aceptar(Directorio.quien(ctx, v))) return aceptado
        // Neither the declared number (at least 9 digits, e.g. "612 345 678") nor the Vigía number
        // matched.
        return null
    }

    /** Reenvía a Vigía Mensajes los controles admitidos; "escribiendo" caduca a los 20 s. */
    private fun control(ctx: Context, numero: String, k: String, m: JSONObject) {
        // This check works both ways, so a clock 25 s ahead or behind drops it. An "f" that is
        // missing reads as 0 and is always dropped.
        if (k == "escribiendo" && abs(System.currentTimeMillis() - m.optLong("f")) > 20_000L) return
        // Any other kind is ignored silently.
        if (k !in setOf("acuse", "escribiendo", "borrar")) return
        if (!Familia.instalada(ctx, AppVigia.MENSAJES)) return
        ctx.sendBroadcast(
            Intent(CONTROL).setPackage(Familia.paqueteDe(ctx, AppVigia.MENSAJES))
                .putExtra("numero", numero).putExtra("k", k)
                .putExtra("datos", m.optJSONObject("d")?.toString() ?: "{}"),
            PERMISO,
        )
    }

    private fun entregar(ctx: Context, numero: String, texto: String, fecha: Long, mid: String, caduca: Long = 0L, grupo: JSONObject? = null) {
        if (Familia.instalada(ctx, AppVigia.MENSAJES)) {
            ctx.sendBroadcast(
                Intent(RECIBIDO).setPackage(Familia.paqueteDe(ctx, AppVigia.MENSAJES))
                    .putExtra("numero", numero).putExtra("texto", texto)
                    .putExtra("fecha", fecha).putExtra("mid", mid).putExtra("caduca", caduca)
                    .let { if (grupo != null) it.putExtra("grupo", grupo.toString()).putExtra("yo", Directorio.miNumero(ctx)) else it },
                PERMISO,
            )
            return
        }
        // Sin Vigía Mensajes: se muestra un aviso que invita a instalarlo.
        val quien = Agenda.nombre(ctx, numero) ?: numero
        // recibido runs on a worker thread, so the notice is posted to the main looper.
        Handler(Looper.getMainLooper()).post {
            // Texts carrying the attachment marker show a generic label instead.
            val t = if (texto.startsWith("\u0001vigia-adj:")) "📎 un archivo" else texto
            Timbre.aviso(ctx, "🔒 Mensaje cifrado de $quien: $t\n\nInstala Vigía Mensajes para verlos en conversación.")
        }
    }

}
