package com.talvevex.vigia.telefono.nube

/**
 * Resultado de la mezcla de tres vías.
 *
 * - [final]: estado final de los contactos.
 * - [crearEnMovil]: contactos que no están en el móvil y hay que crear.
 * - [cambiarEnMovil]: contactos del móvil cuyos datos difieren del estado final.
 * - [borrarDelMovil]: claves de los contactos que hay que borrar del móvil.
 * - [subir]: true si el estado final difiere de lo que hay en Google.
 */
data class Resultado(
    val final: Map<String, Persona>,
    val crearEnMovil: List<Persona>,
    val cambiarEnMovil: List<Persona>,
    val borrarDelMovil: List<String>,
    val subir: Boolean,
)
