package com.talvevex.vigia.comun.estafas

interface Listas {
    /**
     * Returns a non-null pair, so no match cannot be signalled by null.
     */
    fun buscar(raw: String): Pair<String, String>
}
