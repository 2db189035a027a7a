/*
 * Checks that LectorAvisos reads notifications posted by other apps. A scam text in a WhatsApp
 * notification must add a Historial entry, marked whatsapp and carrying the sender, and raise a
 * notice on the vigia_estafa channel whose title ends with that sender. The same kind of text from
 * a different package is ignored. Historial is shared between the two calls, so its size shows
 * whether the second one added anything.
 */
package com.talvevex.vigia.mensajes

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Process
import android.service.notification.StatusBarNotification
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.talvevex.vigia.comun.Historial
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class LectorAvisosTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Builds a posted notification in which the package stands for the app, the title for the
     * sender and the text for the message body.
     */
    private fun aviso(app: String, de: String, texto: String) = StatusBarNotification(
        app, app, 1, null, 10123, 0,
        Notification.Builder(ctx, "chats").setContentTitle(de).setContentText(texto).build(),
        Process.myUserHandle(), null, System.currentTimeMillis(),
    )

    @Test
    fun unMensajeDeEstafaEnWhatsAppDaElAviso() {
        SmsPrueba.permisos(ctx)
        LectorAvisos.procesar(ctx, aviso("com.whatsapp", "+34 612 00 11 22", "Hola mama, se me ha roto el movil, este es mi nuevo numero, mandame un whatsapp"))
        val s = Historial.lista(ctx).single()
        assertEquals("whatsapp" to "+34 612 00 11 22", s.tipo to s.de)
        val avisos = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications
        // The scam notice is found by its title ending in the sender's number.
        assertEquals("vigia_estafa", avisos.single { it.extras.getString("android.title")!!.endsWith("+34 612 00 11 22") }.channelId)
        // Otras apps no se leen.
        LectorAvisos.procesar(ctx, aviso("com.ejemplo.chat", "Ana", "Hola papa, este es mi nuevo numero, se me ha roto el movil, necesito dinero"))
        // The size stays 1 because the second package is not read.
        assertTrue(Historial.lista(ctx).size == 1)
    }
}
