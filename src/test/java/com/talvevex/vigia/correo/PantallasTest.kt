/*
 * Drives the real MainActivity's Compose screens against GreenMail and the test server. Each test
 * seeds a mailbox with cuenta, opens the activity with abrir, then finds and taps texts with ver
 * and pulsar. These keep idling the looper and advancing the Compose clock while network replies
 * arrive. Intents sent to other apps are read from Robolectric's shadow of the context through
 * lanzada. Other checks go straight to the server through Buzon or Cuentas.
 */
package com.talvevex.vigia.correo

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.talvevex.vigia.ComposeDespierto
import com.talvevex.vigia.ServidorPrueba
import com.talvevex.vigia.nube.Evento
import com.talvevex.vigia.nube.Ics
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Las pantallas de Vigía Correo sobre la MainActivity real, contra GreenMail y el servidor de pruebas. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class PantallasTest {
    /**
     * Order 0 makes ComposeDespierto the outer rule: it applies before the compose rule and is
     * torn down after it.
     */
    @get:Rule(order = 0)
    val despierto = ComposeDespierto()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()
    private val ctx = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun antes() {
        ServidorPrueba.arrancar()
        Cuentas.iniciar(ctx)
    }

    /**
     * Creates the mailbox with password "clave", delivers the given raw messages, then saves the
     * matching app account and returns it.
     */
    private fun cuenta(correo: String, vararg correos: String): Cuenta {
        CorreoPrueba.usuario(correo, "clave")
        correos.forEach { CorreoPrueba.entregar(correo, it) }
        return CorreoPrueba.cuenta(correo).also { Cuentas.guardar(ctx, it) }
    }

    /**
     * setClass aims any intent, such as SENDTO, at MainActivity. setup takes the activity through
     * create, start and resume.
     */
    private fun abrir(i: Intent = Intent(Intent.ACTION_MAIN)): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, i.setClass(ctx, MainActivity::class.java)).setup()

    /** Espera a [texto] dejando correr el hilo principal y el reloj de Compose mientras la red contesta. */
    private fun ver(texto: String, exacto: Boolean = true) = esperar { compose.onAllNodes(hasText(texto, substring = !exacto)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Makes up to 600 rounds. Each round idles the main looper, moves the Compose clock 100 ms and
     * sleeps 100 ms of real time, about a minute in all. On timeout, the error lists every text in
     * the unmerged tree so the failure shows what was on screen.
     */
    private fun esperar(f: () -> Boolean) {
        repeat(600) {
            if (f()) return
            shadowOf(Looper.getMainLooper()).idle()
            compose.mainClock.advanceTimeBy(100)
            Thread.sleep(100)
        }
        error("No llegó a tiempo: " + compose.onAllNodes(androidx.compose.ui.test.SemanticsMatcher("todo") { true }, true).fetchSemanticsNodes()
            .flatMap { it.config.getOrElse(androidx.compose.ui.semantics.SemanticsProperties.Text) { emptyList() } }.joinToString(" | "))
    }

    /** Espera a [texto], lo trae a la vista si hace falta y lo pulsa. */
    private fun pulsar(texto: String, exacto: Boolean = true) {
        ver(texto, exacto)
        // performScrollTo fails for a node outside a scrollable container. runCatching ignores
        // that failure so the click still happens.
        compose.onNodeWithText(texto, substring = !exacto).apply { runCatching { performScrollTo() } }.performClick()
    }

    /** Abre una carpeta de la bandeja y, ya al día, el correo «Oferta». */
    private fun carpeta(nombre: String) {
        pulsar(nombre)
        compose.waitForIdle()
        // Waits for the refresh indicator to disappear so the test does not open "Oferta" from a
        // stale list.
        esperar { compose.onAllNodes(hasText("Actualizando…")).fetchSemanticsNodes().isEmpty() }
        ver("Oferta")
        pulsar("Oferta")
    }

    /** Lo que la app abrió fuera (navegador, visor), saltando la petición de permiso de avisos. */
    private fun lanzada(): Intent {
        var i: Intent? = null
        // Drains the started activities up to the first VIEW intent. Anything before it, such as
        // the notification permission request, is discarded.
        esperar { i = generateSequence { shadowOf(ctx).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }; i != null }
        return i!!
    }

    private fun adjunto(para: String, nombre: String) = """From: Envíos <envios@correo-dos.example>
To: $para
Subject: Tu factura
MIME-Version: 1.0
Content-Type: multipart/mixed; boundary="b"

--b
Content-Type: text/plain; charset=UTF-8

Te adjunto la factura.
--b
Content-Type: application/octet-stream; name="$nombre"
Content-Disposition: attachment; filename="$nombre"
Content-Transfer-Encoding: base64

TVpQAAIAAAAEAA8A
--b--
"""

    @Test
    fun cuentasAnadirConContrasenaYConGoogleCambiarYOrdenar() {
        CorreoPrueba.usuario("luz@correo-uno.example", "secreta")
        CorreoPrueba.usuario("leo@gmail.com", "nadie-la-sabe")
        val act = abrir()
        pulsar("Cuentas")
        pulsar("Añadir cuenta")
        compose.onNodeWithText("Nombre").performTextInput("Luz")
        compose.onNodeWithText("Correo").performTextInput("luz@correo-uno.example")
        compose.onNodeWithText("Contraseña").performTextInput("secreta")
        pulsar("Comprobar y guardar")
        enLaLista()

        compose.onNodeWithContentDescription("Añadir cuenta").performClick()
        compose.onNodeWithText("Correo").performTextInput("leo@gmail.com")
        pulsar("Conectar con Google (Gmail)")
        // The Google button sends the browser to the test server's authorization URL. The test
        // fetches it without following redirects and turns the Location header into a VIEW intent.
        // MainActivity must resolve that intent, and newIntent delivers it.
        val c = URL(lanzada().dataString).openConnection() as HttpURLConnection
        c.instanceFollowRedirects = false
        val vuelta = Intent(Intent.ACTION_VIEW, Uri.parse(c.getHeaderField("Location")))
        assertEquals(MainActivity::class.java.name, ctx.packageManager.resolveActivity(vuelta, 0)!!.activityInfo.name)
        act.newIntent(vuelta)
        ver("leo@gmail.com · Google (Gmail)")

        // Tapping an account's name opens it for editing, and the save button then reads
        // "Comprobar y guardar cambios".
        pulsar("Luz")
        compose.onNodeWithText("Nombre").performTextReplacement("Luz trabajo")
        pulsar("Comprobar y guardar cambios")
        enLaLista()
        ver("Luz trabajo")
        // Pressing the first "Bajar cuenta" moves the first account down, so the Google account
        // ends up first in Cuentas.todas.
        compose.onAllNodesWithContentDescriptionFirst("Bajar cuenta")
        assertEquals(listOf("leo@gmail.com", "luz@correo-uno.example"), Cuentas.todas(ctx).map { it.correo })
    }

    /**
     * The reorder buttons appear only on the account list, so finding them means the form has
     * closed.
     */
    private fun enLaLista() = esperar { compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("Bajar cuenta")).fetchSemanticsNodes().isNotEmpty() }

    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithContentDescriptionFirst(d: String) =
        onAllNodes(androidx.compose.ui.test.hasContentDescription(d))[0].performClick()

    @Test
    fun bandejaConMarcasCarpetasYRefresco() {
        // The three sample messages must show the phishing subject, the "Remitente falso" mark and
        // the summary of dangerous messages.
        val c = cuenta("bandeja@correo-uno.example", *CorreoPrueba.ejemplos("bandeja@correo-uno.example").toTypedArray())
        abrir()
        ver("Tu cuenta ha sido limitada")
        ver("Remitente falso")
        ver("correos peligrosos en esta carpeta", exacto = false)
        CorreoPrueba.entregar(c.correo, CorreoPrueba.crudo("Bea <bea@correo-dos.example>", c.correo, "Fotos", "Ahí van."))
        compose.onNodeWithContentDescription("Actualizar").performClick()
        // The three samples plus the newly delivered message give 4 unread after Actualizar.
        ver("Entrada · 4 sin leer")
        // Scrolls back to the first item so the new message is visible.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        ver("Fotos")
        pulsar("Spam")
        ver("No hay correos en Spam.")
    }

    @Test
    fun leerConSuInformeYAvisoAntesDeAbrirUnEnlacePeligroso() {
        // Sample 1 is the HTML phishing mail whose link text differs from its href. Tapping the
        // link must first warn, and after confirmation the launched intent must carry the real
        // href.
        cuenta("lee@correo-uno.example", CorreoPrueba.ejemplos("lee@correo-uno.example")[1])
        abrir()
        ver("Tu cuenta ha sido limitada")
        pulsar("Tu cuenta ha sido limitada")
        ver("Enlaces")
        ver("pero en realidad lleva a", exacto = false)
        pulsar("Enlace engañoso", exacto = false)
        ver("Abrir de todas formas")
        pulsar("Abrir de todas formas")
        assertEquals("https://paypa1-seguridad.com/login", lanzada().dataString)
    }

    @Test
    fun unAdjuntoPeligrosoSeBloqueaYSeAbreSoloSiSeConfirma() {
        // The attachment name ends in .exe behind .pdf, so it must be blocked. After confirmation,
        // it opens through a content URI under this app's .archivos authority with read permission
        // granted.
        cuenta("adj@correo-uno.example", adjunto("adj@correo-uno.example", "factura.pdf.exe"))
        abrir()
        ver("Tu factura")
        pulsar("Tu factura")
        ver("factura.pdf.exe")
        pulsar("factura.pdf.exe")
        ver("Adjunto bloqueado")
        pulsar("Abrir de todas formas")
        val i = lanzada()
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertTrue(i.dataString, i.dataString!!.startsWith("content://${ctx.packageName}.archivos/") && i.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun unaInvitacionSeAnadeAVigiaCalendario() {
        // The two times are 3 600 000 ms apart, one hour. Replacing text/plain in the header
        // delivers the ics as text/calendar.
        val ics = Ics.escribir(Evento(titulo = "Reunión de vecinos", inicio = 1_900_000_000_000L, fin = 1_900_003_600_000L, organizador = "pepe@correo-dos.example"))
        cuenta("cal@correo-uno.example", CorreoPrueba.crudo("Pepe <pepe@correo-dos.example>", "cal@correo-uno.example", "Invitación: Reunión de vecinos",
            ics, cabeceras = "").replace("text/plain", "text/calendar"))
        // Registers an activity under the calendar app's component name in the package manager.
        // Tapping the button must then send the ANADIR broadcast carrying the event.
        shadowOf(ctx.packageManager).addActivityIfNotPresent(ComponentName(ctx.packageName, "com.talvevex.vigia.calendario.MainActivity"))
        abrir()
        pulsar("Invitación: Reunión de vecinos")
        ver("Añadir al calendario")
        pulsar("Añadir al calendario")
        val enviado = shadowOf(ctx).broadcastIntents.last { it.action == "com.talvevex.vigia.calendario.ANADIR" }
        assertTrue(enviado.getStringExtra("evento")!!.contains("Reunión de vecinos"))
    }

    @Test
    fun mailtoAbreElRedactorYResponderEnvia() {
        val yo = cuenta("escribe@correo-uno.example", CorreoPrueba.crudo("Bea <recibe2@correo-uno.example>", "escribe@correo-uno.example", "Pregunta", "¿Vienes?"))
        val bea = cuenta("recibe2@correo-uno.example")
        // The mailto subject Q%26A must decode to "Q&A" and the body's + to a space before the
        // composer shows them.
        abrir(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:recibe2@correo-uno.example?subject=Q%26A&body=Hola+Bea")))
        ver("Q&A")
        ver("Hola Bea")
        pulsar("Enviar")
        ver("Pregunta")
        pulsar("Pregunta")
        // Responder must prefill the subject with "Re: " in front of the original.
        pulsar("Responder")
        ver("Re: Pregunta")
        pulsar("Enviar")
        ver("Pregunta")
        // Both messages must reach the recipient, and the sender's ENVIADOS must hold exactly
        // those two subjects.
        esperar { Buzon.listar(bea, Carpeta.ENTRADA).map { it.asunto }.containsAll(listOf("Q&A", "Re: Pregunta")) }
        assertEquals(setOf("Q&A", "Re: Pregunta"), Buzon.listar(yo, Carpeta.ENVIADOS).map { it.asunto }.toSet())
    }

    @Test
    fun moverASpamAEntradaAPapeleraYBorrar() {
        val c = cuenta("mueve@correo-uno.example", CorreoPrueba.crudo("Bea <bea@correo-dos.example>", "mueve@correo-uno.example", "Oferta", "Compra ya"))
        abrir()
        // Each step opens the source folder and "Oferta", presses the move button and waits until
        // the server lists the message in the destination folder.
        for ((carpeta, boton, destino) in listOf(Triple("Entrada", "Spam", Carpeta.SPAM), Triple("Spam", "A Entrada", Carpeta.ENTRADA),
                Triple("Entrada", "Papelera", Carpeta.PAPELERA))) {
            carpeta(carpeta)
            pulsar(boton)
            esperar { Buzon.listar(c, destino).any { it.asunto == "Oferta" } }
        }
        carpeta("Papelera")
        pulsar("Borrar del todo")
        esperar { Buzon.listar(c, Carpeta.PAPELERA).isEmpty() }
    }

    @Test
    fun proteccionListaLosIncidentes() {
        // Each incident takes a key, a type, a text and a domain. The Protección screen must count
        // both and show the "pago" type as "Fraudes con pagos" next to its domain.
        Incidentes.apuntar(ctx, "a|ENTRADA|1", "pago", "Proveedor: Cuidado: puede ser un fraude con un pago", "proveedor.example")
        Incidentes.apuntar(ctx, "a|ENTRADA|2", "enlace", "PayPal: Es una estafa", "paypa1.com")
        abrir()
        pulsar("Protección")
        ver("2 amenazas detectadas")
        ver("Proveedor: Cuidado: puede ser un fraude con un pago")
        ver("Fraudes con pagos · proveedor.example", exacto = false)
    }
}
