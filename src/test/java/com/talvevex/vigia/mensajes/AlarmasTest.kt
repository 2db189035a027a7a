/*
 * Runs under Robolectric with the app registered as the default SMS app. It checks that saving an
 * expiring message, or scheduling one, leaves exactly one alarm aimed at the right receiver. Each
 * test fires that alarm's PendingIntent by hand, because the shadow AlarmManager only records
 * alarms. It then polls with SmsPrueba.esperar until the receiver's background work shows.
 */
package com.talvevex.vigia.mensajes

import android.app.AlarmManager
import android.app.Application
import android.telephony.SmsManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Los mensajes temporales y los programados: cada uno deja una alarma que hace su trabajo. */
@RunWith(AndroidJUnit4::class)
class AlarmasTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The shadow lets the tests read which alarms were set and fire them.
     */
    private val alarmas = shadowOf(ctx.getSystemService(AlarmManager::class.java))

    @Before
    fun preparar() {
        SmsPrueba.registrar()
        SmsPrueba.permisos(ctx)
        SmsPrueba.predeterminada(ctx)
    }

    /** La alarma puesta para el receptor [clase]. */
    private fun alarma(clase: Class<*>) =
        alarmas.scheduledAlarms.single { shadowOf(it.operation).savedIntent.component?.className == clase.name }

    @Test
    fun unMensajeTemporalSeBorraCuandoCaduca() {
        // The caduca value passed here sets the expiry that the Caducar alarm acts on.
        ViaVigia.guardarRecibido(ctx, "+34600111222", "Esto se autodestruye", System.currentTimeMillis(), "mid-t", caduca = 1)
        // The expiry key for an SMS row is "s" followed by its _id.
        val fila = "s" + SmsPrueba.filas(ctx, "content://sms").single()["_id"]
        val a = alarma(Caducar::class.java)
        // The alarm is fired by hand, not by the clock, so real time has to pass the expiry first.
        Thread.sleep(1100)
        // Sending the PendingIntent is what delivers the broadcast to Caducar.
        a.operation!!.send()
        // Su caducidad se olvida después de borrarlo: entonces Caducar ha acabado.
        SmsPrueba.esperar("borrado") { Extras.caducaEn(ctx, fila) == 0L }
        assertTrue(SmsPrueba.filas(ctx, "content://sms").isEmpty())
    }

    @Test
    fun unProgramadoSeEnviaASuHora() {
        // The send time is 20 seconds ahead, so it is clearly in the future.
        val cuando = System.currentTimeMillis() + 20_000
        Programados.anadir(ctx, "+34600111222", "¡Feliz cumpleaños!", cuando)
        val a = alarma(EnviarProgramado::class.java)
        // The alarm must be set for the exact requested time.
        assertEquals(cuando, a.triggerAtTime)
        a.operation!!.send()
        val radio = shadowOf(ctx.getSystemService(SmsManager::class.java)!!)
        SmsPrueba.esperar("enviado") { radio.lastSentTextMessageParams?.text == "¡Feliz cumpleaños!" }
        // Once the message is sent, its entry leaves the schedule.
        assertTrue(Programados.todos(ctx).isEmpty())
    }
}
