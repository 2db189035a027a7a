package com.talvevex.vigia.comun.estafas

/**
 * Una marca (organización) a proteger: nombre [n], títulos [t], dominios
 * oficiales [d] y locuciones de [texto].
 */
data class Marca(
    val n: String,
    val t: List<String>,
    val d: List<String>,
    val texto: List<String> = emptyList()
)
