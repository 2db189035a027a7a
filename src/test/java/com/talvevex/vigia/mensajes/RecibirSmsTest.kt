/*
 * Sends the broadcasts the system uses to hand over an incoming SMS, built by SmsPrueba.sms, and
 * checks what the app does with them: rows in the test SMS provider, notifications with their
 * channel and actions, and Historial entries. With the SMS role, SMS_DELIVER stores the message
 * and notifies. Without it, SMS_RECEIVED only checks the text and warns, leaving the provider
 * untouched. Every test uses its own sender and filters notifications by that number, since those
 * of an earlier test may still be posted. Receiving is asynchronous, so SmsPrueba.esperar runs the
 * main looper until the expected result appears.
 */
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

    /** Los avisos de [quien] (su número cierra el título): los de otra prueba que aún acaba no cuentan. */
    private fun avisosDe(quien: String) = avisos.allNotifications.filter { it.extras.getString("android.title")!!.endsWith(quien) }

    /**
     * Null both when no row has that body and when more than one does. That is why it also serves
     * to prove nothing was stored.
     */
    private fun fila(texto: String) = SmsPrueba.filas(ctx, "content://sms").singleOrNull { it["body"] == texto }

    @Test
    fun comoAppPredeterminadaSeGuardaYAvisaConResponderYLeido() {
        SmsPrueba.predeterminada(ctx)
        // The text is under 70 characters, so it travels as a single PDU.
        ctx.sendBroadcast(SmsPrueba.sms(Telephony.Sms.Intents.SMS_DELIVER_ACTION, "+34600111222", "Hola, ¿llegas a las diez?"))
        SmsPrueba.esperar("el aviso") { avisosDe("+34600111222").isNotEmpty() }
        val fila = fila("Hola, ¿llegas a las diez?")!!
        assertEquals("+34600111222", fila["address"])
        // Type 1 is a received message (2 is sent).
        assertEquals("1", fila["type"])
        val aviso = avisosDe("+34600111222").single()
        assertEquals("vigia_sms", aviso.channelId)
        assertEquals(listOf("Responder", "Marcar como leído"), aviso.actions.map { it.title.toString() })
    }

    @Test
    fun unaEstafaDaElAvisoDeEstafaYQuedaEnElHistorial() {
        SmsPrueba.predeterminada(ctx)
        // 90 characters: SmsPrueba.sms splits it into PDUs of 70 and 20, so the receiver must join
        // both parts for the whole text to be stored.
        val texto = "Su paquete está retenido en aduanas. Pague 1,99 EUR hoy en http://correos-aduanas.top/pago"
        ctx.sendBroadcast(SmsPrueba.sms(Telephony.Sms.Intents.SMS_DELIVER_ACTION, "+34611000999", texto))
        SmsPrueba.esperar("el aviso") { avisosDe("+34611000999").isNotEmpty() }
        assertEquals("+34611000999", fila(texto)!!["address"])
        val aviso = avisosDe("+34611000999").single()
        assertEquals("vigia_sms_estafa", aviso.channelId)
        // A scam notice offers no reply or mark-as-read actions.
        assertTrue(aviso.actions.isNullOrEmpty())
        assertEquals("estafa", Historial.lista(ctx).single { it.de == "+34611000999" }.nivel)
    }

    @Test
    fun deUnBloqueadoNoSeGuardaNiSeAvisa() {
        SmsPrueba.predeterminada(ctx)
        Bloqueados.bloquear(ctx, "+34699000111")
        ctx.sendBroadcast(SmsPrueba.sms(Telephony.Sms.Intents.SMS_DELIVER_ACTION, "+34699000111", "Oye, contesta ya"))
        // A blocked sender leaves no row and no notification to wait for, so the test waits for
        // the Historial entry.
        SmsPrueba.esperar("el suceso del bloqueado") { Historial.lista(ctx).any { it.de == "+34699000111" } }
        assertEquals("bloqueado", Historial.lista(ctx).single { it.de == "+34699000111" }.nivel)
        assertEquals(null, fila("Oye, contesta ya"))
        assertTrue(avisosDe("+34699000111").isEmpty())
    }

    @Test
    fun sinSerPredeterminadaSoloSeRevisaYSeAvisa() {
        // 92 characters, so again two PDUs, delivered as SMS_RECEIVED because the role is never
        // granted in this test.
        val texto = "Hacienda: tiene un reembolso pendiente de 350 EUR, rellene el formulario http://bit.ly/3abc"
        ctx.sendBroadcast(SmsPrueba.sms(Telephony.Sms.Intents.SMS_RECEIVED_ACTION, "+34655000111", texto))
        // Vigía (la app de seguridad) también avisa del enlace, en su propio canal.
        SmsPrueba.esperar("el aviso") { avisosDe("+34655000111").any { it.channelId == "vigia_estafa" } }
        // Exactly one notice on the scam channel for this sender.
        assertEquals(1, avisosDe("+34655000111").count { it.channelId == "vigia_estafa" })
        assertEquals(texto, Historial.lista(ctx).single { it.de == "+34655000111" }.texto)
        assertEquals(null, fila(texto))
    }
}
