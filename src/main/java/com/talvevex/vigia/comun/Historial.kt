package com.talvevex.vigia.comun

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Historial de sucesos (llamadas y mensajes avisados o cortados), el más nuevo primero.
 * Se guarda en las preferencias "historial" como una lista JSON de los últimos 200.
 */
object Historial {
    private const val MAXIMO = 200

    private fun preferencias(ctx: Context) = ctx.getSharedPreferences("historial", Context.MODE_PRIVATE)

    private fun leer(ctx: Context): JSONArray = try {
        JSONArray(preferencias(ctx).getString("sucesos", "[]"))
    } catch (e: Exception) { JSONArray() }

    @Synchronized
    fun anadir(ctx: Context, s: Suceso) {
        val a = JSONArray().put(
            JSONObject().put("id", s.id).put("cuando", s.cuando).put("tipo", s.tipo).put("de", s.de)
                .put("nivel", s.nivel).put("titulo", s.titulo).put("detalle", s.detalle).put("texto", s.texto)
        )
        val antes = leer(ctx)
        for (i in 0 until minOf(antes.length(), MAXIMO - 1)) a.put(antes.get(i))
        preferencias(ctx).edit().putString("sucesos", a.toString()).apply()
    }

    fun lista(ctx: Context): List<Suceso> {
        val a = leer(ctx)
        return (0 until a.length()).mapNotNull { i ->
            a.optJSONObject(i)?.let {
                Suceso(
                    it.optLong("id"), it.optLong("cuando"), it.optString("tipo"), it.optString("de"),
                    it.optString("nivel"), it.optString("titulo"), it.optString("detalle"), it.optString("texto"),
                )
            }
        }
    }

    @Synchronized
    fun borrarTodo(ctx: Context) {
        preferencias(ctx).edit().remove("sucesos").apply()
    }
}
