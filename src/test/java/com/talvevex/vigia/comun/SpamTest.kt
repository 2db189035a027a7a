package com.talvevex.vigia.comun

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.talvevex.vigia.ServidorPrueba
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SpamTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun servidor() = ServidorPrueba.arrancar()

    /** Espera (hasta 20 s) a que los hilos de Spam dejen lo que se espera. */
    private fun hasta(que: () -> Boolean) {
        val fin = System.currentTimeMillis() + 20_000
        while (!que()) {
            check(System.currentTimeMillis() < fin) { "No llegó a tiempo" }
            Thread.sleep(100)
        }
    }

    private fun spamEnLaNube(numero: String) = Identificador.consultar(ctx, numero, fresco = true)?.avisosSpam ?: 0

    @Test
    fun marcarYQuitarLlegaALaComunidad() {
        Spam.marcar(ctx, "622 33 44 55", Spam.SPAM)
        assertEquals(Spam.SPAM, Spam.marcaDe(ctx, "+34622334455"))
        hasta { spamEnLaNube("622334455") == 1 }

        Spam.quitar(ctx, "622 33 44 55")
        assertNull(Spam.marcaDe(ctx, "622334455"))
        hasta { spamEnLaNube("622334455") == 0 }
    }

    @Test
    fun losAvisosSinServidorSeReenvianCuandoVuelve() {
        pararServidor()
        Spam.marcar(ctx, "633 44 55 66", Spam.COMERCIAL)
        val pendientes = ctx.getSharedPreferences("spam", Context.MODE_PRIVATE)
        hasta { "633 44 55 66" in pendientes.getString("pendientes", "").orEmpty() }

        ServidorPrueba.arrancar()
        Spam.marcar(ctx, "644 55 66 77", Spam.SPAM)
        hasta { Identificador.consultar(ctx, "633445566", fresco = true)?.avisosComercial == 1 }
        assertEquals(1, spamEnLaNube("644556677"))
        assertNull(pendientes.getString("pendientes", null))
    }

    /** El servidor de pruebas se cae: su proceso termina y ServidorPrueba lo volverá a arrancar. */
    private fun pararServidor() {
        // Solo el servidor (su pid queda en la marca de ServidorPrueba), no el GreenMail de las pruebas de correo.
        ProcessHandle.of(System.clearProperty("vigia.servidor.arrancado").toLong()).ifPresent { it.destroy(); it.onExit().get() }
    }
}
