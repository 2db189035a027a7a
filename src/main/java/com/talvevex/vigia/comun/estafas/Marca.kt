package com.talvevex.vigia.comun.estafas

/**
 * Una marca (organización) a proteger: [nombre], [titulos], dominios
 * oficiales ([dominios]) y locuciones de [texto].
 */
data class Marca(
    val nombre: String,
    val titulos: List<String>,
    val dominios: List<String>,
    val texto: List<String> = emptyList()
)
