package com.talvevex.vigia.mensajes

import android.app.Application
import android.app.NotificationManager
import android.provider.Telephony
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.talvevex.vigia.comun.Bloqueados
import com.talvevex.vigia.comun.Historial
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class RecibirSmsTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    private val avisos = shadowOf(ctx.getSystemService(NotificationManager::class.java))

    @Before
    fun preparar() {
        SmsPrueba.registrar()
        SmsPrueba.permisos(ctx)
    }

    @Test
    fun comoAppPredeterminadaSeGuardaYAvisaConResponderYLeido() {
        SmsPrueba.predeterminada(ctx)
        ctx.sendBroadcast(SmsPrueba.sms(Telephony.Sms.Intents.SMS_DELIVER_ACTION, "+34600111222", "Hola, ¿llegas a las diez?"))
        SmsPrueba.esperar("el aviso") { avisos.allNotifications.isNotEmpty() }
        val fila = SmsPrueba.filas(ctx, "content://sms").single()
        assertEquals("+34600111222", fila["address"])
        assertEquals("Hola, ¿llegas a las diez?", fila["body"])
        assertEquals("1", fila["type"])
        val aviso = avisos.allNotifications.single()
        assertEquals("vigia_sms", aviso.channelId)
        assertEquals(listOf("Responder", "Marcar como leído"), aviso.actions.map { it.title.toString() })
    }

    @Test
    fun unaEstafaDaElAvisoDeEstafaYQuedaEnElHistorial() {
        SmsPrueba.predeterminada(ctx)
        val texto = "Su paquete está retenido en aduanas. Pague 1,99 EUR hoy en http://correos-aduanas.top/pago"
        ctx.sendBroadcast(SmsPrueba.sms(Telephony.Sms.Intents.SMS_DELIVER_ACTION, "+34611000999", texto))
        SmsPrueba.esperar("el aviso") { avisos.allNotifications.isNotEmpty() }
        assertEquals(texto, SmsPrueba.filas(ctx, "content://sms").single()["body"])
        val aviso = avisos.allNotifications.single()
        assertEquals("vigia_sms_estafa", aviso.channelId)
        assertTrue(aviso.actions.isNullOrEmpty())
        val s = Historial.lista(ctx).single()
        assertEquals("estafa" to "+34611000999", s.nivel to s.de)
    }

    @Test
    fun deUnBloqueadoNoSeGuardaNiSeAvisa() {
        SmsPrueba.predeterminada(ctx)
        Bloqueados.bloquear(ctx, "+34699000111")
        ctx.sendBroadcast(SmsPrueba.sms(Telephony.Sms.Intents.SMS_DELIVER_ACTION, "+34699000111", "Oye, contesta ya"))
        SmsPrueba.esperar("el suceso del bloqueado") { Historial.lista(ctx).isNotEmpty() }
        assertEquals("bloqueado", Historial.lista(ctx).single().nivel)
        assertTrue(SmsPrueba.filas(ctx, "content://sms").isEmpty())
        assertTrue(avisos.allNotifications.isEmpty())
    }

    @Test
    fun sinSerPredeterminadaSoloSeRevisaYSeAvisa() {
        val texto = "Hacienda: tiene un reembolso pendiente de 350 EUR, rellene el formulario http://bit.ly/3abc"
        ctx.sendBroadcast(SmsPrueba.sms(Telephony.Sms.Intents.SMS_RECEIVED_ACTION, "+34655000111", texto))
        // Vigía (la app de seguridad) también avisa del enlace, en su propio canal.
        SmsPrueba.esperar("el aviso") { avisos.allNotifications.any { it.channelId == "vigia_estafa" } }
        assertEquals(1, avisos.allNotifications.count { it.channelId == "vigia_estafa" })
        assertEquals(texto, Historial.lista(ctx).single().texto)
        assertTrue(SmsPrueba.filas(ctx, "content://sms").isEmpty())
    }
}
