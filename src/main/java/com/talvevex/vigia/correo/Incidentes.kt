/*
 * Logs incidents into a private preferences file as JSON strings: a newest-first list, per-type
 * counters and a bounded queue of seen keys that drops repeats. Only apuntar writes, and it is
 * synchronized on the object so the read-modify-write of all three strings cannot interleave
 * within the process. The readers rebuild data from the stored JSON and return an empty result if
 * it fails to parse.
 */
package com.talvevex.vigia.correo

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

object Incidentes {
    private fun sp(ctx: Context) =
        ctx.getSharedPreferences("incidentes", Context.MODE_PRIVATE)

    data class Uno(
        val cuando: Long,
        val tipo: String,
        val detalle: String,
        val dominio: String,
    )

    /**
     * Apunta un incidente solo la primera vez que se ve [clave].
     */
    @Synchronized
    fun apuntar(ctx: Context, clave: String, tipo: String, detalle: String, dominio: String) {
        val sp = sp(ctx)
        val visto = mutableListOf<String>()
        // The JSON queue wins when present; the old string set is read only when "vistos_fifo" is
        // missing. A malformed queue leaves visto empty, because the try block still yields a
        // non-null Unit.
        sp.getString("vistos_fifo", null)?.let {
            try {
                val a = JSONArray(it)
                for (i in 0 until a.length()) visto += a.getString(i)
            } catch (e: Exception) {}
        } ?: sp.getStringSet("vistos", emptySet())?.let { visto += it } // compatibilidad
        if (clave in visto) return
        val vieja = try { JSONArray(sp.getString("lista", "[]")) }
            catch (e: Exception) { JSONArray() }
        val nueva = JSONArray().put(
            JSONObject().put("c", System.currentTimeMillis()).put("t", tipo)
                .put("d", detalle.take(300)).put("o", dominio)
        )
        // The new entry goes first, followed by at most 199 old ones, so the list never exceeds
        // 200. With 200 stored, the oldest one is dropped.
        for (i in 0 until minOf(vieja.length(), 199)) nueva.put(vieja.get(i))
        val tot = try { JSONObject(sp.getString("totales", "{}")) }
            catch (e: Exception) { JSONObject() }
        // optInt gives 0 for an unseen type, so the first incident of a type stores 1.
        tot.put(tipo, tot.optInt(tipo) + 1)
        // Los vistos son una cola FIFO acotada a los últimos 500.
        visto += clave
        // With 501 keys, takeLast keeps the newest 500 and drops the first one added.
        val fifo = if (visto.size > 500) visto.takeLast(500) else visto
        val ja = JSONArray(); for (v in fifo) ja.put(v)
        sp.edit().putString("lista", nueva.toString())
            .putString("totales", tot.toString())
            .putString("vistos_fifo", ja.toString())
            .remove("vistos") // migración: ya migró arriba
            .apply()
    }

    fun lista(ctx: Context): List<Uno> = try {
        val a = JSONArray(sp(ctx).getString("lista", "[]"))
        (0 until a.length()).map {
            val o = a.getJSONObject(it)
            // A missing "o" becomes an empty string, but a missing "c", "t" or "d" throws and the
            // whole result becomes empty.
            Uno(o.getLong("c"), o.getString("t"), o.getString("d"), o.optString("o"))
        }
    } catch (e: Exception) { emptyList() }

    fun totales(ctx: Context): Map<String, Int> = try {
        val o = JSONObject(sp(ctx).getString("totales", "{}"))
        o.keys().asSequence().associateWith { o.getInt(it) }
    } catch (e: Exception) { emptyMap() }
}
