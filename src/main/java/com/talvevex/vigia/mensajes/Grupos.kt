package com.talvevex.vigia.mensajes

import android.content.Context
import android.os.Bundle
import android.provider.Telephony
import java.io.InputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Grupos de mensajería.
 *
 * Cada grupo tiene un id (16 hex), nombre, miembros y el hilo del sistema
 * en el que se guardan sus mensajes. Se guardan en preferencias locales.
 * Enviar a un grupo = enviar el mismo mensaje a cada miembro por separado.
 *
 * El grupo viaja con cada copia bajo el campo `g` del `extra` { id, n, m }:
 * quien la recibe crea o actualiza el grupo en su lado.
 */
object Grupos {

    /** Marca de "dirección" que identifica un hilo de grupo. */
    const val PREFIJO = "grupo:"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("grupos", Context.MODE_PRIVATE)

    /**
     * Numbers are compared by their last 9 digits, so formatting and country prefix don't matter:
     * "+34 600 12 34 56" and "600123456" both give "600123456".
     */
    private fun clave(n: String) = n.filter { it.isDigit() }.takeLast(9)

    fun esGrupo(direccion: String) = direccion.startsWith(PREFIJO)

    /** Todos los grupos guardados; los que no se pueden leer se omiten. */
    fun todos(ctx: Context): List<Grupo> = prefs(ctx).all.mapNotNull { (k, v) ->
        if (!k.startsWith("g_")) return@mapNotNull null
        // An entry that is not a string or has a missing field is caught and skipped.
        try {
            val o = JSONObject(v as String)
            val arr = o.getJSONArray("m")
            Grupo(
                k.removePrefix("g_"), o.getString("n"),
                (0 until arr.length()).map { arr.getString(it) },
                o.getLong("h"),
            )
        } catch (_: Exception) { null }
    }

    fun porId(ctx: Context, id: String) = todos(ctx).firstOrNull { it.id == id }

    fun porHilo(ctx: Context, hilo: Long) = todos(ctx).firstOrNull { it.hilo == hilo }

    fun porDireccion(ctx: Context, d: String) =
        if (esGrupo(d)) porId(ctx, d.removePrefix(PREFIJO)) else null

    private fun guardar(ctx: Context, g: Grupo) {
        prefs(ctx).edit().putString(
            "g_" + g.id,
            JSONObject().put("n", g.nombre)
                .put("m", JSONArray(g.miembros))
                .put("h", g.hilo).toString(),
        ).apply()
    }

    /** Hilo del sistema para el conjunto de miembros; 0 si no se puede obtener. */
    private fun hiloPara(ctx: Context, miembros: List<String>): Long = try {
        Telephony.Threads.getOrCreateThreadId(ctx, miembros.toSet())
    } catch (_: Exception) { 0L }

    /** Crea un grupo propio con los miembros dados, sin números repetidos. */
    fun crear(ctx: Context, nombre: String, miembros: List<String>): Grupo {
        val g = Grupo(
            id = java.util.UUID.randomUUID().toString().replace("-", "").take(16),
            nombre = nombre.trim().ifEmpty { "Grupo" },
            miembros = miembros.map { it.trim() }.distinctBy { clave(it) },
            hilo = hiloPara(ctx, miembros.map { it.trim() }.distinctBy { clave(it) }),
        )
        guardar(ctx, g)
        return g
    }

    fun salir(ctx: Context, g: Grupo) {
        prefs(ctx).edit().remove("g_" + g.id).apply()
    }

    private fun datosGrupo(g: Grupo) = JSONObject()
        .put("id", g.id).put("n", g.nombre).put("m", JSONArray(g.miembros))

