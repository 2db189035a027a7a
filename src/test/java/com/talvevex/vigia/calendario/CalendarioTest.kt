/*
 * Drives MainActivity and the calendar's receivers, alarms, jobs and notifications under
 * Robolectric much as a user would, then checks the events in Almacen, the alarms and jobs left
 * with the system, and the broadcasts sent to Teléfono and Correo. Before each test, preparar
 * empties the store and the cloud agenda. Events are built with the a(days, hour) helper or
 * entered through the Compose UI with pulsar. boveda starts ServidorPrueba and registers a fresh
 * code for every Copia so the vault accepts it. correrTrabajo runs TrabajoSincro by hand to see
 * whether it asks for a retry.
 */
package com.talvevex.vigia.calendario

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobParameters
import android.os.Bundle
import android.os.PersistableBundle
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.talvevex.vigia.ComposeDespierto
import com.talvevex.vigia.ServidorPrueba
import com.talvevex.vigia.comun.AppVigia
import com.talvevex.vigia.comun.nube.Copia
import com.talvevex.vigia.nube.AgendaVigia
import com.talvevex.vigia.nube.Asistente
import com.talvevex.vigia.nube.Baul
import com.talvevex.vigia.nube.CuentaPluma
import com.talvevex.vigia.nube.Evento
import com.talvevex.vigia.telefono.Contactos
import com.talvevex.vigia.telefono.Ficha
import com.talvevex.vigia.telefono.TelefonoPrueba
import java.io.File
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Base64
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Los trabajos de Vigía Calendario, como los haría el usuario sobre la MainActivity real. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CalendarioTest {

    /**
     * Order 0 makes ComposeDespierto the outer rule, so it wraps the empty Compose rule that the
     * activities launched by abrir attach to.
     */
    @get:Rule(order = 0)
    val despierto = ComposeDespierto()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * These are getters, so each use looks the service up again and reads its shadow's current
     * state.
     */
    private val ctx: Application get() = ApplicationProvider.getApplicationContext()
    private val alarmas get() = shadowOf(ctx.getSystemService(AlarmManager::class.java))
    private val avisos get() = shadowOf(ctx.getSystemService(NotificationManager::class.java))
    private val trabajos get() = ctx.getSystemService(JobScheduler::class.java)!!

    @Before
    fun preparar() {
        // Almacen y AgendaVigia guardan en memoria entre pruebas de la misma caja de arena.
        Almacen.escribir(ctx, emptyList())
        // Without this, assertions such as the single alarm or the single visible event would also
        // count what an earlier test left behind.
        AgendaVigia.olvidar()
        // Teléfono y Correo van en este APK: el gestor de paquetes conoce sus actividades.
        for (app in listOf(AppVigia.TELEFONO, AppVigia.CORREO))
            // Registering both activities under this package lets intents aimed at it resolve,
            // such as the join intent checked in the Unirse test.
            shadowOf(ctx.packageManager).addActivityIfNotPresent(ComponentName(ctx.packageName, app.actividad))
    }

    /** Pulsa lo que tiene ese texto (o esa descripción), llevándolo antes a la vista. */
    private fun pulsar(texto: String, desc: Boolean = false) {
        // With desc true the node is found by content description, used for icon buttons such as
        // Nueva, Guardar and Hoy, and otherwise by visible text. Either lookup fails if no node or
        // more than one node matches.
        val nodo = if (desc) compose.onNodeWithContentDescription(texto) else compose.onNodeWithText(texto)
        // Las barras fijas no tienen nada que desplazar.
        try { nodo.performScrollTo() } catch (_: AssertionError) {}
        // The OnClick semantics action is called directly instead of injecting a touch, so only
        // the node's own click handler runs.
        nodo.performSemanticsAction(SemanticsActions.OnClick)
    }

    /**
     * Launches MainActivity with the given intent, by default a plain one, and waits until Compose
     * is idle so the first screen is drawn before any lookup; callers close the scenario with use.
     */
    private fun abrir(i: Intent = Intent(ctx, MainActivity::class.java)) =
        ActivityScenario.launch<MainActivity>(i).also { compose.waitForIdle() }

    /**
     * Epoch milliseconds for today shifted by dias days, at hora:00:00.000 in the default time
     * zone; for example a(1, 9) is tomorrow at 09:00 and a(0, 12) is today at noon.
     */
    private fun a(dias: Int, hora: Int) = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_YEAR, dias); set(Calendar.HOUR_OF_DAY, hora)
        set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    /** Pulsa en la rejilla del mes el día de [ms], pasando al mes siguiente si hace falta. */
    private fun elegirDia(ms: Long) {
        val c = Calendar.getInstance().apply { timeInMillis = ms }
        // Covers dates in the current month or the next one: Mes siguiente is tapped once when the
        // month differs, and nothing is tapped otherwise.
        if (c.get(Calendar.MONTH) != Calendar.getInstance().get(Calendar.MONTH))
            pulsar("Mes siguiente", desc = true)
        // The first node showing the day number is clicked, because the same number can appear
        // more than once on screen; for the 5th the text looked up is "5".
        compose.onAllNodesWithText(c.get(Calendar.DAY_OF_MONTH).toString())[0].performClick()
    }

    /**
     * Robolectric records every broadcast the app sends; this keeps the ones with the given
     * action, in sending order.
     */
    private fun difusiones(accion: String) = shadowOf(ctx).broadcastIntents.filter { it.action == accion }

    /**
     * Formats in UTC with the basic iCalendar pattern, so 0 becomes 19700101T000000Z; the
     * invitation test compares DTSTART and DTEND against it.
     */
    private fun utc(ms: Long) = SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(ms)

    /**
     * 32 random bytes in URL-safe Base64 without padding give a 43-character code, and each call
     * yields a new one.
     */
    private fun codigoBoveda() = Base64.getUrlEncoder().withoutPadding()
        .encodeToString(ByteArray(32).also { SecureRandom().nextBytes(it) })

    /** El servidor de pruebas y una bóveda cuyas copias conoce. */
    private fun boveda(): String {
        ServidorPrueba.arrancar()
        val codigo = codigoBoveda()
        // One line per Copia value, each built by Copia.codigo from this code, is appended to the
        // server's access list so that every copy of this vault is accepted; appending keeps the
        // codes added by earlier tests.
        File(ServidorPrueba.carpeta, "accesos.txt")
            .appendText(Copia.values().joinToString("") { it.codigo(codigo) + "\n" })
        return codigo
    }

    /** Corre TrabajoSincro como lo arrancaría el planificador con el trabajo [id]; devuelve si pide reintento. */
    private fun correrTrabajo(id: Int): Boolean {
        // The service is created through Robolectric and started by hand, with parameters that
        // carry only the job id passed in.
        val servicio = Robolectric.setupService(TrabajoSincro::class.java)
        servicio.onStartJob(JobParameters(null, null, id, PersistableBundle(), Bundle(), null, 0, false, false, false, null, null, null))
        // Polls for up to 20 seconds until the service has called jobFinished; isRescheduleNeeded
        // then holds the flag it passed there.
        compose.waitUntil(20_000) { shadowOf(servicio).isJobFinished }
        return shadowOf(servicio).isRescheduleNeeded
    }

    /**
     * Stores a timed event and a task for today, a meeting tomorrow and an event three days ahead.
     * Then checks that the day list follows the selected day and that Próximo groups what is
     * coming under Hoy, Mañana and a dated header.
     */
    @Test
    fun elMesElDiaElegidoYLoProximo() {
        Almacen.guardar(ctx, Evento(titulo = "Dentista", inicio = a(0, 10), fin = a(0, 11)))
        Almacen.guardar(ctx, Evento(tipo = "tarea", titulo = "Comprar pan", inicio = a(0, 12), fin = a(0, 12)))
        Almacen.guardar(ctx, Evento(tipo = "reunion", titulo = "Equipo", inicio = a(1, 9), fin = a(1, 10)))
        Almacen.guardar(ctx, Evento(titulo = "Teatro", inicio = a(3, 20), fin = a(3, 22)))
        abrir().use {
            compose.onNodeWithText("Dentista").assertExists()
            compose.onNodeWithText("Equipo").assertDoesNotExist()
            elegirDia(a(1, 9))
            compose.onNodeWithText("Equipo").assertExists()
            compose.onNodeWithText("Dentista").assertDoesNotExist()
            // Hoy moves the selection back from tomorrow to today, so Dentista shows again.
            pulsar("Hoy", desc = true)
            compose.onNodeWithText("Dentista").assertExists()

            pulsar("Próximo")
            // The three upcoming items are the non-task events Dentista, Equipo and Teatro, and
            // the single pending task is Comprar pan.
            compose.onNodeWithText("3 próximas · 1 tareas pendientes").assertExists()
            compose.onNodeWithText("Tareas pendientes").assertExists()
            compose.onNodeWithText("Hoy").assertExists()
            compose.onNodeWithText("Mañana").assertExists()
            // The header for the day three ahead is the Spanish weekday, day and short month, with
            // the first letter capitalised to match the screen.
            val dia = SimpleDateFormat("EEEE d MMM", Locale("es", "ES")).format(a(3, 0)).replaceFirstChar { it.titlecase() }
            compose.onNodeWithText(dia).assertExists()
        }
    }

    @Test
    fun crearUnaCitaConTituloYEditarla() {
        // The account is linked with a fresh code that no server has registered.
        CuentaPluma.vincular(ctx, codigoBoveda(), null)
        abrir().use {
            elegirDia(a(1, 0))
            pulsar("Nueva", desc = true)
            pulsar("Guardar", desc = true)
            compose.onNodeWithText("Ponle un título.").assertExists()
            // Saving with an empty title only shows the message, and nothing reaches the store.
            assertTrue(Almacen.todos(ctx).isEmpty())

            compose.onNodeWithText("Título").performTextInput("Dentista")
            pulsar("Guardar", desc = true)
            compose.onNodeWithText("Aviso 15 min antes").assertExists()
            val e = Almacen.visibles(ctx).single()
            // A new event on the chosen day starts at 10:00, as a(1, 10) gives.
            assertEquals(a(1, 10), e.inicio)
            assertTrue(File(ctx.filesDir, "calendario.json").readText().contains("\"Dentista\""))
            // The default alert fires 15 minutes (900,000 ms) before the start, so for 10:00 the
            // single alarm is set for 09:45.
            assertEquals(e.inicio - 15 * 60_000, alarmas.scheduledAlarms.single().triggerAtMs)
            // Saving also leaves job 7502 pending with JobScheduler.
            assertNotNull(trabajos.getPendingJob(7502))

            pulsar("Editar", desc = true)
            compose.onNodeWithText("Título").performTextReplacement("Dentista con Ana")
            pulsar("Guardar", desc = true)
            compose.onNodeWithText("Dentista con Ana").assertExists()
            // Editing keeps the uid and replaces the title in place, leaving a single visible
            // event.
            assertEquals(listOf(e.uid to "Dentista con Ana"), Almacen.visibles(ctx).map { it.uid to it.titulo })

            pulsar("Volver", desc = true)
            pulsar("Nueva tarea")
            compose.onNodeWithText("Título").performTextInput("Comprar pan")
            pulsar("Guardar", desc = true)
            val t = Almacen.visibles(ctx).single { it.esTarea }
            // A task is stored with its end equal to its start.
            assertEquals(t.inicio, t.fin)
        }
    }

    @Test
    fun elAvisoSuenaYVuelveTrasReiniciar() {
        // 7,200,000 ms puts the events two hours ahead, so the 15-minute alert, at 1 h 45 min from
        // now, is still in the future.
        val inicio = System.currentTimeMillis() + 7_200_000
        Almacen.guardar(ctx, Evento(titulo = "Dentista", lugar = "Sala 2", inicio = inicio, fin = inicio + 3_600_000))
        Almacen.guardar(ctx, Evento(titulo = "Sin aviso", inicio = inicio, fin = inicio, aviso = -1))
        Almacen.guardar(ctx, Evento(tipo = "tarea", titulo = "Hecha", inicio = inicio, fin = inicio, hecha = true))
        // Only Dentista gets an alarm. aviso = -1 on Sin aviso and hecha = true on the task leave
        // those two without one.
        val alarma = alarmas.scheduledAlarms.single()
        assertEquals(inicio - 15 * 60_000, alarma.triggerAtMs)

        alarmas.fireAlarm(alarma)
        // Idling the main looper runs the alarm's receiver, which posts the notification.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val n = avisos.allNotifications.single { it.extras.getString(Notification.EXTRA_TITLE) == "Dentista" }
        assertTrue(n.extras.getString(Notification.EXTRA_TEXT)!!.endsWith(" · Sala 2"))

        // Al reiniciar el móvil se pierden las alarmas; el arranque las vuelve a poner.
        alarmas.scheduledAlarms.forEach { ctx.getSystemService(AlarmManager::class.java)!!.cancel(it.operation!!) }
        assertTrue(alarmas.scheduledAlarms.isEmpty())
        // BOOT_COMPLETED, addressed to this package, puts the alarm back at the same time as
        // before.
        ctx.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(ctx.packageName))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(inicio - 15 * 60_000, alarmas.scheduledAlarms.single().triggerAtMs)
        // After boot, job 7501 is pending as well.
        assertNotNull(trabajos.getPendingJob(7501))
    }

    @Test
    fun unaReunionConInvitadosSeMandaPorTelefonoYPorCorreo() {
        abrir().use {
            pulsar("Nueva reunión")
            compose.onNodeWithText("Título").performTextInput("Equipo")
            // One entry is a phone number and one an email address, and each is confirmed through
            // the suggestion Añadir «entry».
            for (quien in listOf("600111222", "ana@correo.example")) {
                compose.onNodeWithText("Añadir invitado (nombre, correo o teléfono)").performTextInput(quien)
                pulsar("Añadir «$quien»")
            }
            pulsar("Guardar", desc = true)
            val e = Almacen.visibles(ctx).single()
            // A meeting gets a video link when it is saved.
            assertTrue(Evento.esEnlaceVideo(e.video))

            // The phone invitee goes to Teléfono as a broadcast within this package. Its event
            // JSON carries the invitees, the link and an iCalendar request.
            val tel = difusiones("com.talvevex.vigia.telefono.ENVIAR_INVITACION").single()
            assertEquals(ctx.packageName, tel.`package`)
            val inv = JSONObject(tel.getStringExtra("evento")!!)
            assertEquals("600111222", inv.getJSONArray("invitados").getJSONObject(0).getString("numero"))
            assertEquals(e.video, inv.getString("url"))
            // DTSTART and DTEND must be the event times in UTC, written with the same pattern that
            // utc uses.
            val ics = inv.getString("ics")
            assertTrue(ics, ics.contains("METHOD:REQUEST") && ics.contains("SUMMARY:Equipo") &&
                ics.contains("DTSTART:" + utc(e.inicio)) && ics.contains("DTEND:" + utc(e.fin)))
            // Only the email address goes to Correo, in the correos list, and its event JSON
            // carries the same uid.
            val correo = difusiones("com.talvevex.vigia.correo.ENVIAR_INVITACION").single()
            assertEquals(arrayListOf("ana@correo.example"), correo.getStringArrayListExtra("correos"))
            assertEquals(e.uid, JSONObject(correo.getStringExtra("evento")!!).getString("uid"))

            // Teléfono cuenta a cuántos llegó: primero su propia respuesta (aquí nadie tiene Vigía, 0), luego una con 1.
            compose.waitUntil(10_000) { shadowOf(android.os.Looper.getMainLooper()).idle(); Familia.enviadas(ctx, e.uid) == 0 }
            // A second report naming one number raises the count shown to 1.
            ctx.sendBroadcast(Intent("com.talvevex.vigia.calendario.INVITACION_ENVIADA").setPackage(ctx.packageName)
                .putExtra("uid", e.uid).putStringArrayListExtra("enviados", arrayListOf("600111222")))
            compose.onNodeWithText("Invitación enviada cifrada por Vigía a 1.").performScrollTo().assertExists()

            // Resending sends another broadcast to Teléfono, and the status line reports both the
            // encrypted route and the email route.
            pulsar("Enviar invitación cifrada de nuevo")
            compose.onNodeWithText("Mandando por Vigía (cifrada) a los que tienen número. Mandando por correo a 1.")
                .performScrollTo().assertExists()
            // That makes two phone broadcasts in all: the one from saving and this resend.
            assertEquals(2, difusiones("com.talvevex.vigia.telefono.ENVIAR_INVITACION").size)
        }
    }

    @Test
    fun unaInvitacionRecibidaSeApuntaYSeContesta() {
        val inicio = a(2, 18)
        // The invitation JSON comes from Evento.invitacion plus a de field naming the sender,
        // which the stored event keeps as e.de.
        val invitacion = Evento(uid = "reu-1", tipo = "reunion", titulo = "Cena de equipo", inicio = inicio,
            fin = inicio + 3_600_000, asistentes = listOf(Asistente("Yo", "", "600999888")))
            .invitacion().put("de", "+34 600 111 222")
        ctx.sendBroadcast(Intent("com.talvevex.vigia.calendario.INVITACION").setPackage(ctx.packageName)
            .putExtra("evento", invitacion.toString()))
        // ANADIR carries plain event JSON rather than an invitation, and the event is stored under
        // its own uid.
        ctx.sendBroadcast(Intent("com.talvevex.vigia.calendario.ANADIR").setPackage(ctx.packageName)
            .putExtra("evento", Evento(uid = "vuelo", titulo = "Vuelo", inicio = inicio, fin = inicio).json().toString()))
        // Idling delivers both broadcasts before the store is read.
        shadowOf(android.os.Looper.getMainLooper()).idle()

        val e = Almacen.visibles(ctx).single { it.uid == "reu-1" }
        assertEquals(listOf("reunion", "+34 600 111 222", inicio.toString()), listOf(e.tipo, e.de, e.inicio.toString()))
        assertEquals("Vuelo", Almacen.visibles(ctx).single { it.uid == "vuelo" }.titulo)
        val n = avisos.allNotifications.single { it.extras.getString(Notification.EXTRA_TITLE) == "Invitación de +34 600 111 222" }

        // The intent saved in the notification's content intent is launched as the activity
        // intent, which opens the invitation's detail.
        abrir(shadowOf(n.contentIntent).savedIntent).use {
            compose.onNodeWithText("Llegó cifrada por Vigía de +34 600 111 222").performScrollTo().assertExists()
            pulsar("Iré")
            compose.onNodeWithText("Apuntado: irás.").performScrollTo().assertExists()
            // Declining marks the event deleted, returns to the list and sends no phone invitation
            // broadcast.
            pulsar("No iré")
            assertTrue(Almacen.todos(ctx).single { it.uid == "reu-1" }.borrado)
            compose.onNodeWithText("Nueva cita").assertExists()
            assertTrue(difusiones("com.talvevex.vigia.telefono.ENVIAR_INVITACION").isEmpty())
        }
    }

    @Test
    fun borrarMiReunionLaCancelaParaLosInvitados() {
        val e = Evento(tipo = "reunion", titulo = "Equipo", inicio = a(1, 9), fin = a(1, 10),
            asistentes = listOf(Asistente("Ana", "ana@correo.example", ""), Asistente("Luis", "", "600111222")))
        Almacen.guardar(ctx, e)
        // A uid extra opens MainActivity straight on that event's detail.
        abrir(Intent(ctx, MainActivity::class.java).putExtra("uid", e.uid)).use {
            pulsar("Borrar", desc = true)
            assertTrue(Almacen.todos(ctx).single().borrado)
            assertTrue(Almacen.visibles(ctx).isEmpty())
            val ics = JSONObject(difusiones("com.talvevex.vigia.telefono.ENVIAR_INVITACION").single().getStringExtra("evento")!!)
                .getString("ics")
            // Invitees with a number get an iCalendar cancellation through Teléfono.
            assertTrue(ics, ics.contains("METHOD:CANCEL") && ics.contains("STATUS:CANCELLED"))
            val correo = difusiones("com.talvevex.vigia.correo.ENVIAR_INVITACION").single()
            // Invitees with an email get the event JSON with borrado true through Correo.
            assertTrue(JSONObject(correo.getStringExtra("evento")!!).getBoolean("borrado"))
            compose.onNodeWithText("Nueva cita").assertExists()
        }
    }

    @Test
    fun unaTareaSeMarcaDesdeLaFilaYDesdeElDetalle() {
        Almacen.guardar(ctx, Evento(tipo = "tarea", titulo = "Comprar pan", inicio = a(0, 12), fin = a(0, 12)))
        abrir().use {
            // The row's Hecha icon marks the task done without opening it; in the detail, Marcar
            // como pendiente undoes it and returns to the list.
            pulsar("Hecha", desc = true)
            assertTrue(Almacen.visibles(ctx).single().hecha)
            pulsar("Comprar pan")
            pulsar("Marcar como pendiente")
            assertFalse(Almacen.visibles(ctx).single().hecha)
            compose.onNodeWithText("Nueva cita").assertExists()
        }
    }

    @Test
    fun unirseAbreLaSalaEnTelefonoDesdeLaFilaElDetalleYElAviso() {
        val e = Evento(tipo = "reunion", titulo = "Equipo", inicio = a(0, 10), fin = a(0, 11), video = Evento.enlaceVideo())
        Almacen.guardar(ctx, e)
        // Each way of joining must produce ACTION_VIEW on the video link, addressed to this
        // package, where the activity registered in preparar can take it.
        fun abierta(i: Intent?) {
            assertEquals(Intent.ACTION_VIEW, i!!.action)
            assertEquals(e.video, i.dataString)
            assertEquals(ctx.packageName, i.`package`)
        }
        abrir().use {
            pulsar("Unirse", desc = true)
            abierta(shadowOf(ctx).nextStartedActivity)
            pulsar("Equipo")
            pulsar("Unirse")
            abierta(shadowOf(ctx).nextStartedActivity)
        }
        // Sending straight to Alarma with the uid raises the alert now instead of at the scheduled
        // time.
        ctx.sendBroadcast(Intent(ctx, Alarma::class.java).putExtra("uid", e.uid))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val accion = avisos.allNotifications.single { it.extras.getString(Notification.EXTRA_TITLE) == "Equipo" }.actions.single()
        assertEquals("Unirse", accion.title)
        // The notification's only action is Unirse, and its pending intent holds the same view
        // intent.
        abierta(shadowOf(accion.actionIntent).savedIntent)
    }

    @Test
    fun unArchivoIcsAbiertoConLaAppAnadeSusCitas() {
        val archivo = File(ctx.cacheDir, "citas.ics")
        // The file holds two VEVENTs: one with Madrid local times and one all-day date with no
        // DTEND. Lines are joined with CRLF, as iCalendar uses.
        archivo.writeText(listOf(
            "BEGIN:VCALENDAR", "VERSION:2.0",
            "BEGIN:VEVENT", "UID:imp-1", "DTSTART;TZID=Europe/Madrid:20270115T100000",
            "DTEND;TZID=Europe/Madrid:20270115T113000", "SUMMARY:Revisión del coche", "LOCATION:Taller", "END:VEVENT",
            "BEGIN:VEVENT", "UID:imp-2", "DTSTART;VALUE=DATE:20270120", "SUMMARY:Vacaciones", "END:VEVENT",
            "END:VCALENDAR",
        ).joinToString("\r\n"))
        // The file is shared through the app's FileProvider authority, so MainActivity reads it
        // through a content URI, as it would a file opened from another app.
        val uri = FileProvider.getUriForFile(ctx, "com.talvevex.vigia.archivos", archivo)
        abrir(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "text/calendar").setClass(ctx, MainActivity::class.java)).use {
            // The import is awaited by polling for up to 10 seconds until the first title appears.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Revisión del coche").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Taller").assertExists()
            pulsar("Volver", desc = true)
            // The number of events added is shown on returning to the list.
            compose.onNodeWithText("Añadidas 2 citas del archivo.").assertExists()
        }
        // Sorted by start, the car event (15 January) comes before the holiday (20 January).
        val (coche, vacaciones) = Almacen.visibles(ctx).sortedBy { it.inicio }
        val madrid = ZoneId.of("Europe/Madrid")
        // TZID times are read in Madrid time: 10:00 on 15 January 2027 is 09:00 UTC, since Madrid
        // is one hour ahead in winter.
        assertEquals(ZonedDateTime.of(2027, 1, 15, 10, 0, 0, 0, madrid).toInstant().toEpochMilli(), coche.inicio)
        assertEquals(ZonedDateTime.of(2027, 1, 15, 11, 30, 0, 0, madrid).toInstant().toEpochMilli(), coche.fin)
        assertTrue(vacaciones.todoElDia)
        // A DATE value has no zone, so the all-day event starts at midnight in the device's
        // default zone.
        assertEquals(ZonedDateTime.of(2027, 1, 20, 0, 0, 0, 0, ZoneId.systemDefault()).toInstant().toEpochMilli(), vacaciones.inicio)
    }

    @Test
    fun laCopiaCifradaViajaPorLaBovedaYSeSale() {
        val codigo = boveda()
        // The vault code is drawn as a 300×300 QR. Set modules are painted opaque black
        // (-0x1000000) and the rest white (-1), and the image is saved as PNG.
        val qr = QRCodeWriter().encode(codigo, BarcodeFormat.QR_CODE, 300, 300)
        val imagen = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)
        for (x in 0 until 300) for (y in 0 until 300) imagen.setPixel(x, y, if (qr[x, y]) -0x1000000 else -1)
        val png = File(ctx.cacheDir, "qr.png").apply { outputStream().use { imagen.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        // The PNG's path is put in the vigia.qr system property before Leer el QR de Bóveda is
        // tapped.
        System.setProperty("vigia.qr", png.path)
        Almacen.guardar(ctx, Evento(uid = "mia", titulo = "Dentista", inicio = a(1, 10), fin = a(1, 11)))
        abrir().use {
            pulsar("Cuenta")
            pulsar("Leer el QR de Bóveda")
            // Reading the QR links the account and runs a first sync, and up to 30 seconds are
            // allowed for the status line to report one event.
            compose.waitUntil(30_000) {
                compose.onAllNodes(hasText("Calendario al día: 1 citas", substring = true)).fetchSemanticsNodes().isNotEmpty()
            }
            assertTrue(CuentaPluma.vinculada(ctx))

            // En la bóveda está el calendario, cifrado con la clave de la cuenta.
            val acceso = Baul.acceso(ctx, Copia.CALENDARIO)
            // Decrypting the CALENDARIO copy shows that the local event mia was uploaded.
            val leido = Baul.leer(acceso, Copia.CALENDARIO)
            assertEquals("mia", leido.contenido!!.getJSONArray("eventos").getJSONObject(0).getString("uid"))
            // Un cambio aquí pide una sincronización pronto; lo de otro equipo llega con el trabajo de cada hora.
            Almacen.guardar(ctx, Almacen.visibles(ctx).single().copy(lugar = "Consulta 3"))
            assertNotNull(trabajos.getPendingJob(7502))
            val otra = Evento(uid = "otra", titulo = "Cena", inicio = a(2, 21), fin = a(2, 22))
            // The vault is overwritten with mia as it was uploaded, still with an empty lugar,
            // plus a new event otra.
            Baul.guardar(acceso, leido, Almacen.json(listOf(leido.contenido!!.getJSONArray("eventos").getJSONObject(0)
                .let { Evento.de(it)!! }, otra)))
            // Running job 7501 joins both sides and must not ask for a retry.
            assertFalse(correrTrabajo(7501))
            // The local change to mia wins over the older vault copy, and otra arrives. The joined
            // list is also written back, so the vault ends with the same places.
            assertEquals(listOf("Consulta 3", ""), Almacen.visibles(ctx).map { it.lugar })
            assertEquals(listOf("Consulta 3", ""), Baul.leer(acceso, Copia.CALENDARIO).contenido!!.getJSONArray("eventos")
                .let { l -> List(l.length()) { l.getJSONObject(it).getString("lugar") } })

            // Salir unlinks the account and goes back to the sign-in screen.
            pulsar("Salir")
            assertFalse(CuentaPluma.vinculada(ctx))
            compose.onNodeWithText("Con mi correo").performScrollTo().assertExists()
        }
    }

    @Test
    fun unaSincronizacionFallidaSoloSeReintentaSiEraLaPuntual() {
        ServidorPrueba.arrancar()
        CuentaPluma.vincular(ctx, codigoBoveda(), null) // una cuenta que la bóveda no conoce
        // With a code the vault does not know, the sync fails: job 7502 asks to be rescheduled,
        // while 7501 does not.
        assertTrue(correrTrabajo(7502))
        assertFalse(correrTrabajo(7501))
    }

    @Test
    fun losInvitadosSalenDeLosContactosYDeLaAgendaDeLaNube() {
        val codigo = boveda()
        CuentaPluma.vincular(ctx, codigo, null)
        val acceso = Baul.acceso(ctx, Copia.AGENDA)
        // The AGENDA copy is filled with one contact who has only a phone number, written through
        // the vault API.
        Baul.guardar(acceso, Baul.leer(acceso, Copia.AGENDA), JSONObject().put("model", Copia.AGENDA.modelo)
            .put("contactos", JSONArray().put(JSONObject().put("nombre", "Lucía Pérez")
                .put("telefonos", JSONArray().put("600222333")).put("correos", JSONArray()))))
        // Los contactos del móvil, como los guarda Vigía Teléfono.
        TelefonoPrueba.preparar()
        // Marta has only an email, so the two invitees come from different sources and carry
        // different fields.
        Contactos.guardar(ctx, Ficha(null, "Marta Gil", emptyList(), listOf("marta@correo.example"), null, false), null)
        abrir().use {
            // Al abrir la app, con la cuenta, se trae también la agenda de la nube.
            compose.waitUntil(30_000) { File(ctx.filesDir, "agenda-vigia.json").exists() }
            pulsar("Nueva reunión")
            compose.onNodeWithText("Título").performTextInput("Equipo")
            // Typing a prefix offers matching names, and tapping a name adds that contact.
            for ((busca, nombre) in listOf("Luc" to "Lucía Pérez", "Mar" to "Marta Gil")) {
                compose.onNodeWithText("Añadir invitado (nombre, correo o teléfono)").performTextInput(busca)
                pulsar(nombre)
            }
            pulsar("Guardar", desc = true)
            // Each invitee keeps the field its source had: a phone for Lucía, an email for Marta.
            assertEquals(listOf(Asistente("Lucía Pérez", "", "600222333"), Asistente("Marta Gil", "marta@correo.example", "")),
                Almacen.visibles(ctx).single().asistentes)
        }
    }
}
