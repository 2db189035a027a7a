package com.talvevex.vigia.comun

/**
 * Un suceso registrado. El `tipo` es la categoría, `de` es sobre quién va,
 * `texto` es su explicación y `cuando` marca el momento.
 */
data class Suceso(
    val id: Long,
    val cuando: Long,
    val tipo: String,
    val de: String,
    val nivel: String,
    val titulo: String,
    val detalle: String,
    val texto: String = ""
)
