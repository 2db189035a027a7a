package com.talvevex.vigia.telefono.video

import android.content.Context
import android.content.SharedPreferences
import com.talvevex.vigia.nube.CuentaPluma
import java.net.URLDecoder
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * PCs vinculados por QR: el QR del visor lleva el id y la clave pública
 * del PC, y opcionalmente su nombre.
 * Formato del QR: vigia-pc:<id>.<pubB64url>.<nombreurl>
 */
object PcVinculado {

    private const val PREFIJO = "vigia-pc:"
    private fun preferencias(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("video_pcs", Context.MODE_PRIVATE)

    /** Todos los PCs vinculados. */
    fun todos(ctx: Context): List<Enlace> = try {
        // A missing, corrupt or unreadable stored list yields an empty list instead of throwing,
        // so one bad entry hides every PC.
        val arr = JSONArray(preferencias(ctx).getString("pcs", "[]"))
        (0 until arr.length()).map { arr.getJSONObject(it) }
            .map { Enlace(it.getString("i"), it.getString("p"), "", it.optString("n"), p2p = true) }
    } catch (_: Exception) { emptyList() }

    fun porId(ctx: Context, id: String): Enlace? = todos(ctx).firstOrNull { it.id == id }

    private fun guardar(ctx: Context, l: List<Enlace>) {
        preferencias(ctx).edit().putString("pcs", JSONArray(
            l.map { JSONObject().put("i", it.id).put("p", it.pub).put("n", it.nombre) }).toString()).apply()
    }

    fun quitar(ctx: Context, id: String) = guardar(ctx, todos(ctx).filter { it.id != id })

    /** El QR lleva qué PC es, su clave pública y su nombre. */
    fun leer(texto: String): Enlace? {
        if (!texto.startsWith(PREFIJO)) return null
        // With limit 3, any dots inside the name stay in the third part.
        val partes = texto.removePrefix(PREFIJO).split(".", limit = 3)
        if (partes.size < 2) return null
        val id = partes[0]
        // Standard Base64 becomes unpadded URL-safe Base64, so a key in either alphabet gives the
        // same stored key and hash check.
        val pub = partes[1].trimEnd('=').replace('+', '-').replace('/', '_')
        // El id debe ser el hash de esa clave
        if (!id.matches(Regex("^[0-9a-f]{32}$")) || Identidad.idDe(pub) != id) return null
        // A name that fails to decode is kept raw, then cut to 40 characters. A missing or blank
        // name becomes "PC".
        val nombre = partes.getOrNull(2)
            ?.let { runCatching { URLDecoder.decode(it, "UTF-8") }.getOrDefault(it) }
            ?.take(40) ?: "PC"
        return Enlace(id, pub, "", nombre.ifBlank { "PC" }, p2p = true)
    }

    /**
     * Vincular = guardar + mandarle mis datos a ese PC en un hilo aparte.
     */
    fun vincular(ctx: Context, pc: Enlace) {
        // Linking the same id again replaces the old entry and moves it to the end.
        guardar(ctx, todos(ctx).filter { it.id != pc.id } + pc)
        // The application context keeps the thread from holding the caller.
        val app = ctx.applicationContext
        thread(name = "vigia-pc") { mandarDatos(app, pc) }
    }

    /** Manda mis datos (usuario, nombre, agenda, calendario y cuentas) a un PC. */
    fun mandarDatos(ctx: Context, pc: Enlace): Boolean {
        val cmd = JSONObject().put("k", "pc-vinculado")
            .put("u", CuentaVigia.usuario(ctx)).put("nombre", Enlaces.miNombre(ctx))
        CuentaPluma.todo(ctx)?.let {
            cmd.put("agenda", JSONObject().put("codigo", it.optString("codigo"))
                .put("clave", it.optString("clave")))
            // El calendario, si lo hay.
            it.optJSONObject("calendario")?.let { cal -> cmd.put("calendario", cal) }
            // Y las cuentas, si las hay.
            it.optJSONObject("cuentas")?.let { cu -> cmd.put("cuentas", cu) }
        }
        return MensajeCifrado.enviarA(ctx, pc, "", null, cmd)
    }

    /** Mandato a todos mis PCs vinculados.
     *  Cada uno recibe su copia del JSON. */
    fun aTodos(ctx: Context, extra: JSONObject) {
        // Each send gets its own parsed copy, so changes made for one PC never reach the next.
        todos(ctx).forEach { pc ->
            MensajeCifrado.enviarA(ctx, pc, "", null, JSONObject(extra.toString()))
        }
    }
}
