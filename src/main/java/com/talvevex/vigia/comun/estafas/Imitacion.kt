package com.talvevex.vigia.comun.estafas

/**
 * Only nivel is required; the rest default to empty, null or false.
 */
data class Imitacion(
    val nivel: String,
    val marca: String = "",
    val motivos: List<String> = emptyList(),
    val dominio: String = "",
    val legitima: Marca? = null,
    val ip: Boolean = false
)
