package com.talvevex.vigia.comun

import android.content.Context
import android.content.SharedPreferences
import com.talvevex.vigia.comun.estafas.Numeros
import org.json.JSONArray
import org.json.JSONObject

/**
 * SPAM y COMERCIAL que el USUARIO marca a mano. Se guarda en local y
 * además se avisa a la comunidad.
 */
object Spam {
    const val SPAM = "spam"
    const val COMERCIAL = "comercial"

    class Marca(val numero: String, val tipo: String, val desde: Long)

    private fun preferencias(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("spam", Context.MODE_PRIVATE)

    /**
     * A null or blank number gives "", which every caller treats as no number.
     */
    private fun claveDe(n: String?): String = if (!n.isNullOrBlank()) Numeros.clave(n) else ""

    /**
     * Unreadable stored JSON reads as empty, and the next marcar overwrites it.
     */
    private fun mapa(ctx: Context): JSONObject = try {
        JSONObject(preferencias(ctx).getString("marcados", "{}")!!)
    } catch (e: Exception) { JSONObject() }

    /** Lo que el USUARIO marcó a mano para este número (null si no lo marcó). */
    fun marcaDe(ctx: Context, numero: String?): String? {
        val k = claveDe(numero); if (k.isEmpty()) return null
        return mapa(ctx).optJSONObject(k)?.optString("t")?.takeIf { it.isNotEmpty() }
    }

    /**
     * Tipo del número: lo que el usuario marcó a mano y,
     * si no, lo que dice de él la caché del Identificador.
     */
    fun tipoDe(ctx: Context, numero: String?): String? {
        // The user's own mark takes priority over the community cache.
        marcaDe(ctx, numero)?.let { return it }
        val id = Identificador.enCache(ctx, numero) ?: return null
        return when {
            id.esSpam -> SPAM
            id.esComercial -> COMERCIAL
            else -> null
        }
    }

    /**
     * Etiqueta de un número: lo marcó el usuario, o lo sabe la comunidad (caché),
     * o nada.
     */
    fun etiqueta(ctx: Context, numero: String?): String? {
        marcaDe(ctx, numero)?.let {
            return (if (it == SPAM) "Spam" else "Comercial") + " · lo marcaste tú"
        }
        val id = Identificador.enCache(ctx, numero) ?: return null
        return when {
            id.esSpam -> "Spam · avisado por ${id.avisosSpam} usuarios de Vigía"
            id.esComercial -> "Comercial · avisado por ${id.avisosComercial} usuarios de Vigía"
            else -> null
        }
    }

    /** Marca el número como SPAM o COMERCIAL: en local + aviso a la comunidad. */
    @Synchronized
    fun marcar(ctx: Context, numero: String, tipo: String) {
        val k = claveDe(numero); if (k.isEmpty()) return
        val m = mapa(ctx)
        // Replaces any earlier mark. "f" is the time lista sorts by, newest first.
        m.put(k, JSONObject().put("t", tipo).put("f", System.currentTimeMillis()))
        preferencias(ctx).edit().putString("marcados", m.toString()).apply()
        avisarNube(ctx, numero, tipo)
    }

    /** Quita la marca (desmarcar) y se lo avisamos a la comunidad. */
    @Synchronized
    fun quitar(ctx: Context, numero: String) {
        val k = claveDe(numero); if (k.isEmpty()) return
        val m = mapa(ctx)
        // With no previous mark nothing is saved and "no_molesto" is never sent.
        if (m.remove(k) == null) return
        preferencias(ctx).edit().putString("marcados", m.toString()).apply()
        avisarNube(ctx, numero, "no_molesto")
    }

    fun lista(ctx: Context): List<Marca> {
        val m = mapa(ctx)
        return m.keys().asSequence().mapNotNull { k ->
            m.optJSONObject(k)?.let { Marca(k, it.optString("t"), it.optLong("f")) }
        }.sortedByDescending { it.desde }.toList()
    }

    fun avisarNube(ctx: Context, numero: String, tipo: String) {
        // When inactive, the notice is neither sent nor queued.
        if (!Identificador.activo(ctx)) return
        val app = ctx.applicationContext
        // The network call runs off the caller's thread, using the application context. A failure
        // queues it for reintentar; a success means the server is back, so the queue is resent.
        Thread {
            if (!Identificador.avisar(app, numero, tipo)) pendiente(app, numero, tipo) else reintentar(app)
        }.start()
    }

    // Cola de avisos fallidos; un número solo aparece una vez.
    @Synchronized private fun pendiente(ctx: Context, numero: String, tipo: String) {
        val a = pendientes(ctx)
        val n = JSONArray()
        // Any earlier entry for the same raw number is dropped, so the newest tipo wins.
        for (i in 0 until a.length()) a.optJSONObject(i)?.let { if (it.optString("n") != numero) n.put(it) }
        n.put(JSONObject().put("n", numero).put("t", tipo))
        preferencias(ctx).edit().putString("pendientes", n.toString()).apply()
    }
    private fun pendientes(ctx: Context): JSONArray = try {
        JSONArray(preferencias(ctx).getString("pendientes", "[]"))
    } catch (e: Exception) { JSONArray() }

    /** Reintenta los avisos pendientes. */
    fun reintentar(ctx: Context) {
        // The queue is read and cleared under one lock, so each entry is retried once. Failures
        // are queued again through pendiente.
        val a = synchronized(this) { pendientes(ctx).also {
            preferencias(ctx).edit().remove("pendientes").apply() } }
        for (i in 0 until a.length()) {
            val o = a.optJSONObject(i) ?: continue
            val n = o.optString("n"); val t = o.optString("t")
            if (!Identificador.avisar(ctx, n, t)) pendiente(ctx, n, t)
        }
    }
}
