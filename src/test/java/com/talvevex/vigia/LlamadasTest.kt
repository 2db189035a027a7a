package com.talvevex.vigia

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.telecom.Call
import android.telecom.CallScreeningService
import android.telecom.ParcelableCall
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.talvevex.vigia.comun.Identificador
import com.talvevex.vigia.telefono.FiltroLlamadas
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Criba de llamadas del sistema y la de Vigía Teléfono (trabajo 6), y las reglas de CallGuard en las que descansa. */
@RunWith(AndroidJUnit4::class)
class LlamadasTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    private val avisos = ctx.getSystemService(NotificationManager::class.java)!!

    private data class Respuesta(val noDejarPasar: Boolean, val rechazar: Boolean)

    /** Suena una llamada de [numero] (null: oculto): el sistema se la pasa a la criba de Vigía. */
    private fun suena(numero: String?, criba: Class<out CallScreeningService> = VigiaCallScreening::class.java): Respuesta {
        val llamada = ParcelableCall.ParcelableCallBuilder().setId("1").setState(Call.STATE_RINGING)
            .setHandle(numero?.let { Uri.fromParts("tel", it, null) })
            .setCallDirection(Call.Details.DIRECTION_INCOMING).setCannedSmsResponses(emptyList())
            .setChildCallIds(emptyList()).setConferenceableCallIds(emptyList()).createParcelableCall()
        val servicio = Robolectric.buildService(criba).create().get()
        servicio.onScreenCall(Call.Details.createFromParcelableCall(llamada))
        val r = shadowOf(servicio).lastRespondToCallInput.get().callResponse
        return Respuesta(r.disallowCall, r.rejectCall)
    }

    @Test
    fun ocultosBloqueadosYDeTarificacionEspecialSeCortanOSeMarcan() {
        CallGuard.block(ctx, "+34 611 22 33 44")
        assertEquals(Respuesta(true, true), suena("0034611223344"))
        assertEquals(Respuesta(false, false), suena(null))
        assertEquals(Respuesta(false, false), suena("+34806123456"))
        assertEquals(Respuesta(false, false), suena("+34911223344"))

        val historial = Detections.all(ctx)
        assertEquals(listOf("+34806123456", "Número oculto", "0034611223344"), historial.map { it.title })
        assertEquals(listOf("Prefijo de tarificacion especial", "Numero oculto", "En tu lista de bloqueados"),
            historial.map { it.detail })
        // Los tres avisos comparten el id 1002: queda el último.
        val aviso = shadowOf(avisos).getNotification(1002)
        assertEquals("+34806123456 · Prefijo de tarificacion especial", aviso.extras.getString("android.text"))
    }

    @Test
    fun laCribaDeVigiaTelefonoCortaConElFiltroQueLeDaVigia() {
        // Telecom enlaza el primer servicio de criba que resuelve el paquete: el de Vigía Teléfono.
        val cribas = ctx.packageManager.queryIntentServices(Intent(CallScreeningService.SERVICE_INTERFACE).setPackage(ctx.packageName), 0)
        assertEquals(FiltroLlamadas::class.java.name, cribas.first().serviceInfo.name)
        // VigiaApp, al arrancar, le da el filtro a la criba de Vigía Teléfono.
        CallGuard.block(ctx, "955 123 456")
        // Sin el identificador, la criba no deja consultas a la base de números corriendo tras la prueba.
        Identificador.activar(ctx, false)
        assertEquals(Respuesta(true, true), suena("955 123 456", FiltroLlamadas::class.java))
        assertEquals("955 123 456" to "En tu lista de bloqueados", Detections.all(ctx).single().let { it.title to it.detail })
        assertEquals(Respuesta(false, false), suena("955 000 999", FiltroLlamadas::class.java))
    }

    @Test
    fun normalizarQuitaElPrefijoDeEspanaYLoCortoNoSeBloquea() {
        assertEquals("611223344", CallGuard.normalize("+34 611-22-33-44"))
        assertEquals("611223344", CallGuard.normalize("0034 611 22 33 44"))
        assertEquals("+44207", CallGuard.normalize("+44 (207)"))
        CallGuard.block(ctx, "12")
        assertTrue(Prefs.blockedNumbers(ctx).isEmpty())
        // Un número bloqueado que además es de tarificación especial se corta.
        CallGuard.block(ctx, "806 11 22 33")
        val v = CallGuard.evaluate(ctx, "+34806112233")
        assertTrue(v.block)
        assertFalse(CallGuard.evaluate(ctx, "+34806000000").block)
    }
}
