/*
 * Checks the risk levels that Numeros.evaluar gives by prefix and by its two flags, and how
 * Identificador.ajustar combines an Identidad with that result. Neither Android nor the server is
 * needed.
 */
package com.talvevex.vigia.comun

import com.talvevex.vigia.comun.estafas.Numeros
import com.talvevex.vigia.comun.estafas.Riesgo
import org.junit.Assert.assertEquals
import org.junit.Test

class NumerosTest {

    @Test
    fun riesgoDeUnNumero() {
        assertEquals(Riesgo.SOSPECHOSO, Numeros.evaluar("806 12 34 56", false, false).riesgo)
        assertEquals(Riesgo.SOSPECHOSO, Numeros.evaluar("0034 905 123 456", false, false).riesgo)
        assertEquals(Riesgo.SOSPECHOSO, Numeros.evaluar("+222 12 34 56 78", false, false).riesgo)
        assertEquals(Riesgo.BAJO, Numeros.evaluar("+44 20 7946 0000", false, false).riesgo)
        assertEquals(Riesgo.NINGUNO, Numeros.evaluar("600 11 22 33", false, false).riesgo)
        // The same premium-rate number as the first case drops to NINGUNO when the second argument
        // is true, so that flag overrides the prefix rule.
        assertEquals(Riesgo.NINGUNO, Numeros.evaluar("806 12 34 56", true, false).riesgo)
        // With both flags true, an otherwise harmless mobile number becomes PELIGROSO.
        assertEquals(Riesgo.PELIGROSO, Numeros.evaluar("600 11 22 33", true, true).riesgo)
        // A null number gives BAJO, not NINGUNO.
        assertEquals(Riesgo.BAJO, Numeros.evaluar(null, false, false).riesgo)
    }

    @Test
    fun unNumeroAvisadoComoEstafaSubeASospechoso() {
        val normal = Numeros.evaluar("600 11 22 33", false, false)
        // An "avisado" identity with fourth value 7 lifts NINGUNO to SOSPECHOSO, unless ajustar's
        // last argument is true. An "empresa" identity with 0 leaves the risk unchanged.
        val avisado = Identidad(null, null, "avisado", 7)
        assertEquals(Riesgo.SOSPECHOSO, Identificador.ajustar(normal, avisado, false).riesgo)
        assertEquals(Riesgo.NINGUNO, Identificador.ajustar(normal, avisado, true).riesgo)
        assertEquals(Riesgo.NINGUNO, Identificador.ajustar(normal, Identidad("Tienda", null, "empresa", 0), false).riesgo)
    }
}
