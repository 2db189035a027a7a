/*
 * Posts fake status-bar notifications straight into a listener service built with Robolectric,
 * then checks the link warnings, the detections and the message history. The listener does part of
 * its work on other threads, so each test polls with `esperar`. That helper gives up silently
 * after 10 s and leaves the failing to the assertions that follow it. `deEnlace` counts only the
 * app's own link warnings, matched by their title.
 */
package com.talvevex.vigia

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Process
import android.service.notification.StatusBarNotification
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.talvevex.vigia.comun.Historial
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Enlaces en las notificaciones de otras apps (trabajo 7), a través del oyente de notificaciones. */
@RunWith(AndroidJUnit4::class)
class AvisosDeOtrasAppsTest {
    /**
     * A new context, notification shadow and listener are built for each test instance. `create()`
     * runs the service's onCreate first.
     */
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    private val avisos = shadowOf(ctx.getSystemService(NotificationManager::class.java)!!)
    private val oyente = Robolectric.buildService(VigiaNotificationListener::class.java).create().get()

    private fun publica(pkg: String, titulo: String, texto: String) {
        // The channel id only serves to build the notification. Only its title and text matter to
        // the listener.
        val n = Notification.Builder(ctx, "canal").setContentTitle(titulo).setContentText(texto).build()
        // `pkg` fills both package fields of the StatusBarNotification, so the listener sees that
        // package as the poster.
        oyente.onNotificationPosted(StatusBarNotification(pkg, pkg, 7, null, 1000, 1, n, Process.myUserHandle(), null, 0L))
    }

    /** Los avisos de enlace de Vigía: solo los suyos cuentan, no los de otra prueba que aún acaba. */
    private fun deEnlace() = avisos.allNotifications.filter { it.extras.getString(Notification.EXTRA_TITLE) == "Enlace sospechoso detectado" }

    /**
     * Polls every 20 ms until `cond` holds or 10 s pass, and returns either way without failing.
     */
    private fun esperar(cond: () -> Boolean) {
        val hasta = System.currentTimeMillis() + 10_000
        while (!cond() && System.currentTimeMillis() < hasta) Thread.sleep(20)
    }

    @Test
    fun unEnlacePeligrosoEnUnaNotificacionAvisaUnaVez() {
        // A text with no link must raise no warning.
        publica("com.ejemplo.chat", "Ana", "Nos vemos a las 8 en casa.")
        // This notification is posted under Vigía's own package with a flagged link. The
        // single-warning check below fails if it is not ignored.
        publica(ctx.packageName, "Vigía", "http://account-verify-login.com")
        // Two links in one notification must still give one warning.
        publica("com.ejemplo.chat", "Banco", "Verifica: http://account-verify-login.com y https://bit.ly/x")
        esperar { deEnlace().isNotEmpty() }
        // Waits another 200 ms after the first warning, so that a late second warning would be
        // seen before `single()` counts.
        Thread.sleep(200)
        // `single()` throws on zero or on more than one warning.
        deEnlace().single()
        // The detection's title is the posting package, not the notification title.
        val historial = Detections.all(ctx).single { it.kind == "enlace" }
        assertEquals("com.ejemplo.chat", historial.title)
        assertEquals("Dominio marcado como malicioso: http://account-verify-login.com", historial.detail)
    }

    @Test
    fun losMensajesDeWhatsappPasanPorElLectorDeAvisos() {
        // The notification title is a phone number, which becomes the sender in the message
        // history.
        publica("com.whatsapp", "+34600111222", "Tu paquete está retenido. Paga 1,99 € de aduana aquí: http://account-verify-login.com")
        // Lo último que causa es el aviso del enlace, que va en su propio hilo.
        esperar { Historial.lista(ctx).any { it.de == "+34600111222" } && Detections.all(ctx).any { it.title == "com.whatsapp" } && deEnlace().isNotEmpty() }
        // The history entry for that sender gets its type from the posting package.
        assertEquals("whatsapp", Historial.lista(ctx).single { it.de == "+34600111222" }.tipo)
    }
}