    /** Envía `texto` + `adjuntos` a todos los miembros del grupo. */
    fun enviar(ctx: Context, g: Grupo, texto: String, adjuntos: List<Preparado>): Boolean {
        // A missing uri or a failed upload aborts the whole send before any member is contacted.
        val adj = adjuntos.map { a ->
            val origen = a.uri ?: return false
            ArchivosVigia.subir(ctx, origen, a.tipo, a.nombre) ?: return false
        }
        val cuerpo = if (adj.isEmpty()) texto else ArchivosVigia.codificar(texto, adj)
        // El grupo viaja con cada copia: quien la recibe crea el grupo en su lado.
        val gj = JSONObject().put("g", datosGrupo(g)).toString()
        // Every member's copy carries the same mid.
        val mid = java.util.UUID.randomUUID().toString()
        var algunoOk = false
        for (miembro in g.miembros) {
            val ok = try {
                val r = ctx.contentResolver.call(
                    ViaVigia.mensajeriaUri(ctx), "enviar", miembro,
                    Bundle().apply {
                        putString("texto", cuerpo); putString("mid", mid)
                        putString("extra", gj)
                    },
                )
                r?.getBoolean("ok") == true
            } catch (_: Exception) { false }
            if (ok) algunoOk = true
        }
        // Nothing is stored locally unless at least one member accepted the message.
        if (!algunoOk) return false
        // Una sola copia local del envío.
        val partes = mutableListOf<ParteMms>()
        val archivos = mutableMapOf<ParteMms, () -> InputStream?>()
        for (a in adjuntos) {
            val parte = ParteMms(a.tipo, a.nombre, ByteArray(0))
            partes += parte
            // The uri is non-null here, because the upload loop already returned on null. Parts go
            // out empty and their bytes are read later through this map, keyed by the part itself,
            // so two files with one name keep their own bytes.
            archivos[parte] = { ctx.contentResolver.openInputStream(a.uri!!) }
        }
        if (texto.isNotBlank())
            partes += ParteMms("text/plain", "text.txt",
                texto.toByteArray(Charsets.UTF_8), 106)
        // The member list is never empty here, because an empty group sends nothing and returns
        // above.
        val uri = Mms.guardar(ctx, Telephony.Sms.MESSAGE_TYPE_SENT, g.hilo,
            g.miembros.first(), partes, "G" + System.nanoTime(), null,
            System.currentTimeMillis(), true, flujos = archivos, otros = g.miembros.drop(1))
        uri?.lastPathSegment?.let { ctx.getSharedPreferences("cifrados", Context.MODE_PRIVATE)
            .edit().putBoolean("m$it", true).apply() }
        Extras.cambios++
        return true
    }

    /**
     * Registra una copia entrante de un grupo: guarda o actualiza el grupo
     * (`gj`) con el remitente (`de`) y sin tus números (`yo`), y guarda la
     * copia en MMS con la fecha de entrega (`fecha`).
     *
     * @return (hilo, nombre) para la notificación, o null si el id no es
     * válido, si el grupo ya existe y el remitente no es miembro, o no hay
     * nada que guardar.
     */
    fun recibido(
        ctx: Context, de: String, gj: JSONObject, yo: String,
        texto: String, archivos: List<ArchivosVigia.Archivo>, fecha: Long,
    ): Pair<Long, String>? {
        // The id must be 8 to 32 lowercase hex characters. crear makes 16.
        val id = gj.optString("id").takeIf { it.matches(Regex("^[0-9a-f]{8,32}$")) }
            ?: return null
        // At most the first 30 listed members are read.
        val miembros = gj.optJSONArray("m")?.let { a ->
            (0 until a.length().coerceAtMost(30)).map { a.getString(it) }
        } ?: emptyList()
        // de + miembros del sobre, sin repetidos y sin ti.
        val vistos = HashSet<String>()
        // Your own number is dropped and duplicates by clave are removed, keeping the first
        // spelling. The sender goes last, so a member already listed keeps its envelope form.
        val elenco = (miembros + de)
            .filterNot { clave(it) == clave(yo) && yo.isNotBlank() }
            .filter { vistos.add(clave(it)) }
            .filterNot { yo.isNotBlank() && clave(it) == clave(yo) }
        val previa = porId(ctx, id)
        // Un grupo existente solo lo actualiza uno de sus miembros.
        if (previa != null && previa.miembros.none { clave(it) == clave(de) }) return null
        val nombre = gj.optString("n").take(60).ifBlank { "Grupo" }
        // Si el grupo ya existe con hilo, se conserva; si no, se usa el hilo
        // de sus miembros.
        val hiloReal = previa?.hilo?.takeIf { it != 0L } ?: hiloPara(ctx, elenco)
        val grupo = Grupo(id, nombre, elenco, hiloReal)
        // The group is saved before the content is checked, so it is kept even when this returns
        // null below.
        guardar(ctx, grupo)
        // Partes MMS: los adjuntos bajados y el texto.
        val abiertos = archivos.mapNotNull { a ->
            ArchivosVigia.bajar(ctx, a)?.let { a to it }
        }
        val partes = abiertos.map { ParteMms(it.first.tipo, it.first.nombre, ByteArray(0)) } +
            (if (texto.isNotBlank()) listOf(ParteMms("text/plain", "text.txt",
                texto.toByteArray(Charsets.UTF_8), 106)) else emptyList())
        if (partes.isEmpty()) return null
        // Keyed by part, so two files with one name keep their own bytes.
        val archivosLocal = partes.zip(abiertos).associate { (p, a) -> p to { a.second.inputStream() } }
        val uri = Mms.guardar(ctx, Telephony.Sms.MESSAGE_TYPE_INBOX, grupo.hilo,
            de, partes, "G" + System.nanoTime(), null, fecha, false, flujos = archivosLocal,
            otros = grupo.miembros.filterNot { clave(it) == clave(de) })
        // The downloaded files are only read by Mms.guardar, so they can be deleted once it
        // returns.
        abiertos.forEach { it.second.delete() }
        uri?.lastPathSegment?.let { ctx.getSharedPreferences("cifrados", Context.MODE_PRIVATE)
            .edit().putBoolean("m$it", true).apply() }
        Extras.cambios++
        return grupo.hilo to grupo.nombre
    }
}
