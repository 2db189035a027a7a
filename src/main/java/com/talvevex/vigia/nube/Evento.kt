package com.talvevex.vigia.nube

import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Un evento del calendario.
 *
 * [asistentes] (`invitados` en el JSON de [invitacion]) son las personas que
 * participan en la reunión.
 *
 * [video] es el enlace de la videollamada (ver [enlaceVideo]).
 *
 * Un borrado viaja como [borrado]=true para que el resto de los móviles lo
 * apliquen; no se quita el registro o el otro dispositivo nunca se enteraría.
 */
data class Evento(
    val uid: String = UUID.randomUUID().toString(),
    val tipo: String = "cita", // "cita" | "reunion" | "tarea"
    val titulo: String = "",
    val inicio: Long = 0L, // epoch millis
    val fin: Long = 0L,
    val todoElDia: Boolean = false,
    val lugar: String = "",
    val notas: String = "",
    val video: String = "",
    val organizador: String = "",
    val asistentes: List<Asistente> = emptyList(),
    // Solo tiene sentido en "tarea": indica si ya está hecha.
    val hecha: Boolean = false,
    val aviso: Int = 15, // minutos antes
    val actualizado: Long = System.currentTimeMillis(),
    val borrado: Boolean = false, // tombstone, ver KDoc
    // Quién mandó la invitación. Vacío en los eventos que no entraron por el
    // carril de invitaciones; solo se escribe en el JSON si tiene valor.
    val de: String = "",
) {
    val esReunion get() = tipo == "reunion"
    val esTarea get() = tipo == "tarea"

    /**
     * `de` is written only when non-empty; `de()` reads a missing key back as "", so the round
     * trip is unchanged.
     */
    fun json(): JSONObject = JSONObject()
        .put("uid", uid)
        .put("tipo", tipo)
        .put("titulo", titulo)
        .put("inicio", inicio)
        .put("fin", fin)
        .put("todoElDia", todoElDia)
        .put("lugar", lugar)
        .put("notas", notas)
        .put("video", video)
        .put("organizador", organizador)
        .put("asistentes", JSONArray().apply { asistentes.forEach { put(it.json()) } })
        .put("hecha", hecha)
        .put("aviso", aviso)
        .put("actualizado", actualizado)
        .put("borrado", borrado)
        .also { if (de.isNotEmpty()) it.put("de", de) }

    /**
     * La invitación que esta reunión manda a cada persona: los datos de la
     * reunión, la lista de invitados y el ICS armado con [Ics.escribir], con
     * METHOD REQUEST o CANCEL si el evento se borró.
     */
    fun invitacion(): JSONObject {
        // `nombre` is always present, while `numero` and `correo` appear only with a value. `de()`
        // reads this array back too, through `Asistente.de`.
        val invitados = JSONArray()
        for (a in asistentes) {
            invitados.put(JSONObject().put("nombre", a.nombre).apply {
                if (a.telefono.isNotEmpty()) put("numero", a.telefono)
                if (a.correo.isNotEmpty()) put("correo", a.correo)
            })
        }
        return JSONObject()
            .put("uid", uid)
            .put("titulo", titulo)
            .put("inicio", inicio)
            .put("fin", fin)
            .put("url", video)
            // METHOD + el uid estable: corregir manda un REQUEST con la misma
            // clave, borrar un CANCEL.
            .put("ics", Ics.escribir(this, if (borrado) "CANCEL" else "REQUEST"))
            .put("lugar", lugar)
            .put("notas", notas)
            .put("borrado", borrado)
            .put("invitados", invitados)
    }

    companion object {
        const val CITA = "cita"
        const val REUNION = "reunion"
        const val TAREA = "tarea"
        /**
         * 2592000000 ms is 30 days (30 × 24 × 3600 × 1000).
         */
        const val LAPIDA_MS = 2592000000L

        fun de(o: JSONObject): Evento? {
            val uid = o.optString("uid").trim()
            // The uid is trimmed. If it is empty or longer than 200 characters, the whole event is
            // rejected rather than repaired.
            if (uid.isEmpty() || uid.length > 200) return null
            val inicio = o.optLong("inicio", 0L)
            // An unknown or missing `tipo` becomes "cita" instead of discarding the event.
            val tipo = o.optString("tipo").let { if (it in listOf("cita", "reunion", "tarea")) it else "cita" }
            // Acepta tanto el JSON de json() ("asistentes") como el de
            // invitacion() ("invitados").
            val a = o.optJSONArray("asistentes") ?: o.optJSONArray("invitados")
            // `fin` never ends before `inicio`, and a missing `fin` gives a zero-length event.
            // Text fields are truncated, and a video link not of the exact `enlaceVideo` form is
            // dropped to "". A missing `actualizado` becomes 0.
            return Evento(
                uid = uid,
                tipo = tipo,
                titulo = o.optString("titulo").take(300),
                inicio = inicio,
                fin = o.optLong("fin", inicio).coerceAtLeast(inicio),
                todoElDia = o.optBoolean("todoElDia"),
                lugar = o.optString("lugar").take(300),
                notas = o.optString("notas").take(8000),
                video = (o.optString("video").ifEmpty { o.optString("url") }).take(500).let { if (esEnlaceVideo(it)) it else "" },
                organizador = o.optString("organizador"),
                asistentes = a?.let {
                    (0 until it.length()).mapNotNull { i -> it.optJSONObject(i)?.let(Asistente::de) }
                } ?: emptyList(),
                hecha = o.optBoolean("hecha"),
                aviso = o.optInt("aviso", 15),
                actualizado = o.optLong("actualizado", 0L),
                borrado = o.optBoolean("borrado"),
                de = o.optString("de"),
            )
        }

        /**
         * Convierte una invitación recibida en un evento interno de reunión
         * compartida. Se prefieren los datos del JSON; el ICS adjunto solo
         * completa las notas y el borrado, o sirve de evento si el JSON no
         * trae uno válido.
         */
        fun deInvitacion(o: JSONObject, ahora: Long = System.currentTimeMillis()): Evento? {
            // Only the first event of the ICS is used, and only when the text is non-empty.
            val ics = o.optString("ics").takeIf { it.isNotEmpty() }?.let(Ics::leer)?.firstOrNull()
            // Both paths stamp `actualizado` with `ahora`. The incoming copy therefore counts as
            // the latest local change, whatever the sender's clock said. A deletion from either
            // the JSON or the ICS wins.
            return de(o)?.let {
                it.copy(
                    tipo = "reunion",
                    notas = it.notas.ifEmpty { ics?.notas.orEmpty() },
                    actualizado = ahora,
                    borrado = it.borrado || ics?.borrado == true,
                )
            } ?: ics?.copy(tipo = "reunion", actualizado = ahora, de = o.optString("de"))
        }

        /**
         * Enlace nuevo de videollamada: 8 bytes aleatorios en hex como sala y
         * 16 en base64url como clave de sala en el fragmento (`#clave`), que no
         * viaja al servidor.
         */
        fun enlaceVideo(): String {
            // The fragment is the room key, so it comes from SecureRandom.
            val r = SecureRandom()
            val bytes = ByteArray(8).also { r.nextBytes(it) }
            // 8 bytes give 16 hex characters, and 16 bytes in unpadded base64url give 22
            // characters. These are exactly the `{16}` and `{22}` counts required by
            // `esEnlaceVideo`.
            val hex = bytes.joinToString("") { "%02x".format(it) }
            val clave = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(16).also(r::nextBytes))
            return "https://video.salas.example/r/$hex#$clave"
        }

        /** Forma exacta del enlace de [enlaceVideo], sin aceptar texto arbitrario. */
        fun esEnlaceVideo(u: String): Boolean =
            Regex("^https://video\\.salas\\.example/r/[0-9a-f]{16}#[A-Za-z0-9_-]{22}$").matches(u.trim())
    }
}
