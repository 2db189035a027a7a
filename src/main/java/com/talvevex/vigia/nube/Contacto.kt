package com.talvevex.vigia.nube

/** Un contacto de la agenda: nombre, telefonos y correos (pueden ser varios). */
data class Contacto(
    val nombre: String,
    val telefonos: List<String>,
    val correos: List<String>,
    val favorito: Boolean = false
)
