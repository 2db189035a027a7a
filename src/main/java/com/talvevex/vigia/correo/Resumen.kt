package com.talvevex.vigia.correo

import org.json.JSONObject

/** Lo justo para pintar la lista, más si trae adjuntos y el comienzo del texto.
 *  El análisis (nivel y aviso, si se llegó a hacer) va guardado a la par.
 *  nivel = -1 significa que aún NO se analizó. */
data class Resumen(
    val uid: Long,
    val nombre: String,
    val correo: String,
    val asunto: String,
    val fecha: Long,
    val leido: Boolean,
    val adjuntos: Boolean,
    val fragmento: String = "",
    val nivel: Int = -1,
    val aviso: String = "",
) {
    /** El nombre si lo hay; si el emisor no se dio a conocer, la dirección entera. */
    val visible: String get() = nombre.ifBlank { correo }

    /**
     * These keys must match those read in de().
     */
    fun json(): JSONObject = JSONObject()
        .put("uid", uid).put("nombre", nombre).put("correo", correo)
        .put("asunto", asunto).put("fecha", fecha).put("leido", leido)
        .put("adjuntos", adjuntos).put("fragmento", fragmento)
        .put("nivel", nivel).put("aviso", aviso)

    companion object {
        // Only uid is required, and getLong throws if it is missing. A missing nivel reads as -1,
        // so the message is analyzed again.
        fun de(o: JSONObject) = Resumen(
            o.getLong("uid"), o.optString("nombre"), o.optString("correo"), o.optString("asunto"),
            o.optLong("fecha"), o.optBoolean("leido"), o.optBoolean("adjuntos"), o.optString("fragmento"),
            o.optInt("nivel", -1), o.optString("aviso")
        )
    }
}
