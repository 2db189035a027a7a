/*
 * Drives LlamadaActivity through calls that a Central creates, and checks the screen's texts
 * against the call states, audio state, outgoing message and call log that Central and the
 * providers report. Each test resets shared state in antes(). It then makes a first call so that
 * ServicioLlamada asks for the screen, and opens that screen with abrir(), which must come after
 * that call. The helpers wait up to 20 s for a node before acting, and boton() also runs
 * central.idle() so that requested state changes land before the asserts.
 */
package com.talvevex.vigia.telefono

import android.app.Application
import android.graphics.Bitmap
import android.provider.CallLog
import android.telecom.Call
import android.telecom.CallAudioState
import android.telephony.TelephonyManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.talvevex.vigia.ComposeDespierto
import com.talvevex.vigia.ServidorPrueba
import com.talvevex.vigia.comun.Agenda
import com.talvevex.vigia.comun.Identificador
import com.talvevex.vigia.comun.Spam
import com.talvevex.vigia.comun.estafas.Numeros
import java.io.ByteArrayOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** La pantalla de llamada, con las llamadas que Android (la central de pruebas) entrega a ServicioLlamada. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LlamadaActivityTest {
    @get:Rule(order = 0)
    val despierto = ComposeDespierto()

    /**
     * The empty rule launches nothing: abrir() starts the activity, and the rule then finds
     * whatever Compose content is showing.
     */
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()
    private val ctx = TelefonoPrueba.ctx
    private lateinit var central: Central
    /**
     * Set only inside abrir() through onActivity, so reading it before abrir() throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var pantalla: LlamadaActivity
    /**
     * Stays null until abrir(), so cerrar() does nothing in a test that never opens the screen.
     */
    private var escenario: ActivityScenario<LlamadaActivity>? = null

    @Before fun antes() {
        TelefonoPrueba.preparar()
        Agenda.olvidar()
        // Llamadas.lista is reached without an instance, so it would carry calls from one test
        // into the next unless it is cleared here.
        Llamadas.lista.clear()
        central = Central()
    }

    /** La pantalla abierta se cierra con la prueba, para no dejar a Compose envíos pendientes. */
    @After fun cerrar() { escenario?.close() }

    /** Abre la pantalla que ServicioLlamada pidió abrir al llegarle la primera llamada. */
    private fun abrir() {
        // Pops the next start request recorded by Robolectric; if no call has asked for a screen
        // yet, this is null and the next line fails.
        val pedida = shadowOf(ctx as Application).nextStartedActivity
        assertEquals(LlamadaActivity::class.java.name, pedida.component?.className)
        // Launches with the exact intent that was requested, so its extras reach the activity; the
        // instance is kept for the isFinishing check.
        escenario = ActivityScenario.launch<LlamadaActivity>(pedida).also { e -> e.onActivity { pantalla = it } }
        compose.waitForIdle()
    }

    /**
     * Substring match, so a timer text such as "0:03" satisfies a wait for "0:0"; it throws after
     * 20000 ms without a match.
     */
    private fun esperar(texto: String) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(texto, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun pulsar(texto: String) {
        esperar(texto)
        // Unlike esperar, onNodeWithText is an exact, single match, so the full text of one node
        // must equal texto.
        compose.onNodeWithText(texto).performScrollTo().performClick()
        compose.waitForIdle()
    }

    /** Una opción de una hoja (un diálogo, sin desplazamiento). */
    private fun elegir(texto: String) {
        esperar(texto)
        // No performScrollTo here, since that action fails when the node has no scrollable
        // container.
        compose.onNodeWithText(texto).performClick()
        compose.waitForIdle()
    }

    private fun boton(desc: String) {
        compose.waitUntil(20_000) { compose.onAllNodesWithContentDescription(desc).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(desc).performScrollTo().performClick()
        compose.waitForIdle()
        // Lets Central process the call action the click requested before the test reads
        // central.estado.
        central.idle()
    }

    /**
     * A 64×64 single-colour PNG, used here both as the community logo and as a contact photo.
     */
    private fun imagen(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }
            .compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    @Test
    fun entranteConFotoLogoQuienEsRiesgoY2gContestarRechazarYColgar() {
        // Started before otroUsuario, which posts to the number service and checks for a 200
        // reply.
        ServidorPrueba.arrancar()
        val n = "955 810 811"
        TelefonoPrueba.otroUsuario(n, "nombre", "Seguros Sol")
        // A second report for the same number, this time a scam report, is what makes the risk
        // lines read "1 avisos".
        TelefonoPrueba.otroUsuario(n, "estafa")
        // Published under the same Numeros.clave(n) key that otroUsuario reports under, so the
        // screen can find the logo for n.
        ServidorPrueba.publicar("https://servicio.example/v1/logo/" + Numeros.clave(n), imagen())
        Contactos.guardar(ctx, Ficha(null, "Ana García", listOf("600 111 222"), emptyList(), null, false), imagen())
        // An EDGE voice network is what the "va por 2G" notice waits for.
        shadowOf(ctx.getSystemService(TelephonyManager::class.java)).setVoiceNetworkType(TelephonyManager.NETWORK_TYPE_EDGE)

        // The !! fails the test if Central cuts the call instead of ringing it, which is the null
        // case the last test expects.
        val ana = central.entrante("600 111 222")!!
        abrir()
        esperar("Llamada entrante")
        compose.waitUntil(20_000) { compose.onAllNodesWithContentDescription("Ana García").fetchSemanticsNodes().isNotEmpty() }
        esperar("va por 2G")
        boton("Contestar")
        assertEquals(Call.STATE_ACTIVE, central.estado(ana))
        esperar("0:0")

        // Mientras habla con Ana, llama un número que la comunidad conoce: su nombre, su logo y el riesgo.
        val otro = central.entrante(n)!!
        esperar("Seguros Sol")
        esperar("⚠ 1 avisos de estafa")
        esperar("1 usuarios de Vigía avisaron de estafas")
        compose.waitUntil(20_000) { compose.onAllNodesWithContentDescription("Seguros Sol").fetchSemanticsNodes().isNotEmpty() }
        // The second call is ringing while Ana's call is active, so Rechazar acts on it and leaves
        // Ana connected.
        boton("Rechazar")
        assertEquals(Call.STATE_DISCONNECTED, central.estado(otro))

        boton("Colgar")
        assertEquals(Call.STATE_DISCONNECTED, central.estado(ana))
        // Once the last call ends, the screen finishes itself.
        compose.waitUntil(20_000) { pantalla.isFinishing || pantalla.isDestroyed }
        val tipos = ctx.contentResolver.query(CallLog.Calls.CONTENT_URI, arrayOf(CallLog.Calls.TYPE), null, null, CallLog.Calls.DATE)!!
            .use { c -> generateSequence { if (c.moveToNext()) c.getInt(0) else null }.toList() }
        assertEquals(listOf(CallLog.Calls.REJECTED_TYPE, CallLog.Calls.INCOMING_TYPE), tipos)
    }

    @Test
    fun enLlamadaEsperaCambiarUnirSilencioAltavozYCronometro() {
        // saliente returns a non-null id directly, with no !! needed.
        val a = central.saliente("600 222 333")
        abrir()
        // El cronómetro avanza con el reloj.
        compose.waitUntil(20_000) {
            // Each poll moves the test clock 1 s, until a timer text such as "0:01" matches
            // \d+:\d\d and is no longer "0:00".
            compose.mainClock.advanceTimeBy(1_000)
            compose.onAllNodes(SemanticsMatcher("cronómetro en marcha") { n ->
                n.config.getOrElse(SemanticsProperties.Text) { emptyList() }.any { Regex("\\d+:\\d\\d").matches(it.text) && it.text != "0:00" }
            }).fetchSemanticsNodes().isNotEmpty()
        }
        // Holding the first call is what lets the next incoming call be answered as a second
        // active call.
        boton("Espera")
        assertEquals(Call.STATE_HOLDING, central.estado(a))
        val b = central.entrante("600 444 555")!!
        boton("Contestar")
        assertEquals(Call.STATE_ACTIVE, central.estado(b))
        esperar("En espera: 600 222 333")

        // Swaps the calls: a becomes active and b goes on hold.
        boton("Cambiar")
        assertEquals(Call.STATE_ACTIVE, central.estado(a))
        assertEquals(Call.STATE_HOLDING, central.estado(b))
        boton("Unir")
        esperar("Conferencia")
        // After the merge, the conference still lists the second caller's number.
        compose.onNodeWithText("600 444 555").assertExists()
        boton("Silenciar micro")
        assertTrue(central.audio.isMuted)
        boton("Altavoz")
        assertEquals(CallAudioState.ROUTE_SPEAKER, central.audio.route)
    }

    @Test
    fun rechazarConUnMensaje() {
        val id = central.entrante("600 666 777")!!
        abrir()
        pulsar("Rechazar con un mensaje")
        elegir("Estoy conduciendo. Te llamo cuando pare.")
        // elegir does not call idle, so this lets the chosen message and the hang-up reach
        // Central.
        central.idle()
        assertEquals("Estoy conduciendo. Te llamo cuando pare.", central.mensaje)
        assertEquals(Call.STATE_DISCONNECTED, central.estado(id))
    }

    @Test
    fun silenciarElNumeroYMarcarloComoComercial() {
        val n = "955 820 821"
        // Sin el identificador, la criba no deja consultas a la base de números corriendo tras la prueba.
        Identificador.activar(ctx, false)
        val id = central.entrante(n)!!
        abrir()
        pulsar("Silenciar sus llamadas")
        elegir("3 horas")
        // Whole minutes left: 3 h is 180 min, and any time spent before this line drops the result
        // to 179 (for example, 10,799,500 ms gives 179).
        val minutos = (Molestos.silenciadoHasta(ctx, n) - System.currentTimeMillis()) / 60_000
        assertTrue(minutos in 179..180)

        pulsar("¿Qué es esta llamada?")
        // Choosing Comercial both records the mark and hangs up the ringing call.
        elegir("Comercial (ofertas de luz, teléfono, seguros…)")
        central.idle()
        assertEquals(Spam.COMERCIAL, Spam.marcaDe(ctx, n))
        assertEquals(Call.STATE_DISCONNECTED, central.estado(id))
        // Y la próxima vez, se corta antes de sonar.
        assertEquals(null, central.entrante(n))
    }
}
