/*
 * Keeps a running score. Each sumar call adds p points, records a Motivo whose severity is ALTA
 * from 4 points, MEDIA from 2 and BAJA below that, and keeps any non-empty advice. fuertes becomes
 * true once a single call brings 4 or more points.
 */
package com.talvevex.vigia.comun.estafas

/** Acumulador interno de puntuación. */
internal class Analisis {
    var fuertes = false
    var puntos = 0
    val motivos = mutableListOf<Motivo>()
    val consejos = mutableListOf<String>()

    fun sumar(p: Int, texto: String, consejo: String) {
        val gravedad = when {
            p >= 4 -> Gravedad.ALTA
            p >= 2 -> Gravedad.MEDIA
            else -> Gravedad.BAJA
        }
        if (p >= 4) fuertes = true
        puntos += p
        motivos += Motivo(texto, gravedad, p)
        if (consejo.isNotEmpty()) consejos += consejo
    }
}
