/*
 * Checks that a domain reported with ListasNube.avisarDominio is not in the lookup at first and
 * turns up only after the next ListasNube.actualizar. The steps must run in order: start the test
 * server, call iniciar, pull once, report the domain, then pull again.
 */
package com.talvevex.vigia.nube

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.talvevex.vigia.ServidorPrueba
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AvisoDominioTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun unAvisoLlegaEnElSiguienteDelta() {
        ServidorPrueba.arrancar()
        ListasNube.iniciar(ctx)
        ListasNube.actualizar(ctx)
        assertNull(ListasNube.buscar("https://www.trampa-aviso.example/pagar"))

        assertTrue(ListasNube.avisarDominio(ctx, "Trampa-Aviso.example", "1.0"))
        ListasNube.actualizar(ctx)
        assertEquals("peligrosa" to "nube de Vigía", ListasNube.buscar("https://www.trampa-aviso.example/pagar"))
    }
}
