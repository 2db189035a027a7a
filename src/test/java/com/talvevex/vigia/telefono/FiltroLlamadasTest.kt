/*
 * Tests FiltroLlamadas as Android calls it on each incoming call, through Central. The tests cover
 * suspicious numbers, hidden and foreign numbers, spam reported by others, numbers the user
 * marked, the extra filter hook, outgoing calls and contacts. The checks read the response flags,
 * the Historial entries and the notifications posted. Each test starts from
 * TelefonoPrueba.preparar and a forgotten Agenda, with a new Central.
 */
package com.talvevex.vigia.telefono

import android.app.NotificationManager
import android.telecom.Call
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.talvevex.vigia.ServidorPrueba
import com.talvevex.vigia.comun.Agenda
import com.talvevex.vigia.comun.Historial
import com.talvevex.vigia.comun.Identificador
import com.talvevex.vigia.comun.Spam
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** La criba de las entrantes (FiltroLlamadas), como la pide Android a cada llamada. */
@RunWith(AndroidJUnit4::class)
class FiltroLlamadasTest {
    private val ctx = TelefonoPrueba.ctx
    private lateinit var central: Central

    @Before fun antes() {
        TelefonoPrueba.preparar()
        Agenda.olvidar()
        // Sin el identificador, la criba no deja consultas a la base de números corriendo tras la prueba.
        Identificador.activar(ctx, false)
        central = Central()
    }

    /**
     * filtroAdicional is static, so it is reset to keep one test's hook out of the next.
     */
    @After fun despues() { FiltroLlamadas.filtroAdicional = null }

    /**
     * Titles of all the notifications that have been posted.
     */
    private fun avisos() = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getString("android.title") }

    @Test
    fun laSospechosaSeCortaOSeAvisaSegunElInterruptor() {
        val r = central.cribar("806 123 456")
        // The call is blocked and rejected but stays in the call log. The history entry and the
        // notification both describe it as cut.
        assertTrue(r.shouldDisallowCall() && r.shouldRejectCall() && !r.shouldSkipCallLog())
        val s = Historial.lista(ctx).first()
        assertEquals(listOf("llamada", "806 123 456", "bloqueado", "Llamada cortada"), listOf(s.tipo, s.de, s.nivel, s.titulo))
        assertTrue("Llamada cortada · 806 123 456" in avisos())

        // With cutting switched off, the same number rings, but it is saved as "sospechoso" and a
        // warning is posted.
        Ajustes.setCortarSospechosas(ctx, false)
        assertFalse(central.cribar("806 123 456").shouldDisallowCall())
        assertEquals("sospechoso", Historial.lista(ctx).first().nivel)
        assertTrue("Cuidado: posible estafa · 806 123 456" in avisos())
    }

    @Test
    fun losOcultosSeCortanSeAvisanONadaSegunLosAjustes() {
        val pasa = central.cribar(null)
        // By default a hidden number is neither blocked nor silenced; only a warning goes into the
        // history.
        assertFalse(pasa.shouldDisallowCall() || pasa.shouldSilenceCall())
        assertEquals("Ojo con esta llamada", Historial.lista(ctx).first().titulo)

        Ajustes.setCortarOcultos(ctx, true)
        assertTrue(central.cribar(null).shouldRejectCall())
        assertEquals("Llamada cortada", Historial.lista(ctx).first().titulo)

        Ajustes.setCortarOcultos(ctx, false)
        Ajustes.setAvisarDudosos(ctx, false)
        // The history is cleared so that an empty list afterwards shows nothing new was written.
        Historial.borrarTodo(ctx)
        assertFalse(central.cribar(null).shouldDisallowCall())
        assertTrue(Historial.lista(ctx).isEmpty())
        // Los extranjeros cuentan igual que los ocultos: con el aviso apagado, nada.
        central.cribar("+44 20 7946 0000")
        assertTrue(Historial.lista(ctx).isEmpty())
    }

    @Test
    fun elSpamQueAvisanOtrosSuenaCalladoSiElInterruptorLoDice() {
        ServidorPrueba.arrancar()
        Identificador.activar(ctx, true)
        val n = "+34 955 000 111"
        // Reports the number as spam to the test server. The fresh consultar then loads that
        // verdict before screening.
        assertTrue(Identificador.avisar(ctx, n, "spam"))
        Identificador.consultar(ctx, n, fresco = true)

        val r = central.cribar(n)
        // Spam reported by others is silenced, not blocked, and is recorded in Molestos with the
        // type "spam".
        assertTrue(r.shouldSilenceCall() && !r.shouldDisallowCall())
        assertEquals("spam", Molestos.registro(ctx).last().third)
        assertTrue(Molestos.suenaEnSilencio(n))

        Molestos.setSilenciarSpamNube(ctx, false)
        // With the silencing switch off, the same number rings normally.
        assertFalse(central.cribar(n).shouldSilenceCall())
    }

    @Test
    fun loMarcadoPorElUsuarioSeCortaSinAviso() {
        Spam.marcar(ctx, "955 222 333", Spam.COMERCIAL)
        val r = central.cribar("955 222 333")
        // A number the user marked is blocked without a notification or a history entry, and it is
        // not counted as silenced.
        assertTrue(r.shouldDisallowCall() && r.shouldSkipNotification())
        assertTrue(Historial.lista(ctx).isEmpty())
        assertFalse(Molestos.suenaEnSilencio("955 222 333"))
    }

    @Test
    fun seConsultaElFiltroDeVigiaYLasSalientesYLosContactosPasan() {
        var preguntado: String? = null
        // The hook records the last number it was asked about and blocks only 955 444 555.
        FiltroLlamadas.filtroAdicional = { _, n -> preguntado = n; n == "955 444 555" }
        assertTrue(central.cribar("955 444 555").shouldRejectCall())
        assertFalse(central.cribar("955 666 777").shouldDisallowCall())
        assertEquals("955 666 777", preguntado)

        preguntado = null
        assertFalse(central.cribar("806 123 456", Call.Details.DIRECTION_OUTGOING).shouldDisallowCall())
        // Outgoing calls never reach the hook.
        assertNull(preguntado)
        TelefonoPrueba.contacto("Tienda", "955 888 999")
        // A number in the contacts passes and writes no history.
        assertFalse(central.cribar("955 888 999").shouldDisallowCall())
        assertTrue(Historial.lista(ctx).isEmpty())
    }
}
