/*
 * Runs the mail layer (Cuentas, Buzon, Motor, Vigilante, OAuthCorreo) against the GreenMail
 * process from CorreoPrueba and the test server. The mail server lives for the whole JVM, so each
 * test creates its own mailbox and mail from earlier tests never mixes in. Asynchronous results
 * are polled with esperar, which also runs work posted to the main looper. The tests cover OAuth
 * with token renewal, live account sync, risk analysis, notifications, calendar invitations and
 * moving mail between folders.
 */
package com.talvevex.vigia.correo

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.talvevex.vigia.ServidorPrueba
import com.talvevex.vigia.nube.Evento
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class CorreoTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun antes() {
        // CorreoPrueba also starts ServidorPrueba when it launches GreenMail, but tests that never
        // touch CorreoPrueba still need the server.
        ServidorPrueba.arrancar()
        Cuentas.iniciar(ctx)
    }

    /** Una cuenta nueva en el servidor (un buzón por prueba: el servidor dura toda la JVM). */
    private fun nueva(correo: String): Cuenta {
        // Creates the mailbox with password "clave", which is the default that CorreoPrueba.cuenta
        // stores in the app account.
        CorreoPrueba.usuario(correo, "clave")
        return CorreoPrueba.cuenta(correo).also { Cuentas.guardar(ctx, it) }
    }

    /**
     * Tries up to 300 times, 100 ms apart, for about 30 s in all. Before each check it idles the
     * main looper so that callbacks posted there run. It returns the first non-null value and
     * fails after that.
     */
    private fun <T> esperar(f: () -> T?): T {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            f()?.let { return it }
            Thread.sleep(100)
        }
        error("No llegó a tiempo")
    }

    /** El navegador: pide la URL sin seguir redirecciones y devuelve adónde manda. */
    private fun navegar(url: String): String? = (URL(url).openConnection() as HttpURLConnection).run {
        instanceFollowRedirects = false
        responseCode
        getHeaderField("Location")
    }

    @Test
    fun outlookPorOAuthConPkceYTokensRenovadosSinPreguntar() {
        CorreoPrueba.usuario("eva@outlook.com", "nadie-la-sabe")
        val act = Robolectric.buildActivity(Activity::class.java).setup().get()
        var hecha: Result<Cuenta>? = null
        // conectar blocks until the authorization comes back, so it runs on its own thread while
        // the test plays the browser. Its value or exception is stored in hecha.
        val hilo = thread { hecha = runCatching { OAuthCorreo.conectar(act, ProveedorOAuth.MICROSOFT, correoInicial = "eva@outlook.com") } }
        // The authorization URL shows up as the data of the activity that conectar starts.
        val autorizar = esperar { shadowOf(act).nextStartedActivity?.dataString }
        assertTrue(autorizar, "code_challenge_method=S256" in autorizar)
        // The first hop returns a redirect to a localhost listener. Following that second hop
        // hands the code back and lets conectar finish.
        val vuelta = navegar(autorizar)!!
        assertTrue(vuelta, vuelta.startsWith("http://localhost:"))
        navegar(vuelta)
        // If conectar is still running after 30 s, hecha stays null and the !! below fails.
        hilo.join(30_000)
        val cuenta = hecha!!.getOrThrow()
        assertEquals("eva@outlook.com", cuenta.correo)
        assertTrue(cuenta.oauthRefresh.isNotEmpty())

        // Storing an access token "caducado" with expiry 1 forces a renewal on the next listar.
        // The last assertion checks that the in-memory token changed with no prompt to the user.
        Cuentas.guardar(ctx, cuenta.copy(oauthAccess = "caducado", oauthExpira = 1L))
        CorreoPrueba.entregar("eva@outlook.com", CorreoPrueba.ejemplos("eva@outlook.com")[0])
        assertEquals(1, Buzon.listar(Cuentas.todas(ctx).single(), Carpeta.ENTRADA).size)
        assertNotEquals("caducado", Cuentas.enMemoria(cuenta.id)!!.oauthAccess)
    }

    @Test
    fun laSincronizacionEnVivoAvisaDeCadaCambioDeCuentas() = runBlocking {
        val act = Robolectric.buildActivity(Activity::class.java).setup().get()
        var cambios = 0
        // arrancarSincronizacion suspends while it listens, so it runs on Default. The 500 ms
        // delay lets it start before the save it must report, and the job is cancelled once one
        // change has arrived.
        val vivo = launch(Dispatchers.Default) { Cuentas.arrancarSincronizacion(act) { cambios++ } }
        delay(500)
        Cuentas.guardar(ctx, CorreoPrueba.cuenta("vivo@correo-uno.example"))
        withTimeout(20_000) { while (cambios == 0) delay(100) }
        vivo.cancel()
    }

    @Test
    fun refrescarAnalizaYMarcaCadaCorreoPorSuRiesgo() {
        val c = nueva("refresco@correo-uno.example")
        CorreoPrueba.ejemplos(c.correo).forEach { CorreoPrueba.entregar(c.correo, it) }
        // Keying by subject works because the three sample messages all have different subjects.
        val porAsunto = Motor.refrescar(ctx, c, Carpeta.ENTRADA).associateBy { it.asunto }
        assertEquals(SEGURO, porAsunto.getValue("Comida del jueves").nivel)
        assertEquals(PELIGROSO, porAsunto.getValue("Tu cuenta ha sido limitada").nivel)
        val pago = porAsunto.getValue("Cambio de cuenta bancaria")
        // The bank-account change contains no link, yet it must be PELIGROSO with "pago" in its
        // warning. The warning text also serves as the failure message.
        assertEquals(pago.aviso, PELIGROSO, pago.nivel)
        assertTrue(pago.aviso, "pago" in pago.aviso)
        // Two incidents are expected: the phishing mail and the payment mail. The normal mail adds
        // none.
        assertEquals(2, Incidentes.lista(ctx).size)
        assertTrue(Incidentes.lista(ctx).any { it.tipo == "pago" })
        // La caché guarda el análisis: sin cambios en el servidor no se vuelve a analizar.
        assertEquals(porAsunto.values.map { it.nivel }.sorted(), Buzon.enCache(ctx, c, Carpeta.ENTRADA).map { it.nivel }.sorted())
    }

    @Test
    fun elVigilanteAvisaDelCorreoNuevoYDelPeligroYVuelveTrasReiniciar() {
        val c = nueva("vigilado@correo-uno.example")
        val js = ctx.getSystemService(JobScheduler::class.java)!!
        // Cancelling every job first means the pending job 7401 can only come from the boot
        // broadcast.
        js.cancelAll()
        ctx.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(ctx.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(js.getPendingJob(7401) != null)

        // The channels are created before revisar posts, because the assertions check channelId.
        Avisos.canales(ctx)
        Vigilante.revisar(ctx)   // primera pasada: marca lo que ya había
        val (normal, phishing) = CorreoPrueba.ejemplos(c.correo)
        CorreoPrueba.entregar(c.correo, normal)
        CorreoPrueba.entregar(c.correo, phishing)
        // This second pass sees only the two new messages. The normal one lands on "nuevo", titled
        // with the sender's name, and the phishing one lands on "peligro" with a title starting
        // with ⚠.
        Vigilante.revisar(ctx)
        val avisos = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications
        val titulos = avisos.map { it.extras.getString("android.title") to it.channelId }
        assertTrue(titulos.toString(), "Luis Gómez" to "nuevo" in titulos)
        assertTrue(titulos.toString(), titulos.any { (t, canal) -> canal == "peligro" && t!!.startsWith("⚠") })
    }

    @Test
    fun conMasDe25NuevosALaVezCadaUnoAvisaAlAnalizarse() {
        val c = nueva("muchos@correo-uno.example")
        Avisos.canales(ctx)
        Motor.refrescar(ctx, c, Carpeta.ENTRADA, avisar = true)   // primera pasada: marca lo que ya había
        // 26 messages are one more than a single pass handles, so the second refresh must pick up
        // the last one.
        repeat(26) { CorreoPrueba.entregar(c.correo, CorreoPrueba.crudo("Luis Gómez <luis@amigos.example>", c.correo, "Recado $it", "Hola")) }
        Motor.refrescar(ctx, c, Carpeta.ENTRADA, avisar = true)   // 25 por pasada
        Motor.refrescar(ctx, c, Carpeta.ENTRADA, avisar = true)
        val avisos = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications
        // Across both passes, every subject from 0 to 25 must appear as the text of a "nuevo"
        // notification. Comparing sets ignores duplicates.
        assertEquals((0 until 26).map { "Recado $it" }.toSet(),
            avisos.filter { it.channelId == "nuevo" }.map { it.extras.getString("android.text") }.toSet())
    }

    @Test
    fun lasInvitacionesDeCalendarioLleganComoTextCalendar() {
        val org = nueva("organiza@correo-uno.example")
        // The guest has a different domain, but CorreoPrueba.cuenta points every account at the
        // same GreenMail host.
        val invitado = CorreoPrueba.cuenta("invitada@correo-dos.example").also { CorreoPrueba.usuario(it.correo, "clave") }
        // The event starts 86 400 000 ms (24 h) from now and ends 90 000 000 ms (25 h) from now.
        val evento = Evento(titulo = "Cena", inicio = System.currentTimeMillis() + 86_400_000L,
            fin = System.currentTimeMillis() + 90_000_000L, organizador = org.correo)
        // The same event is sent twice: first as it is, expecting METHOD:REQUEST in the ics, then
        // as a copy with borrado = true, expecting METHOD:CANCEL.
        for ((e, metodo) in listOf(evento to "REQUEST", evento.copy(borrado = true) to "CANCEL")) {
            // The broadcast is limited to this package and requires the COMPARTIR permission of
            // receivers.
            ctx.sendBroadcast(Intent("com.talvevex.vigia.correo.ENVIAR_INVITACION").setPackage(ctx.packageName)
                .putExtra("evento", e.json().toString()).putStringArrayListExtra("correos", arrayListOf(invitado.correo)),
                "com.talvevex.vigia.permission.COMPARTIR")
            // It looks for a message with the expected method, so the earlier REQUEST message
            // cannot satisfy the CANCEL round.
            val llegado = esperar { Buzon.listar(invitado, Carpeta.ENTRADA).firstOrNull { "METHOD:$metodo" in abrirIcs(invitado, it) } }
            assertTrue(llegado.asunto, llegado.asunto.endsWith("Cena"))
        }
    }

    /**
     * Opens the message on the server and joins its ics parts into one string for a substring
     * check.
     */
    private fun abrirIcs(c: Cuenta, r: Resumen) = Buzon.abrir(c, Carpeta.ENTRADA, r.uid).ics.joinToString()

    @Test
    fun enviarYMoverEnElServidor() {
        val ana = nueva("envia@correo-uno.example")
        val bea = nueva("recibe@correo-uno.example")
        // After enviar, the sender's ENVIADOS must hold the copy.
        Buzon.enviar(ana, listOf(bea.correo), emptyList(), "Hola", "¿Qué tal?")
        assertEquals("Hola", Buzon.listar(ana, Carpeta.ENVIADOS).single().asunto)
        val uid = Buzon.listar(bea, Carpeta.ENTRADA).single().uid
        // Moving gives the message a new uid, so each step reads the uid again from the folder it
        // now sits in.
        Buzon.aSpam(bea, Carpeta.ENTRADA, uid)
        val enSpam = Buzon.listar(bea, Carpeta.SPAM).single().uid
        Buzon.aEntrada(bea, Carpeta.SPAM, enSpam)
        // Deleting from ENTRADA moves the message to PAPELERA, where the next step finds it.
        // Deleting from PAPELERA removes it for good.
        Buzon.borrar(bea, Carpeta.ENTRADA, Buzon.listar(bea, Carpeta.ENTRADA).single().uid)
        assertTrue(Buzon.listar(bea, Carpeta.ENTRADA).isEmpty())
        Buzon.borrar(bea, Carpeta.PAPELERA, Buzon.listar(bea, Carpeta.PAPELERA).single().uid)
        assertTrue(Buzon.listar(bea, Carpeta.PAPELERA).isEmpty() && Buzon.listar(bea, Carpeta.SPAM).isEmpty())
    }
}
