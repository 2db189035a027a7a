/*
 * Numeros.evaluar's result; consejo stays empty for contacts and ordinary national numbers.
 */
package com.talvevex.vigia.comun.estafas

data class VeredictoNumero(
    val riesgo: Riesgo,
    // Explicación del riesgo
    val motivo: String,
    val consejo: String = ""
)
