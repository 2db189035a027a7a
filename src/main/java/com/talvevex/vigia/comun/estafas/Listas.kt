package com.talvevex.vigia.comun.estafas

fun interface Listas {
    /**
     * Returns (category, source) for a listed URL, or null when it is not listed.
     */
    fun buscar(raw: String): Pair<String, String>?
}
