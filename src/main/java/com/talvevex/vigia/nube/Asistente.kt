package com.talvevex.vigia.nube

import org.json.JSONObject

/**
 * Un asistente o participante de una cita/reunión, con su correo y su
 * teléfono de contacto.
 */
data class Asistente(
    val nombre: String,
    val correo: String = "",
    val telefono: String = "",
    /** Estado del asistente; por defecto "pendiente". */
    val estado: String = "pendiente") {

    fun json(): JSONObject = JSONObject()
        .put("nombre", nombre).put("correo", correo).put("telefono", telefono).put("estado", estado)

    /** Lo que se muestra de este asistente en pantalla: el nombre si lo
     *  tiene, y si no el correo o el teléfono, lo que haya. */
    val visible: String get() = nombre.ifBlank { correo.ifBlank { telefono } }

    companion object {
        /**
         * Missing keys read as empty strings. An empty estado becomes "pendiente", and "numero" is
         * read only when "telefono" is empty; json() always writes "telefono".
         */
        fun de(o: JSONObject): Asistente = Asistente(
            nombre = o.optString("nombre"),
            correo = o.optString("correo"),
            // acepta la clave "telefono" y, si viene vacía, "numero".
            telefono = o.optString("telefono").ifEmpty { o.optString("numero") },
            estado = o.optString("estado").ifEmpty { "pendiente" })
    }
}
