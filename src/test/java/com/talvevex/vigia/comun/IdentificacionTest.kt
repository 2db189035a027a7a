/*
 * Checks that reports sent with Identificador.avisar come back from the test server on the next
 * consultar. A scam report raises the count, sets the scam flag, makes a logo available and lifts
 * the risk that ajustar returns. A name report becomes the number's name and type, and Agenda
 * shows that name. Each test starts ServidorPrueba first, because avisar, consultar and logo all
 * reach it.
 */
package com.talvevex.vigia.comun

import android.content.Context
import android.graphics.Bitmap
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.talvevex.vigia.ServidorPrueba
import com.talvevex.vigia.comun.estafas.Numeros
import com.talvevex.vigia.comun.estafas.Riesgo
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class IdentificacionTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun unAvisoCambiaLoQueDiceLaBaseDelNumero() {
        ServidorPrueba.arrancar()
        val numero = "+34 611 222 333"
        assertTrue(Identificador.avisar(ctx, numero, "estafa"))
        // A 4×4 bitmap compressed to PNG gives real image bytes to publish. The path carries only
        // the national digits, with no prefix or spaces, and logo must find it from the spaced
        // number with prefix.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        ServidorPrueba.publicar("https://servicio.example/v1/logo/611222333", png.toByteArray())

        // fresco = true is passed so the answer includes the report that was just sent.
        val id = Identificador.consultar(ctx, numero, fresco = true)!!
        assertEquals(1, id.avisosEstafa)
        assertTrue(id.esEstafa)
        assertNotNull(Identificador.logo(ctx, numero))
        // On its own, an ordinary mobile number scores NINGUNO (see NumerosTest). The single scam
        // report is what lifts it to SOSPECHOSO here.
        val riesgo = Identificador.ajustar(Numeros.evaluar(numero, false, false), id, false).riesgo
        assertEquals(Riesgo.SOSPECHOSO, riesgo)
    }

    @Test
    fun elNombreAvisadoLoDaElServidor() {
        ServidorPrueba.arrancar()
        val numero = "911 22 33 44"
        assertTrue(Identificador.avisar(ctx, numero, "nombre", "Academia Sol"))
        // Sin el nombre propio guardado en el móvil, el nombre viene de la base colectiva.
        ctx.getSharedPreferences("mis_nombres", Context.MODE_PRIVATE).edit().clear().commit()
        val id = Identificador.consultar(ctx, numero, fresco = true)!!
        assertEquals("Academia Sol", id.nombre)
        assertEquals("empresa", id.tipo)
        // Agenda.quien must show the same name the server gave, since the local name store was
        // cleared.
        assertEquals("Academia Sol", Agenda.quien(ctx, numero).visible)
    }
}
