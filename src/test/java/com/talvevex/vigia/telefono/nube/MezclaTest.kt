package com.talvevex.vigia.telefono.nube

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Las reglas de la mezcla de tres vías entre la agenda del móvil, la copia de la nube y la base de la última vez. */
class MezclaTest {
    private fun p(nombre: String, vararg telefonos: String, favorito: Boolean = false) = Persona(nombre, telefonos.toList(), emptyList(), favorito)
    private fun mapa(vararg ps: Persona) = ps.associateBy { it.clave }

    @Test
    fun laPrimeraVezSeUnenLosDosLados() {
        val r = Mezcla.mezclar(
            mapa(p("Ana", "600111222", favorito = true), p("Luis", "611222333")),
            mapa(p("ana ", "+34 600 111 222", "699000111"), p("Marta", "622333444")),
            null,
        )
        // Ana, en los dos: los teléfonos de ambos sin repetir, con el nombre y el favorito del móvil.
        assertEquals(p("Ana", "600111222", "699000111", favorito = true), r.final["ana"])
        assertEquals(listOf("Marta"), r.crearEnMovil.map { it.nombre })
        assertEquals(listOf("ana"), r.cambiarEnMovil.map { it.clave })
        assertTrue(r.borrarDelMovil.isEmpty())
        assertTrue(r.subir)
    }

    @Test
    fun conBaseGanaElLadoQueHaCambiadoYSeUnenSiCambianLosDos() {
        val base = mapa(p("Ana", "600111222"), p("Luis", "611222333"), p("Marta", "622333444"), p("Sara", "633444555"))
        val r = Mezcla.mezclar(
            // En el móvil: Luis cambia de teléfono, Sara se borra y Marta también cambia.
            mapa(p("Ana", "600111222"), p("Luis", "611999999"), p("Marta", "622333444", "688000000")),
            // En la nube: Ana se borra y Marta cambia por su lado; Sara sigue igual.
            mapa(p("Luis", "611222333"), p("Marta", "622333444", "677000000"), p("Sara", "633444555")),
            base,
        )
        assertEquals(listOf("luis", "marta"), r.final.keys.sorted())
        assertEquals(p("Luis", "611999999"), r.final["luis"])
        assertEquals(p("Marta", "622333444", "688000000", "677000000"), r.final["marta"])
        assertEquals(listOf("ana"), r.borrarDelMovil)
        assertEquals(listOf("marta"), r.cambiarEnMovil.map { it.clave })
        assertTrue(r.subir)

        // Sin cambios en ningún lado no se sube nada.
        assertFalse(Mezcla.mezclar(base, base, base).subir)
    }

    @Test
    fun conDemasiadosBorradosNoSeBorraNinguno() {
        val muchos = (1..11).map { p("Persona $it", "6000000%02d".format(it)) }
        val base = mapa(*muchos.toTypedArray())
        val r = Mezcla.mezclar(base, emptyMap(), base)
        assertTrue(r.borrarDelMovil.isEmpty())
        assertEquals(base, r.final)
        assertTrue(r.subir)
        // Diez sí se borran.
        val diez = mapa(*muchos.take(10).toTypedArray())
        assertEquals(10, Mezcla.mezclar(diez, emptyMap(), diez).borrarDelMovil.size)
    }
}
