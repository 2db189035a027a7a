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
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    private val avisos = shadowOf(ctx.getSystemService(NotificationManager::class.java)!!)
    private val oyente = Robolectric.buildService(VigiaNotificationListener::class.java).create().get()

    private fun publica(pkg: String, titulo: String, texto: String) {
        val n = Notification.Builder(ctx, "canal").setContentTitle(titulo).setContentText(texto).build()
        oyente.onNotificationPosted(StatusBarNotification(pkg, pkg, 7, null, 1000, 1, n, Process.myUserHandle(), null, 0L))
    }

    private fun esperarAvisos(n: Int) {
        val hasta = System.currentTimeMillis() + 10_000
        while (avisos.allNotifications.size < n && System.currentTimeMillis() < hasta) Thread.sleep(20)
    }

    @Test
    fun unEnlacePeligrosoEnUnaNotificacionAvisaUnaVez() {
        publica("com.ejemplo.chat", "Ana", "Nos vemos a las 8 en casa.")
        publica(ctx.packageName, "Vigía", "http://account-verify-login.com")
        publica("com.ejemplo.chat", "Banco", "Verifica: http://account-verify-login.com y https://bit.ly/x")
        esperarAvisos(1)
        Thread.sleep(200)
        val aviso = avisos.allNotifications.single()
        assertEquals("Enlace sospechoso detectado", aviso.extras.getString(Notification.EXTRA_TITLE))
        val historial = Detections.all(ctx).single()
        assertEquals("com.ejemplo.chat", historial.title)
        assertEquals("Dominio marcado como malicioso: http://account-verify-login.com", historial.detail)
    }

    @Test
    fun losMensajesDeWhatsappPasanPorElLectorDeAvisos() {
        publica("com.whatsapp", "+34600111222", "Tu paquete está retenido. Paga 1,99 € de aduana aquí: http://account-verify-login.com")
        val hasta = System.currentTimeMillis() + 10_000
        while (Historial.lista(ctx).isEmpty() && System.currentTimeMillis() < hasta) Thread.sleep(20)
        val suceso = Historial.lista(ctx).single()
        assertEquals("whatsapp" to "+34600111222", suceso.tipo to suceso.de)
    }
}
