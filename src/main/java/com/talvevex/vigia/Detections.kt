/*
 * Keeps a newest-first JSON array of detection records in SharedPreferences under one key: add
 * prepends and trims, all parses it back, countBy filters it, clear deletes it. Stored JSON that
 * fails to parse is treated as an empty list.
 */
package com.talvevex.vigia

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

// Registro de amenazas detectadas. Se guarda una lista acotada.
object Detections {
    data class Item(val kind: String, val title: String, val detail: String, val time: Long)

    private const val PREFS_NAME = "vigia"
    private const val KEY = "detections"
    private const val MAX = 100

    /**
     * Synchronized so two concurrent adds cannot both read the old list and lose one entry.
     */
    @Synchronized
    fun add(ctx: Context, kind: String, title: String, detail: String) {
        val prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val arr = try { JSONArray(prefs.getString(KEY, "[]")) } catch (e: Exception) { JSONArray() }
        val entry = JSONObject().apply {
            put("k", kind); put("t", title); put("d", detail); put("ts", System.currentTimeMillis())
        }
        // The new entry goes first, then old ones are copied until MAX is reached, so with 100
        // stored the oldest is dropped.
        val out = JSONArray().apply {
            put(entry)
            for (i in 0 until arr.length()) {
                if (length() >= MAX) break
                put(arr.get(i))
            }
        }
        prefs.edit().putString(KEY, out.toString()).apply()
    }

    // Más recientes primero.
    fun all(ctx: Context): List<Item> {
        val prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val arr = try { JSONArray(prefs.getString(KEY, "[]")) } catch (e: Exception) { JSONArray() }
        val out = mutableListOf<Item>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // optString and optLong give an empty string or 0 for missing fields instead of
            // throwing.
            out.add(Item(o.optString("k"), o.optString("t"), o.optString("d"), o.optLong("ts")))
        }
        return out
    }

    // Cuántas amenazas de un tipo determinado se han detectado.
    fun countBy(ctx: Context, kind: String): Int = all(ctx).count { it.kind == kind }

    fun clear(ctx: Context) {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().remove(KEY).apply()
    }
}
