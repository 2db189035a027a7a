/*
 * Checks that `License.verify` rejects a well-shaped but unsigned code and malformed codes, each
 * with its own message. It also checks that a rejected code stored through `Licensing.save` does
 * not make `Licensing.active` true.
 */
package com.talvevex.vigia

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LicenciaTest {
    private val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test
    fun unCodigoInventadoSeRechazaYNoActiva() {
        // The code has the expected prefix and three dot-separated parts, so it passes the format
        // check and fails only at signature verification.
        val inventado = "MNK1.eyJlZCI6InZpZ2lhX3BybyIsInBsIjoibGlmZSJ9.AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA"
        assertEquals(License.Result.Error("La licencia no está firmada por Acme Labs"), License.verify(inventado))
        // Storing the code is allowed, but activation must still check the signature.
        Licensing.save(ctx, inventado)
        assertFalse(Licensing.active(ctx))
    }

    @Test
    fun formatoIncorrecto() {
        val esperado = License.Result.Error("El código de licencia no tiene el formato correcto")
        // Null, a wrong prefix and four parts all give the same format error, before any signature
        // check.
        assertEquals(esperado, License.verify(null))
        assertEquals(esperado, License.verify("MNK2.a.b"))
        assertEquals(esperado, License.verify("MNK1.a.b.c"))
    }
}
