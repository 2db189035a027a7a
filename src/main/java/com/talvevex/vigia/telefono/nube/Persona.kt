package com.talvevex.vigia.telefono.nube

import com.talvevex.vigia.comun.estafas.Numeros

/**
 * Un contacto en forma canónica e independiente del almacén (Android o nube), para poder compararlos
 * y mezclarlos. [clave] es el nombre normalizado, común a los dos almacenes.
 */
data class Persona(
    val nombre: String,
    val telefonos: List<String>,
    val correos: List<String>,
    val favorito: Boolean,
) {
    /**
     * Recomputed on every read; for example, "  Casa   Norte " gives "casa norte".
     */
    val clave: String get() = claveDe(nombre)

    /** Huella de los datos (nombre, teléfonos, correos y favorito): si cambia, hay que actualizar el otro almacén. */
    fun huella(): String = listOf(
        nombre.trim(),
        telefonos.map { Numeros.clave(it) }.sorted().joinToString(","),
        correos.map { it.trim().lowercase() }.sorted().joinToString(","),
        favorito.toString(),
    ).joinToString("|")

    companion object {
        /** Clave de emparejamiento por nombre normalizado, común a los dos almacenes. */
        fun claveDe(nombre: String): String = nombre.trim().lowercase().replace(Regex("\\s+"), " ")

        /**
         * Une a y b: mezcla teléfonos y correos de ambos sin repetidos. El nombre y el
         * favorito se quedan con los de `a`.
         */
        fun unir(a: Persona, b: Persona): Persona {
            // distinctBy keeps the first occurrence, so a's spelling of a repeated number is kept.
            val tels = (a.telefonos + b.telefonos).distinctBy { Numeros.clave(it) }
            // Los correos se comparan ignorando sólo mayúsculas y espacios, sin tocar la dirección.
            val cors = (a.correos + b.correos).distinctBy { it.trim().lowercase() }
            // Mezcla calls unir(p, g), so the phone's name and favorite win over Google's.
            return Persona(
                a.nombre, tels, cors,
                a.favorito,
            )
        }
    }
}
