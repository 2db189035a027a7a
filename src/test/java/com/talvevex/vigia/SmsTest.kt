/*
 * Robolectric tests for incoming SMS. Links in a message are checked against the reputation rules
 * and raised as alerts, and PIN-protected remote commands answer by SMS. Each message is built as
 * a raw 3GPP SMS-DELIVER PDU by pdu. llega then broadcasts it as SMS_RECEIVED and idles the main
 * looper so the receivers run. Results are read from the Detections history, the shadow
 * NotificationManager and the last text the shadow SmsManager sent. Alerts are posted from another
 * thread, so esperarAvisos polls until they appear.
 */
package com.talvevex.vigia

import android.Manifest
import android.app.Application
import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Telephony
import android.telephony.SmsManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream

/** SMS que llegan a Vigía: avisos de enlaces (trabajo 4) y comandos antirrobo con PIN (trabajo 5). */
@RunWith(AndroidJUnit4::class)
class SmsTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    private val avisos = ctx.getSystemService(NotificationManager::class.java)!!
    /**
     * A getter, so every read takes the shadow afresh and sees the latest message sent.
     */
    private val sms get() = shadowOf(ctx.getSystemService(SmsManager::class.java)!!)

    /** Un SMS-DELIVER (3GPP) de [de] con [texto] en UCS-2, como lo entrega la radio. */
    private fun pdu(de: String, texto: String): ByteArray = ByteArrayOutputStream().apply {
        // Only the digits are encoded; the plus sign only chooses the type of address.
        val digitos = de.removePrefix("+")
        // An empty SMSC address (0), the first octet 0x04 of an SMS-DELIVER, the number of sender
        // digits, and the type of address (0x91 international when there was a plus, 0x81
        // otherwise).
        write(0); write(0x04); write(digitos.length); write(if (de.startsWith("+")) 0x91 else 0x81)
        (digitos + if (digitos.length % 2 == 1) "F" else "").chunked(2).forEach { write("${it[1]}${it[0]}".toInt(16)) }
        // Protocol identifier 0, then data coding scheme 8 (UCS-2).
        write(0); write(8)
        // Seven octets fill the service-centre timestamp field.
        write(byteArrayOf(0x42, 0x10, 0x10, 0, 0, 0, 0))
        val ud = texto.toByteArray(Charsets.UTF_16BE)
        // The UCS-2 text is written as UTF-16BE, and the length octet counts its bytes.
        write(ud.size); write(ud)
    }.toByteArray()

    private fun llega(de: String, texto: String) {
        // The PDU goes in the "pdus" extra as an Object array, together with the "3gpp" format,
        // which is the shape the SMS_RECEIVED broadcast carries.
        ctx.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", arrayOf<Any>(pdu(de, texto))).putExtra("format", "3gpp"))
        // Running the queued main-looper work delivers the broadcast before the caller checks
        // anything.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Los avisos de Vigía de un SMS (Vigía Mensajes, que también lo recibe, avisa en su propio canal; los de otra prueba no cuentan). */
    private fun deVigia() = shadowOf(avisos).allNotifications
        .filter { it.channelId == "vigia_alertas" && it.extras.getString("android.title") == "SMS con enlace sospechoso" }

    /** El aviso sale de un hilo aparte: espera a que haya [n] avisos. */
    private fun esperarAvisos(n: Int): List<Detections.Item> {
        val hasta = System.currentTimeMillis() + 10_000
        // Polls every 20 ms for at most 10 seconds. On timeout it still returns the history, so
        // the caller's assertion is what reports the failure.
        while (deVigia().size < n && System.currentTimeMillis() < hasta) Thread.sleep(20)
        return Detections.all(ctx)
    }

    @Test
    fun unEnlaceListadoOParecidoAvisaYUnSmsSinEnlaceNo() {
        // Neither a text without a link nor a link to a domain no rule flags may add to the
        // history.
        llega("+34600111222", "Hola, nos vemos a las 8. Trae pan.")
        llega("+34600111222", "Tu pedido: https://www.correos.es/seguimiento?n=1")
        assertTrue(Detections.all(ctx).isEmpty())

        llega("+34600111222", "Tu cuenta está bloqueada: http://account-verify-login.com/acceso")
        // The history lists the newest item first, so first() is the alert just raised.
        val listado = esperarAvisos(1).first()
        assertEquals("sms", listado.kind)
        assertEquals("Dominio marcado como malicioso: http://account-verify-login.com/acceso", listado.detail)
        assertEquals("SMS con enlace sospechoso",
            deVigia().single().extras.getString("android.title"))

        // This link has no scheme, so detection must also find bare domains. The history item's
        // title is the sender's number.
        llega("+34600333444", "Paquete retenido, paga en correos-aviso.xyz/pago.")
        val parecido = esperarAvisos(2).first()
        assertEquals("+34600333444", parecido.title)
        assertEquals("Dominio que imita un acceso o aviso de seguridad: correos-aviso.xyz/pago", parecido.detail)
    }

    @Test
    fun losComandosConPinHacenLoQueDicenYRespondenPorSms() {
        Prefs.setPin(ctx, "4321")
        // With location permission granted and a last known GPS fix set, LOCALIZAR can answer with
        // exactly these coordinates.
        val loc = Location(LocationManager.GPS_PROVIDER).apply { latitude = 40.4168; longitude = -3.7038; accuracy = 5f }
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(ctx.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, loc)

        llega("+34600999888", "VIGIA LOCALIZAR 4321")
        // The reply goes back to the number that sent the command.
        assertEquals("+34600999888", sms.lastSentTextMessageParams.destinationAddress)
        assertEquals("Vigia: https://maps.google.com/?q=40.4168,-3.7038", sms.lastSentTextMessageParams.text)

        // A lowercase command must work too. With no active device admin, the lock fails and the
        // reply says so.
        llega("+34600999888", "vigia bloquear 4321")
        assertEquals("Vigia: activa el administrador de dispositivo", sms.lastSentTextMessageParams.text)
        shadowOf(ctx.getSystemService(android.app.admin.DevicePolicyManager::class.java)).setActiveAdmin(AntiTheft.admin(ctx))
        llega("+34600999888", "VIGIA BLOQUEAR 4321")
        assertEquals("Vigia: equipo bloqueado", sms.lastSentTextMessageParams.text)
        // Once the admin is active, the same command really locks the screen.
        assertTrue(ctx.getSystemService(KeyguardManager::class.java)!!.isKeyguardLocked)

        llega("+34600999888", "VIGIA ALARMA 4321")
        assertEquals("Vigia: alarma activada", sms.lastSentTextMessageParams.text)
        val audio = ctx.getSystemService(android.media.AudioManager::class.java)!!
        val alarma = android.media.AudioManager.STREAM_ALARM
        // ALARMA must raise the alarm stream to its maximum volume.
        assertEquals(audio.getStreamMaxVolume(alarma), audio.getStreamVolume(alarma))

        llega("+34600999888", "VIGIA BORRAR 4321")
        // Remote wipe stays off until Prefs.setAllowWipe. After that, the same command wipes
        // exactly once.
        assertEquals("Vigia: el borrado remoto esta desactivado", sms.lastSentTextMessageParams.text)
        Prefs.setAllowWipe(ctx, true)
        llega("+34600999888", "VIGIA BORRAR 4321")
        assertEquals("Vigia: borrando el equipo", sms.lastSentTextMessageParams.text)
        assertEquals(1, shadowOf(ctx.getSystemService(android.app.admin.DevicePolicyManager::class.java)).wipeCalledTimes)
        // Nada de esto es un enlace que avisar.
        assertTrue(Detections.all(ctx).isEmpty())
    }

    @Test
    fun cincoPinesMalosBloqueanLosComandosQuinceMinutos() {
        Prefs.setPin(ctx, "4321")
        repeat(4) { llega("+34600999888", "VIGIA LOCALIZAR 0000") }
        assertFalse(Prefs.isPinLocked(ctx))
        // Un PIN bueno antes del quinto fallo pone la cuenta a cero.
        llega("+34600999888", "VIGIA ALARMA 4321")
        // Clears the last sent message, so the later null checks see only replies sent after this
        // point.
        sms.clearLastSentTextMessageParams()
        repeat(4) { llega("+34600999888", "VIGIA LOCALIZAR 0000") }
        assertFalse(Prefs.isPinLocked(ctx))
        // The fifth consecutive wrong PIN sets the lock.
        llega("+34600999888", "VIGIA LOCALIZAR 0000")
        assertTrue(Prefs.isPinLocked(ctx))
        // Bloqueado, ni el PIN bueno responde; sin PIN guardado, los comandos no hacen nada.
        llega("+34600999888", "VIGIA LOCALIZAR 4321")
        assertNull(sms.lastSentTextMessageParams)
        Prefs.resetPinFailures(ctx)
        // A two-digit PIN is stored. The null below shows that a command carrying that PIN gets no
        // reply.
        Prefs.setPin(ctx, "12")
        llega("+34600999888", "VIGIA LOCALIZAR 12")
        assertNull(sms.lastSentTextMessageParams)
    }
}
