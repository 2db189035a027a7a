package com.talvevex.vigia.mensajes

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import android.app.RemoteInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class EnviarSmsTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    private val avisos = shadowOf(ctx.getSystemService(NotificationManager::class.java))
    /**
     * A getter, so every read takes a fresh shadow of the current SmsManager.
     */
    private val radio get() = shadowOf(ctx.getSystemService(SmsManager::class.java)!!)

    @Before
    fun preparar() {
        SmsPrueba.registrar()
        SmsPrueba.permisos(ctx)
        SmsPrueba.predeterminada(ctx)
    }

    /**
     * The platform type column: 4 is outbox, 2 is sent, 5 is failed and 1 is inbox; single()
     * requires the table to hold exactly one row.
     */
    private fun tipo() = SmsPrueba.filas(ctx, "content://sms").single()["type"]

    @Test
    fun seGuardaSaliendoYEstadoEnvioLoDaPorEnviado() {
        Sms.enviar(ctx, "+34600111222", "Llego en diez minutos")
        assertEquals("Llego en diez minutos", radio.lastSentTextMessageParams.text)
        // The row is saved as outbox before the radio reports back.
        assertEquals("4", tipo())
        // This simulates the radio's result for the sent intent.
        SmsPrueba.responder(ctx, radio.lastSentTextMessageParams.sentIntent)
        SmsPrueba.esperar("enviado") { tipo() == "2" }
        // A successful send leaves no failure notice.
        assertNull(avisos.getNotification(49001))
    }

    @Test
    fun siFallaQuedaFallidoYSeAvisa() {
        Sms.enviar(ctx, "+34600111222", "¿Me oyes?")
        // A generic failure from the radio must mark the row failed and post notice 49001.
        SmsPrueba.responder(ctx, radio.lastSentTextMessageParams.sentIntent, SmsManager.RESULT_ERROR_GENERIC_FAILURE)
        SmsPrueba.esperar("fallido") { tipo() == "5" }
        assertEquals("No se pudo enviar un mensaje", avisos.getNotification(49001).extras.getString("android.title"))
    }

    /** Un SMS recibido y su aviso, como los deja SmsEntregado. */
    private fun recibido(): Long {
        // The thread id is taken first, so the notice and the row belong to the same conversation.
        val hilo = Sms.hiloDe(ctx, "+34600111222")
        // An incoming SMS (type 1) is stored unread, so the later checks can see it become read.
        SmsPrueba.insertarSms(ctx, "+34600111222", "¿Vienes a cenar?", 1, 1000, leido = 0)
        AvisosSms.nuevo(ctx, hilo, "+34600111222", "¿Vienes a cenar?", null)
        return hilo
    }

    @Test
    fun desdeElAvisoSeRespondeYSeQuitaElAviso() {
        val hilo = recibido()
        // The first action is the reply.
        val responder = avisos.getNotification(AvisosSms.idDe(hilo)).actions[0]
        val respuesta = Intent().also {
            // The text is placed under AvisosSms.CLAVE_TEXTO, the key the reply handler reads.
            RemoteInput.addResultsToIntent(responder.remoteInputs, it, Bundle().apply { putCharSequence(AvisosSms.CLAVE_TEXTO, "Sí, llevo el postre") })
        }
        responder.actionIntent.send(ctx, 0, respuesta)
        SmsPrueba.esperar("la respuesta enviada") { radio.lastSentTextMessageParams?.text == "Sí, llevo el postre" }
        assertEquals("+34600111222", radio.lastSentTextMessageParams.destinationAddress)
        // The filter on type=1 is needed because the sent reply adds a second row.
        SmsPrueba.esperar("leído") { SmsPrueba.filas(ctx, "content://sms", "type=1").single()["read"] == "1" }
        // Replying clears the conversation's notice.
        assertNull(avisos.getNotification(AvisosSms.idDe(hilo)))
    }

    @Test
    fun siLaRespuestaDesdeElAvisoAUnGrupoNoSaleSeAvisa() {
        // Sin Vigía Teléfono que la lleve, ningún miembro la recibe.
        val g = Grupos.crear(ctx, "Pádel", listOf("+34600111222", "+34611222333"))
        // The address is the group prefix plus its id, so the reply goes to the group instead of a
        // single number.
        AvisosSms.nuevo(ctx, g.hilo, Grupos.PREFIJO + g.id, "¿Jugamos el jueves?", null)
        val responder = avisos.getNotification(AvisosSms.idDe(g.hilo)).actions[0]
        responder.actionIntent.send(ctx, 0, Intent().also {
            RemoteInput.addResultsToIntent(responder.remoteInputs, it, Bundle().apply { putCharSequence(AvisosSms.CLAVE_TEXTO, "Sí") })
        })
        // When no member can be reached, the failure notice appears.
        SmsPrueba.esperar("el aviso del fallo") { avisos.getNotification(49001) != null }
    }

    @Test
    fun desdeElAvisoSeMarcaLeido() {
        val hilo = recibido()
        // The second action marks the message read.
        avisos.getNotification(AvisosSms.idDe(hilo)).actions[1].actionIntent.send()
        SmsPrueba.esperar("leído") { SmsPrueba.filas(ctx, "content://sms").single()["read"] == "1" }
        assertNull(avisos.getNotification(AvisosSms.idDe(hilo)))
    }

    @Test
    fun laRespuestaRapidaAUnaLlamadaSeEnviaPorSms() {
        // This is the intent the phone app uses for a quick reply to a call, with the number in a
        // smsto: URI.
        val llamada = Intent(TelephonyManager.ACTION_RESPOND_VIA_MESSAGE, Uri.parse("smsto:+34600111222"))
            .putExtra(Intent.EXTRA_TEXT, "Ahora no puedo, te llamo luego")
        // The service is started directly with the intent.
        Robolectric.buildService(RespuestaRapida::class.java, llamada).create().startCommand(0, 1)
        SmsPrueba.esperar("el SMS") { radio.lastSentTextMessageParams?.text == "Ahora no puedo, te llamo luego" }
        assertEquals("+34600111222", radio.lastSentTextMessageParams.destinationAddress)
        // The reply is also saved as a row under the caller's number.
        assertEquals("+34600111222", SmsPrueba.filas(ctx, "content://sms").single()["address"])
    }
}
