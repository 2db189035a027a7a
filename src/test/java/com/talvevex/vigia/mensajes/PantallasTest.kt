/*
 * Drives the real MainActivity the way a person would, through Compose UI tests run under
 * Robolectric. Before each test SmsPrueba registers the test SMS provider and SMS service, grants
 * the permissions and makes the app hold the SMS role. Each test then seeds data, launches the
 * activity through abrir and taps nodes found by text or content description. It checks the screen
 * and also the stores behind it (the SMS provider, Bloqueados, Spam, Extras, Historial,
 * Programados, Grupos), or what the shadows recorded: sent SMS, started intents, alarms and
 * notifications. Anything that finishes off the main thread is polled with esperar.
 */
package com.talvevex.vigia.mensajes

import android.app.Application
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.ClipboardManager
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.net.Uri
import android.telephony.SmsManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.talvevex.vigia.ComposeDespierto
import com.talvevex.vigia.comun.Bloqueados
import com.talvevex.vigia.comun.Historial
import com.talvevex.vigia.comun.Spam
import com.talvevex.vigia.comun.Suceso
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBiometricPrompt

/** Vigía Mensajes como la usa una persona: la MainActivity de verdad, con el proveedor de SMS de pruebas. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h900dp")
class PantallasTest {
    /**
     * Order 0 makes this the outer rule, applied around the Compose rule of order 1.
     */
    @get:Rule(order = 0)
    val despierto = ComposeDespierto()

    /**
     * This rule owns no activity. abrir launches MainActivity through ActivityScenario, and the
     * rule then finds whichever Compose hierarchy is showing.
     */
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter, so the shadow is fetched on every use. The shadow keeps the parameters of the last
     * text sent, which the sending tests poll.
     */
    private val radio get() = shadowOf(ctx.getSystemService(SmsManager::class.java)!!)
    /**
     * The number is also the conversation's title in the list, so chatDeAna finds the chat by this
     * exact text.
     */
    private val ana = "+34600111222"

    @Before
    fun preparar() {
        // Order matters: the provider and the SMS service must exist before the activity queries
        // or sends. predeterminada gives the app the SMS role; losAjustes takes it away again.
        SmsPrueba.registrar()
        SmsPrueba.permisos(ctx)
        SmsPrueba.predeterminada(ctx)
    }

    /**
     * Every scenario launched by abrir goes here, including a second launch in the same test, so
     * cerrar can close them all.
     */
    private val abiertas = ArrayList<ActivityScenario<MainActivity>>()

    /** Lo que queda abierto se cierra: una pantalla de una prueba anterior no debe seguir viva en la siguiente. */
    @After
    fun cerrar() = abiertas.forEach { it.close() }

    /**
     * The default intent is a plain launch. Tests pass a SENDTO link or a "suceso" extra instead.
     * waitForIdle lets the first composition settle before any node is looked up.
     */
    private fun abrir(intent: Intent = Intent(ctx, MainActivity::class.java)) {
        abiertas.add(ActivityScenario.launch(intent))
        compose.waitForIdle()
    }

    /**
     * Unlike assertExists this never fails; it returns whether any node contains texto as a
     * substring, which is what the polling conditions need.
     */
    private fun hay(texto: String) = compose.onAllNodes(androidx.compose.ui.test.hasText(texto, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Waits up to 10,000 ms for cond, then evaluates it once more under assertTrue so a failure
     * carries the label que.
     */
    private fun esperar(que: String, cond: () -> Boolean) = compose.waitUntil(10_000) { cond() }.also { assertTrue(que, cond()) }

    /** Toca [enlace] dentro del texto de un mensaje, donde está dibujado. */
    private fun tocarEnlace(enlace: String) {
        // The unmerged tree is used so the node is the Text itself, which exposes
        // GetTextLayoutResult.
        val texto = compose.onNodeWithText(enlace, substring = true, useUnmergedTree = true)
        val capas = ArrayList<TextLayoutResult>()
        // Invoking the action fills capas with the text's layout; only the first entry is used.
        texto.fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!.invoke(capas)
        // Takes the character two positions past the start of the link. For a link starting at
        // index 50 that is character 52, so the tap lands inside the link and not on its edge or
        // on the text before it.
        val caja = capas[0].getBoundingBox(capas[0].layoutInput.text.indexOf(enlace) + 2)
        texto.performTouchInput { click(caja.center) }
        compose.waitForIdle()
    }

    private fun chatDeAna() {
        compose.onNodeWithText(ana).performClick()
        compose.waitForIdle()
    }

    @Test
    fun laListaElChatYEnviarUnSms() {
        // Seeds 30 older messages, alternating received (odd i, type 1) and sent (even i, type 2).
        // With hace = 100,000 − i ms, i = 1 is the oldest (99,999 ms ago) and i = 30 the newest of
        // them (99,970 ms). The unread one below, at 10 ms, is the latest of all.
        for (i in 1..30) SmsPrueba.insertarSms(ctx, ana, "Mensaje antiguo $i", if (i % 2 == 0) 2 else 1, 100_000L - i)
        SmsPrueba.insertarSms(ctx, ana, "¿Quedamos mañana?", 1, 10, leido = 0)
        abrir()
        compose.onNodeWithText("¿Quedamos mañana?").assertExists()
        chatDeAna()
        // Al abrir: se ve el último y queda leído.
        compose.onNodeWithText("¿Quedamos mañana?").assertExists()
        // The chat opens at its end, so the oldest of 31 messages is not composed at all on a 900
        // dp screen.
        compose.onNodeWithText("Mensaje antiguo 1").assertDoesNotExist()
        // Opening the chat must have marked the one unread row (read = 0) as read.
        assertTrue(SmsPrueba.filas(ctx, "content://sms", "read=0").isEmpty())
        // The compose box is taken to be the only node with a set-text action on this screen.
        compose.onNode(hasSetTextAction()).performTextInput("Vale, a las diez")
        compose.onNodeWithContentDescription("Enviar").performClick()
        esperar("enviado") { radio.lastSentTextMessageParams?.text == "Vale, a las diez" }
        esperar("en el chat") { hay("Vale, a las diez") }
    }

    @Test
    fun unEnlaceSmsDeOtraAppAbreElChatConElBorrador() {
        // This is how another app asks to write to a number: an smsto: URI plus the "sms_body"
        // extra, which must arrive already typed in the box.
        abrir(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$ana")).putExtra("sms_body", "Te lo paso por aquí"))
        compose.onNodeWithText("Te lo paso por aquí").assertExists()
        // Nothing is typed here; the only text sent is the prefilled draft.
        compose.onNodeWithContentDescription("Enviar").performClick()
        esperar("enviado") { radio.lastSentTextMessageParams?.text == "Te lo paso por aquí" }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // el texto se mide de verdad: se toca el enlace donde está
    fun elMenuDeUnMensaje() {
        // The message with the link is newer (10 ms against 1000 ms ago). After the first message
        // is deleted it is the only one left.
        SmsPrueba.insertarSms(ctx, ana, "Apunta: calle Mayor 3", 1, 1000)
        SmsPrueba.insertarSms(ctx, ana, "Su paquete está retenido. Pague 1,99 EUR en http://correos-aduanas.top/pago", 1, 10)
        abrir()
        chatDeAna()
        val mensaje = compose.onNodeWithText("Apunta: calle Mayor 3")
        // Each menu action closes the menu, so every action below starts with a fresh long press.
        mensaje.performTouchInput { longClick() }
        compose.onNodeWithText("Copiar").performClick()
        assertEquals("Apunta: calle Mayor 3", ctx.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        mensaje.performTouchInput { longClick() }
        compose.onNodeWithText("Compartir").performClick()
        // nextStartedActivity takes intents off a queue; reading the chooser here leaves the
        // link's VIEW intent as the next one, read below.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(ctx).nextStartedActivity.action)
        mensaje.performTouchInput { longClick() }
        compose.onNodeWithText("Analizar").performClick()
        compose.onNodeWithText("¿Es una estafa?").assertExists()
        compose.onNodeWithContentDescription("Volver").performClick()
        mensaje.performTouchInput { longClick() }
        compose.onNodeWithText("Borrar").performClick()
        // Deleting is asynchronous: two rows must become one.
        esperar("borrado") { SmsPrueba.filas(ctx, "content://sms").size == 1 }
        // El enlace se comprueba antes de abrirlo: este es peligroso.
        esperar("sin el borrado") { !hay("Apunta: calle Mayor 3") }
        tocarEnlace("http://correos-aduanas.top/pago")
        // The tap does not open the link directly. A warning with an override button appears
        // first, and only that button starts the VIEW intent.
        esperar("la comprobación") { hay("Abrir de todos modos") }
        compose.onNodeWithText("Cuidado: no abras este enlace").assertExists()
        compose.onNodeWithText("Abrir de todos modos").performClick()
        val web = shadowOf(ctx).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "http://correos-aduanas.top/pago", web.action to web.dataString)
    }

    @Test
    fun elMenuDelChat() {
        // The chat mixes a plain SMS with a Vía Vigía message carrying the mid "mid-a".
        SmsPrueba.insertarSms(ctx, ana, "Hola", 1, 1000)
        // Ana tiene Vigía: le llegó un mensaje suyo por Vía Vigía.
        ViaVigia.guardarRecibido(ctx, ana, "Hola por Vía Vigía", System.currentTimeMillis(), "mid-a")
        abrir()
        chatDeAna()
        val menu = compose.onNodeWithContentDescription("Más opciones")
        // The menu closes after each choice and is reopened each time. After blocking, the same
        // entry reads "Desbloquear".
        menu.performClick(); compose.onNodeWithText("Bloquear").performClick()
        assertTrue(Bloqueados.estaBloqueado(ctx, ana))
        menu.performClick(); compose.onNodeWithText("Desbloquear").performClick()
        assertFalse(Bloqueados.estaBloqueado(ctx, ana))
        menu.performClick(); compose.onNodeWithText("Es spam").performClick()
        // Unlike blocking, the spam mark is not in place right after the click, so it is polled.
        esperar("marcado") { Spam.marcaDe(ctx, ana) == "spam" }
        menu.performClick(); compose.onNodeWithText("Agregar a contactos").performClick()
        assertEquals(Intent.ACTION_INSERT, shadowOf(ctx).nextStartedActivity.action)
        menu.performClick(); compose.onNodeWithText("Mensajes temporales").performClick()
        compose.onNodeWithText("1 hora").performClick()
        compose.onNodeWithText("Activar").performClick()
        // The "1 hora" option is stored as 3600, in seconds.
        assertEquals(3600L, Extras.temporal(ctx, ana))
        menu.performClick(); compose.onNodeWithText("Borrar conversación").performClick()
        // Deleting the conversation removes every SMS row. The list then shows its empty-state
        // text.
        esperar("borrada") { SmsPrueba.filas(ctx, "content://sms").isEmpty() }
        compose.onNodeWithText("Todavía no hay conversaciones.").assertExists()
    }

    @Test
    fun elHistorialDeEstafasYLosBloqueados() {
        // The id 77 is what the "suceso" extra below points to, so the activity opens this event
        // directly.
        val s = Suceso(77, System.currentTimeMillis(), "sms", "+34655000111", "estafa", "Es una estafa", "Habla de un paquete retenido.", "Su paquete está retenido")
        Historial.anadir(ctx, s)
        // El aviso de Vigilante abre el suceso.
        abrir(Intent(ctx, MainActivity::class.java).putExtra("suceso", 77L))
        compose.onNodeWithText("Su paquete está retenido").assertExists()
        compose.onNodeWithText("Bloquear +34655000111").performClick()
        assertTrue(Bloqueados.estaBloqueado(ctx, "+34655000111"))
        compose.onNodeWithContentDescription("Volver").performClick()
        compose.onNodeWithText("Protección").performClick()
        compose.onNodeWithText("Es una estafa").assertExists()
        // An exact match: the protection screen shows the blocked number as "655000111", without
        // its "+34" prefix.
        compose.onNodeWithText("655000111").assertExists()
        compose.onNodeWithText("Quitar").performClick()
        assertFalse(Bloqueados.estaBloqueado(ctx, "+34655000111"))
        // Clears Historial itself, not just the list on screen.
        compose.onNodeWithText("Borrar la lista").performClick()
        assertTrue(Historial.lista(ctx).isEmpty())
    }

    @Test
    fun elCandadoYLosAvisosSinTexto() {
        SmsPrueba.insertarSms(ctx, ana, "Algo privado", 1, 1000)
        // The biometric shadow must report that it can authenticate, both for the lock switch and
        // for the unlock prompt later.
        org.robolectric.shadow.api.Shadow.extract<org.robolectric.shadows.ShadowBiometricManager>(ctx.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        abrir()
        compose.onNodeWithText("Ajustes").performClick()
        compose.onNodeWithText("Bloquear la app").performClick()
        assertTrue(Bloqueo.activo(ctx))
        compose.onNodeWithText("Avisos sin texto").performClick()
        // Posts a notification for message 5 directly. With "Avisos sin texto" on, its title and
        // text must be generic and show neither the sender nor the body.
        AvisosSms.nuevo(ctx, 5, ana, "Algo privado", null)
        val aviso = shadowOf(ctx.getSystemService(NotificationManager::class.java)).getNotification(AvisosSms.idDe(5)).extras
        assertEquals("Vigía Mensajes" to "Mensaje nuevo", aviso.getString("android.title") to aviso.getString("android.text"))
        // Al volver a abrirla, pide desbloquear antes de enseñar nada.
        abrir()
        compose.onNodeWithText("Algo privado").assertDoesNotExist()
        compose.onNodeWithText("Desbloquear").performClick()
        // Completes the prompt opened by "Desbloquear".
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        esperar("desbloqueada") { hay("Algo privado") }
    }

    @Test
    fun losAjustes() {
        // Without the SMS role, settings offers "Usar Vigía Mensajes para los SMS", and it starts
        // the role request checked at the end.
        SmsPrueba.quitarPredeterminada(ctx)
        abrir()
        compose.onNodeWithText("Ajustes").performClick()
        compose.onNodeWithText("Confirmaciones de lectura").performClick()
        // One click turns read receipts off, so they start on.
        assertFalse(Extras.confirmaciones(ctx))
        compose.onNodeWithText("Copia automática").performClick()
        // Turning on automatic backup schedules job 7402 with JobScheduler.
        assertNotNull(ctx.getSystemService(JobScheduler::class.java)!!.getPendingJob(7402))
        // Sin Vigía Teléfono unida a la nube no hay llave para la copia.
        compose.onNodeWithText("Hacer copia ahora").performScrollTo().performClick()
        esperar("el resultado") { hay("Primero une Vigía Teléfono") }
        compose.onNodeWithText("Usar Vigía Mensajes para los SMS").performScrollTo().performClick()
        assertEquals("android.app.role.action.REQUEST_ROLE", shadowOf(ctx).nextStartedActivity.action)
    }

    @Test
    fun programarUnMensajeDesdeElChat() {
        SmsPrueba.insertarSms(ctx, ana, "¿Me recuerdas lo de mañana?", 1, 1000)
        abrir()
        chatDeAna()
        compose.onNode(hasSetTextAction()).performTextInput("Acuérdate de la cita")
        // The icon opens a dialog; the "Programar" text node clicked next is the dialog's confirm
        // button.
        compose.onNodeWithContentDescription("Programar").performClick()
        compose.onNodeWithText("Programar").performClick()
        val p = Programados.todos(ctx).single()
        assertEquals(ana to "Acuérdate de la cita", p.direccion to p.texto)
        compose.onNodeWithText("Acuérdate de la cita", substring = true).assertExists()
        // Queda su alarma a esa hora (AlarmasTest la ve enviarlo); borrado del chat, se quita. (WorkManager pone las suyas.)
        val alarmas = shadowOf(ctx.getSystemService(android.app.AlarmManager::class.java))
        // Matching on trigger time keeps other alarms out of the count. Exactly one must be set
        // for p.cuando.
        assertEquals(1, alarmas.scheduledAlarms.count { it.triggerAtTime == p.cuando })
        // "Borrar" on the scheduled item removes both the stored entry and its alarm.
        compose.onNodeWithText("Borrar").performClick()
        assertTrue(Programados.todos(ctx).isEmpty() && alarmas.scheduledAlarms.none { it.triggerAtTime == p.cuando })
        compose.onNodeWithText("Acuérdate de la cita", substring = true).assertDoesNotExist()
    }

    @Test
    fun crearUnGrupoYSalir() {
        abrir()
        compose.onNodeWithContentDescription("Nuevo grupo").performClick()
        compose.onNodeWithText("Nombre del grupo").performTextInput("Pádel")
        // Typing a number in the search field offers an "Añadir <number>" entry. Members are kept
        // in the order they were added, as the list check below expects.
        compose.onNodeWithText("Añadir: busca un contacto").performTextInput(ana)
        compose.onNodeWithText("Añadir $ana").performClick()
        compose.onNodeWithText("Añadir: busca un contacto").performTextInput("+34611222333")
        compose.onNodeWithText("Añadir +34611222333").performClick()
        // "Escribir" saves the group and opens its chat, titled with the group name.
        compose.onNodeWithText("Escribir").performClick()
        val g = Grupos.todos(ctx).single()
        assertEquals("Pádel" to listOf(ana, "+34611222333"), g.nombre to g.miembros)
        compose.onNodeWithText("Pádel").assertExists()
        compose.onNodeWithContentDescription("Más opciones").performClick()
        // Leaving deletes the group locally and returns to the list, where the "Nuevo grupo"
        // button is shown again.
        compose.onNodeWithText("Salir del grupo").performClick()
        assertTrue(Grupos.todos(ctx).isEmpty())
        compose.onNodeWithContentDescription("Nuevo grupo").assertExists()
    }
}
