package com.talvevex.vigia.telefono

import android.app.NotificationManager
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.talvevex.vigia.comun.Agenda
import com.talvevex.vigia.comun.Identificador
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Quien llama 3 veces en 10 minutos sin que se le coja se silencia 1 hora; cogerle lo olvida. */
@RunWith(AndroidJUnit4::class)
class MolestosTest {
    private val ctx = TelefonoPrueba.ctx
    private lateinit var central: Central

    @Before fun antes() {
        TelefonoPrueba.preparar()
        Agenda.olvidar()
        Llamadas.lista.clear()
        central = Central()
        // Sin el identificador, la criba no deja consultas a la base de números corriendo tras la prueba.
        Identificador.activar(ctx, false)
    }

    /** Suena una llamada de [n] y acaba sin que nadie la coja; devuelve si sonó callada. */
    private fun perdida(n: String): Boolean {
        val id = central.entrante(n)!!
        val callada = Molestos.suenaEnSilencio(n)
        central.acabar(id)
        return callada
    }

    @Test
    fun laTerceraSeSilenciaUnaHoraConAviso() {
        val n = "912 345 678"
        assertFalse(perdida(n))
        assertFalse(perdida(n))
        assertTrue(perdida(n))
        val hasta = Molestos.silenciadoHasta(ctx, n)
        assertTrue(hasta - System.currentTimeMillis() in 59 * 60_000L..60 * 60_000L)
        val avisos = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(listOf("He silenciado a 912 345 678 durante 1 hora"),
            avisos.map { it.extras.getString("android.title")!! }.filter { n in it })
        // Acabada la llamada callada, ya no suena en silencio; y la siguiente sigue callada por el silencio.
        assertFalse(Molestos.suenaEnSilencio(n))
        assertTrue(perdida(n))
        assertEquals("silenciada", Molestos.registro(ctx).last().third)
    }

    @Test
    fun cogerLaLlamadaOlvidaLaInsistencia() {
        val n = "913 000 111"
        assertFalse(perdida(n))
        val id = central.entrante(n)!!
        Llamadas.contestar(Llamadas.principal()!!)
        central.idle()
        central.acabar(id)
        assertFalse(perdida(n))
        assertFalse(perdida(n))
        assertTrue(perdida(n))
    }
}
