package com.talvevex.vigia.comun.estafas

/**
 * Bundles a Marca with a compiled Regex and a sensible flag.
 */
internal data class MarcaTexto(val marca: Marca, val re: Regex, val sensible: Boolean)
