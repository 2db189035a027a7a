/*
 * Drives MainActivity as a user would, across its tabs, a contact card, the dialer, the Vigía
 * settings and a number's panel. Results are checked in the content providers, in the Telecom
 * shadow's last outgoing call, in the settings and marking objects, and in the activities the app
 * asked to start. Each test resets the system in antes() and seeds contacts, call log rows,
 * community reports or screened calls. It then opens the screen with abrir(), which keeps every
 * scenario so that cerrar() closes them all. Both pulsar() and bajarYPulsar() wait up to 20 s for
 * a text; bajarYPulsar() also scrolls to it before clicking.
 */
package com.talvevex.vigia.telefono

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.CallLog
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.talvevex.vigia.ComposeDespierto
import com.talvevex.vigia.ServidorPrueba
import com.talvevex.vigia.comun.Agenda
import com.talvevex.vigia.comun.Bloqueados
import com.talvevex.vigia.comun.Identificador
import com.talvevex.vigia.comun.Spam
import com.talvevex.vigia.telefono.video.Directorio
import com.talvevex.vigia.telefono.video.Fase
import com.talvevex.vigia.telefono.video.LlamadaGrupo
import com.talvevex.vigia.telefono.video.LlamadaGrupoActivity
import com.talvevex.vigia.telefono.video.Senal
import com.talvevex.vigia.telefono.video.VideoActivity
import com.talvevex.vigia.telefono.video.Videollamada
import com.talvevex.vigia.telefono.video.Enlaces
import com.talvevex.vigia.telefono.video.Equipo
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Vigía Teléfono como lo usa alguien: sus pestañas, la ficha de un contacto y la pantalla de un número. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    @get:Rule(order = 0)
    val despierto = ComposeDespierto()

    /**
     * Empty compose rule: abrir() launches the activities, and the rule works on whatever is
     * showing.
     */
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()
    /**
     * A getter, so each read fetches the application context again.
     */
    private val ctx = TelefonoPrueba.ctx

    @Before fun antes() {
        TelefonoPrueba.preparar()
        Agenda.olvidar()
    }

    /** Lo que la prueba abre se cierra con ella: una actividad viva al acabar deja a Compose un envío pendiente que
     *  Robolectric tira, y las pruebas siguientes ya no ven aplicarse sus cambios de estado. */
    private val abiertas = ArrayList<ActivityScenario<MainActivity>>()
    /**
     * Closes every scenario opened by the test, including a second one opened by a dial intent.
     */
    @After fun cerrar() = abiertas.forEach { it.close() }

    private fun abrir(intent: Intent = Intent(ctx, MainActivity::class.java)): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(intent).also { abiertas += it; compose.waitForIdle() }

    private fun pulsar(texto: String) {
        esperar(texto)
        // No scroll, so the text must already be laid out on screen; the match is exact, unlike
        // esperar's substring match.
        compose.onNodeWithText(texto).performClick()
        compose.waitForIdle()
    }

    private fun bajarYPulsar(texto: String) {
        esperar(texto)
        compose.onNodeWithText(texto).performScrollTo().performClick()
        compose.waitForIdle()
    }

    /** De vuelta a Recientes, cuando ya ha vuelto a identificar [numero] (cada respuesta rehace las filas). */
    private fun atras(numero: String) {
        compose.onNodeWithContentDescription("Atrás").performClick()
        compose.waitUntil(20_000) {
            // Leaving needs both the Recientes title and a cached identity for the number, because
            // rows are rebuilt on each reply.
            compose.onAllNodesWithText("Recientes").fetchSemanticsNodes().isNotEmpty() && Identificador.enCache(ctx, numero) != null
        }
        compose.waitForIdle()
    }

    private fun esperar(texto: String) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(texto, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * The most recent call placed through TelecomManager, as recorded by the Robolectric shadow.
     */
    private fun ultimaSaliente() = shadowOf(ctx.getSystemService(TelecomManager::class.java)).lastOutgoingCall

    @Test
    fun contactosPorLetraFavoritosYBuscar() {
        TelefonoPrueba.contacto("Ana García", "600 111 222", favorito = true)
        TelefonoPrueba.contacto("Luis Pérez", "611 222 333", favorito = true)
        TelefonoPrueba.contacto("Marta Ruiz", "622 333 444")
        abrir()
        pulsar("Contactos")
        esperar("Luis Pérez")
        // La letra de cada grupo, y la inicial en el avatar.
        compose.onAllNodesWithText("A").assertCountEquals(2)
        compose.onNode(hasSetTextAction()).performTextInput("mar")
        compose.onNodeWithText("Marta Ruiz").assertExists()
        compose.onNodeWithText("Ana García").assertDoesNotExist()
        // Replaces the "mar" query; the filter also matches phone digits, so "611 2" finds Luis.
        compose.onNode(hasSetTextAction()).performTextReplacement("611 2")
        compose.onNodeWithText("Luis Pérez").assertExists()
        compose.onNodeWithText("Marta Ruiz").assertDoesNotExist()

        pulsar("Favoritos")
        esperar("Ana García")
        compose.onNodeWithText("Marta Ruiz").assertDoesNotExist()
        // Mantenerlo pulsado llama a su teléfono principal.
        compose.onNodeWithText("Luis Pérez").performTouchInput { longClick() }
        // schemeSpecificPart of the tel: URI keeps the spaces of the number as it was stored.
        assertEquals("611 222 333", ultimaSaliente().address.schemeSpecificPart)
    }

    @Test
    fun fichaVerEditarEstrellaFotoYBorrar() {
        val id = TelefonoPrueba.contacto("Marta Ruiz", "622 333 444")
        val escenario = abrir()
        pulsar("Contactos")
        pulsar("Marta Ruiz")
        esperar("622 333 444")
        compose.onNodeWithContentDescription("Añadir a favoritos").performClick()
        compose.waitForIdle()
        // single() fails unless exactly one favourite exists, so the star must have changed
        // Marta's record.
        assertTrue(Contactos.lista(ctx, soloFavoritos = true).single().favorito)

        bajarYPulsar("Editar (nombre, teléfonos, correo, foto)")
        // The name field is found by its current value, then replaced.
        compose.onNode(hasSetTextAction() and hasText("Marta Ruiz")).performTextReplacement("Marta Ruiz Sanz")
        bajarYPulsar("Añadir correo")
        compose.onNode(hasSetTextAction() and hasText("Correo")).performTextInput("marta@correo.example")
        // A 300×200 PNG in the cache dir stands in for the picked image.
        val png = File(ctx.cacheDir, "foto.png").apply {
            outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        bajarYPulsar("Poner una foto")
        escenario.onActivity { a ->
            val pedida = shadowOf(a).nextStartedActivityForResult
            shadowOf(a).receiveResult(pedida.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        }
        compose.waitForIdle()
        bajarYPulsar("Guardar")
        esperar("Marta Ruiz Sanz")
        val ficha = Contactos.ficha(ctx, id)!!
        assertEquals(listOf("marta@correo.example"), ficha.emails)
        assertTrue(ficha.favorito)
        assertNotNull(ficha.foto)
        // The saved photo URI must open and give bytes, not only be non-null.
        assertNotNull(ctx.contentResolver.openInputStream(ficha.foto!!)?.use { it.readBytes() })

        bajarYPulsar("Borrar contacto")
        assertTrue(Contactos.lista(ctx).isEmpty())
    }

    @Test
    fun recientesConQuienLlamaYLoQueHizoVigia() {
        ServidorPrueba.arrancar()
        TelefonoPrueba.otroUsuario("955 100 200", "nombre", "Pizzería Roma")
        TelefonoPrueba.contacto("Ana García", "600 111 222")
        // The log holds +34 600 111 222 while the contact has 600 111 222, yet the row is expected
        // to show Ana García.
        TelefonoPrueba.llamada("+34 600 111 222", CallLog.Calls.INCOMING_TYPE, 30, 60)
        TelefonoPrueba.llamada("955 100 200", CallLog.Calls.MISSED_TYPE, 10)
        // Una llamada que Vigía silenció: la central la criba, suena callada y acaba sin cogerla.
        Molestos.silenciar(ctx, "955 300 400", 60)
        // A Central made just for this call: the muted call rings and is ended without being
        // answered.
        Central().run { acabar(entrante("955 300 400")!!) }
        // Un número con Vigía: otro móvil lo ha dado de alta en el directorio.
        val bea = Equipo(ctx, "bea")
        Enlaces.guardarMisDatos(bea, "Bea", "699 710 001")
        // Bea's number in the directory is what marks the outgoing row to 699 710 001; the count
        // of 1 checks that no other row gets the mark.
        Directorio.registrar(bea, true)
        TelefonoPrueba.llamada("699 710 001", CallLog.Calls.OUTGOING_TYPE, 20, 30)
        abrir()
        esperar("Pizzería Roma")
        esperar("Ana García")
        compose.onNodeWithText("↙ Entrante", substring = true).assertExists()
        compose.onNodeWithText("🔕 Silenciada", substring = true).assertExists()
        esperar("🛡 Tiene Vigía")
        compose.onAllNodesWithText("🛡 Tiene Vigía", substring = true).assertCountEquals(1)
    }

    @Test
    fun llamarEligiendoLaSimAlBuzonYDesdeUnEnlaceTel() {
        val tm = ctx.getSystemService(TelecomManager::class.java)!!
        for ((id, nombre) in listOf("sim1" to "Movistar", "sim2" to "Orange")) {
            val h = PhoneAccountHandle(ComponentName(ctx, ServicioLlamada::class.java), id)
            // Two enabled call-provider accounts make the dialer ask for a SIM; Orange is sim2.
            tm.registerPhoneAccount(PhoneAccount.builder(h, nombre).setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER).build())
            shadowOf(tm).enablePhoneAccount(h, true)
        }
        abrir()
        pulsar("Teclado")
        compose.onNode(hasSetTextAction()).performTextInput("600111222")
        compose.onNodeWithContentDescription("Llamar").performScrollTo().performClick()
        compose.waitForIdle()
        pulsar("Orange")
        val llamada = ultimaSaliente()
        assertEquals("tel:600111222", llamada.address.toString())
        // The account is read from phoneAccount or, failing that, from the extras, whichever the
        // shadow filled in.
        assertEquals("sim2", llamada.phoneAccount?.id ?: llamada.extras.getParcelable<PhoneAccountHandle>(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE)?.id)

        bajarYPulsar("Buzón de voz")
        assertEquals("voicemail", ultimaSaliente().address.scheme)

        // A tel: dial intent routed to MainActivity must prefill the dialer field with its digits.
        abrir(Intent(Intent.ACTION_DIAL, Uri.parse("tel:612345678")).setClass(ctx, MainActivity::class.java))
        compose.onNode(hasSetTextAction() and hasText("612345678")).assertExists()
    }

    /** Las pantallas que la app ha pedido abrir desde la última vez. */
    private fun abiertasAhora() = generateSequence { shadowOf(ctx as Application).nextStartedActivity }.map { it.component?.className }.toList()

    @Test
    fun unaVideollamadaOLlamadaDeGrupoQueSuenaAbreSuPantalla() {
        ServidorPrueba.arrancar()
        abrir()
        // Discards the starts made while opening MainActivity, so the next checks see only new
        // ones.
        abiertasAhora()
        // Lo que la señal de Vigía entrega cuando otro móvil llama, cifrado ya abierto.
        Videollamada.recibido(ctx, "bea", "clave-bea", JSONObject().put("tipo", "llamada").put("cid", "c-1").put("sdp", "v=0").put("video", true))
        compose.waitForIdle()
        assertEquals(Fase.SONANDO, Videollamada.fase)
        assertEquals(listOf(VideoActivity::class.java.name), abiertasAhora())
        Videollamada.rechazar(ctx)
        // Runs main-thread work posted up to 3 s ahead, so the rejection settles before the group
        // call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

        LlamadaGrupo.recibido(ctx, "bea", "clave-bea", JSONObject().put("tipo", "g-llamada").put("sala", "s-1").put("nombre", "Familia"))
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForIdle()
        assertEquals(Fase.SONANDO, LlamadaGrupo.fase)
        assertEquals(listOf(LlamadaGrupoActivity::class.java.name), abiertasAhora())
        LlamadaGrupo.rechazar(ctx)
        Senal.soltar()
        // Same idle after rejecting the group call and Senal.soltar, so their posted work runs
        // before the test ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
    }

    @Test
    fun pestanaVigiaInterruptoresEHistorial() {
        // One screened call fills the history with "Llamada cortada" and its Bloquear button.
        Central().cribar("806 123 456")
        abrir()
        pulsar("Vigía")
        bajarYPulsar("Cortar los números ocultos")
        // One click leaves cortarOcultos true, so it starts off; the next two switches end false,
        // so they start on.
        assertTrue(Ajustes.cortarOcultos(ctx))
        bajarYPulsar("Silenciar a quien insiste")
        assertFalse(Molestos.silenciarInsistentes(ctx))
        bajarYPulsar("Saber qué empresa llama")
        assertFalse(Identificador.activo(ctx))
        // Brings the history entry into view before acting on it.
        compose.onNodeWithText("Llamada cortada").performScrollTo()
        bajarYPulsar("Bloquear 806 123 456")
        // The block is stored and looked up without spaces.
        assertTrue(Bloqueados.estaBloqueado(ctx, "806123456"))
        // Once the number is blocked, its Bloquear button goes away.
        compose.onNodeWithText("Bloquear 806 123 456").assertDoesNotExist()
        bajarYPulsar("Borrar la lista")
        compose.onNodeWithText("Todavía nada", substring = true).assertExists()
    }

    @Test
    fun panelDeUnNumeroSilenciarMarcarAvisarYNombrar() {
        ServidorPrueba.arrancar()
        val n = "955 700 800"
        TelefonoPrueba.otroUsuario(n, "estafa")
        TelefonoPrueba.otroUsuario(n, "nombre", "Cerrajería Sol")
        // A missed call puts the number in Recientes, labelled with the name other users reported
        // for it.
        TelefonoPrueba.llamada(n, CallLog.Calls.MISSED_TYPE, 5)
        abrir()
        esperar("Cerrajería Sol")
        pulsar("Cerrajería Sol")
        esperar("1 avisos de estafa")
        // The name is shown together with its source, Vigía users.
        compose.onNodeWithText("Cerrajería Sol · Usuarios de Vigía").assertExists()

        bajarYPulsar("1 hora")
        compose.onNodeWithText("Silenciado hasta", substring = true).assertExists()
        // The "1 hora" option mutes the number.
        assertTrue(Molestos.estaSilenciado(ctx, n))
        bajarYPulsar("Es SPAM")
        assertEquals(Spam.SPAM, Spam.marcaDe(ctx, n))
        compose.onNodeWithText("Lo marcaste como spam", substring = true).assertExists()
        // El aviso de spam va a la nube en su hilo y, al contestar el servidor, olvida lo que se sabía del número:
        // antes de seguir, el servidor ya lo ha contado.
        compose.waitUntil(20_000) { Identificador.consultar(ctx, n, fresco = true)?.avisosSpam == 1 }

        bajarYPulsar("No es estafa, me conocen")
        esperar("Gracias, lo tendremos en cuenta.")
        // Going back reloads the panel with a fresh identity for the number.
        atras(n)
        pulsar("Cerrajería Sol")
        bajarYPulsar("✏️ ¿Sabes quién es?")
        compose.onNode(hasSetTextAction() and hasText("¿Quién es?")).performTextInput("Paco el cerrajero")
        bajarYPulsar("Enviar")
        esperar("Listo: en tu móvil ya sale como «Paco el cerrajero»")
        // The name is stored on the phone, and the Recientes row then shows it in place of the
        // reported one.
        assertEquals("Paco el cerrajero", Identificador.miNombre(ctx, n))

        atras(n)
        pulsar("Paco el cerrajero")
        bajarYPulsar("Quitar el nombre que puse")
        // Removing the name clears it, so miNombre returns null again.
        assertNull(Identificador.miNombre(ctx, n))
        bajarYPulsar("🚨 Es estafa")
        esperar("Gracias por avisar")
    }
}
