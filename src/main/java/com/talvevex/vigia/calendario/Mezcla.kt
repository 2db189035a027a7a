package com.talvevex.vigia.calendario

import com.talvevex.vigia.nube.Evento

/**
 * Mezcla última-escritura-gana del calendario: por cada uid se queda la
 * versión con el «actualizado» más alto, se descartan las lápidas viejas y
 * se ordena por inicio.
 */
object Mezcla {
    fun mezclar(a: Collection<Evento>, b: Collection<Evento>, ahora: Long = System.currentTimeMillis()): List<Evento> {
        val porId = mutableMapOf<String, Evento>()
        for (e in a + b) {
            val ya = porId[e.uid]
            // The comparison is strict, so on equal «actualizado» the first seen wins; «a» is
            // iterated before «b», so the local copy wins ties.
            if (ya == null || e.actualizado > ya.actualizado) porId[e.uid] = e
        }
        return porId.values
            .filter { !(it.borrado && ahora - it.actualizado >= Evento.LAPIDA_MS) } // lápidas se mueren a los 30 días
            .sortedBy { it.inicio }
    }
}
