/*
 * Compose screens for the calendar: a month grid with the chosen day's events, a list of upcoming
 * events and pending tasks, a single event's detail, and an editor. The three reading screens load
 * events through Almacen.visibles, remembered against a version or tick value, and move between
 * screens only by passing Vista values to the ir callback. The editor works on a private copy of
 * the event held in Compose state. Nothing is stored until Guardar calls Almacen.guardar, and for
 * meetings Guardar then sends invitations through Familia. A few helpers at the end change an
 * event held in a MutableState, and LineaHora draws one date/time row of the editor.
 */
package com.talvevex.vigia.calendario

import android.app.Activity
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Today
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvevex.vigia.comun.BotonRedondo
import com.talvevex.vigia.comun.CabeceraVigia
import com.talvevex.vigia.comun.Pildora
import com.talvevex.vigia.comun.SobreTurquesa
import com.talvevex.vigia.comun.Suave
import com.talvevex.vigia.comun.TituloSeccion
import com.talvevex.vigia.comun.Turquesa
import com.talvevex.vigia.comun.Verde
import com.talvevex.vigia.nube.CuentaPluma
import android.content.Intent
import android.net.Uri
import com.talvevex.vigia.comun.AppVigia
import com.talvevex.vigia.comun.suave
import com.talvevex.vigia.nube.Evento
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.NotificationsActive
import androidx.compose.material.icons.rounded.Place
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import com.talvevex.vigia.comun.Aviso
import com.talvevex.vigia.comun.Filtro
import com.talvevex.vigia.comun.azulVigia
import com.talvevex.vigia.comun.panel
import com.talvevex.vigia.comun.verde
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.material.icons.rounded.WbSunny
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerDefaults
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.window.Dialog
import com.talvevex.vigia.comun.borde
import com.talvevex.vigia.comun.fondo
import com.talvevex.vigia.comun.panel2
import com.talvevex.vigia.comun.rojo
import com.talvevex.vigia.comun.sobreTurquesa
import com.talvevex.vigia.comun.texto
import com.talvevex.vigia.comun.turquesa
import com.talvevex.vigia.nube.AgendaVigia
import com.talvevex.vigia.nube.Asistente
import java.util.Calendar
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.runtime.MutableState

// ---------------------------------------------------------------------------
// Calendario — el mes entero a la vista
// ---------------------------------------------------------------------------

@Composable
internal fun PantallaMes(
    activity: Activity, version: Int, avisoSync: String?, ir: (Vista) -> Unit
) {
    // mes is the moment whose month the grid shows and elegido is the selected day, both in epoch
    // millis and both starting at now. Because remember has no key they survive recomposition, but
    // they go back to now once this screen leaves composition.
    var mes by remember { mutableLongStateOf(System.currentTimeMillis()) }
    var elegido by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The list is reread from Almacen only when version changes. Other recompositions reuse the
    // remembered list.
    val eventos = remember(version) { Almacen.visibles(activity) }
    val delDia = eventos.filter { enDia(it, elegido) }
        .sortedWith(compareBy({ !it.todoElDia }, { it.inicio }))

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
    ) {
        // CuentaPluma.vinculada decides both the subtitle text and the cifrado flag, so the header
        // shows one state or the other as a whole.
        CabeceraVigia(
            titulo = "Calendario",
            subtitulo = if (CuentaPluma.vinculada(activity))
                "Cifrado de extremo a extremo" else "Solo en este móvil",
            cifrado = CuentaPluma.vinculada(activity)
        ) {
            // Hoy moves both the shown month and the selection back to the current moment.
            BotonRedondo(Icons.Rounded.Today, "Hoy", onClick = {
                mes = System.currentTimeMillis()
                elegido = mes
            })
            // The new event gets the type "cita" and is built by nuevoEn around the selected day.
            // nuevo = true tells the editor screen that it is a creation.
            BotonRedondo(
                Icons.Rounded.Add, "Nueva",
                fondo = Turquesa,
                tinte = SobreTurquesa,
                insignia = null,
                onClick = {
                    ir(Vista.Editar(nuevoEn(elegido, "cita"), nuevo = true))
                }
            )
        }
        Column(
            Modifier.padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
        // The sync notice line is drawn only while the caller passes a non-null message.
        if (avisoSync != null) {
            Text(avisoSync, color = Verde, fontSize = 13.sp)
        }
        // The grid gets the full event list, not just the day's. Picking a day also sets mes, so
        // the shown month follows the picked day.
        MesVigia(
            mes = mes,
            seleccion = elegido,
            eventos = eventos,
            alCambiarMes = { mes = it },
            alElegir = { elegido = it; mes = it }
        )
        // Botones para crear rápido para el día elegido.
        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // There is one shortcut per type. Each opens the editor with a new event of that type
            // on the selected day.
            listOf("cita", "reunion", "tarea").forEach { tipo ->
                Pildora(
                    "Nueva ${nombreTipo(tipo).lowercase()}",
                    colorTipo(tipo),
                    iconoTipo(tipo),
                    borde = colorTipo(tipo).copy(alpha = 0.4f)
                ) { ir(Vista.Editar(nuevoEn(elegido, tipo), nuevo = true)) }
            }
        }
        // takeIf turns an empty list into null, so the section title shows a count badge only when
        // the day has events.
        TituloSeccion(
            mayus(fmt("EEEE d 'de' MMMM", elegido)),
            delDia.takeIf { it.isNotEmpty() }?.size?.toString()
        )
        // The empty-day text and the event rows never appear together, because delDia is either
        // empty or not.
        if (delDia.isEmpty()) {
            Text(
                "Nada este día.",
                modifier = Modifier.padding(horizontal = 4.dp),
                color = Suave,
                fontSize = 14.sp
            )
        }
        // A row opens the detail screen by uid, not by object, so the detail screen reloads the
        // event itself.
        delDia.forEach { e -> FilaEvento(activity, e) { ir(Vista.Detalle(e.uid)) } }
        Spacer(Modifier.height(16.dp))
        }
    }
}

/**
 * The function returns without doing anything unless Evento.esEnlaceVideo accepts the stored link.
 * FLAG_ACTIVITY_NEW_TASK is set because the intent may be started from a context outside the
 * current task.
 */
fun unirse(act: Activity, e: Evento) {
    if (!Evento.esEnlaceVideo(e.video)) return
    val i = Intent(Intent.ACTION_VIEW, Uri.parse(e.video)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // When Familia.telefono says so, the intent is pinned to the package that
    // comun.Familia.paqueteDe resolves for AppVigia.TELEFONO.
    if (Familia.telefono(act)) i.setPackage(com.talvevex.vigia.comun.Familia.paqueteDe(act, AppVigia.TELEFONO))
    // If the preferred app cannot open the link, retry with any app
    try {
        act.startActivity(i)
    } catch (_: Exception) {
        try {
            // setPackage(null) clears the pin on the same intent. A second failure is caught and
            // dropped, so the user sees no error.
            act.startActivity(i.setPackage(null))
        } catch (_: Exception) {
        }
    }
}

@Composable
fun PantallaProximo(activity: Activity, version: Int, ir: (Vista) -> Unit) {
    // ahora is read again on every recomposition rather than remembered. The Hoy/Mañana grouping
    // therefore follows the clock, even when the list is not reloaded.
    val ahora = System.currentTimeMillis()
    // The list is reloaded only when version changes.
    val evs = remember(version) { Almacen.visibles(activity) }
    // Pending tasks are every task not marked hecha, whatever its date, so overdue tasks stay
    // listed, ordered by start.
    val tareas = evs.filter { it.esTarea && !it.hecha }.sortedBy { it.inicio }
    // An event counts as upcoming if the later of its start and end falls on or after midnight
    // today. An event that began yesterday and ends today is still included. The list is sorted
    // before take(80), so the 80 earliest are kept.
    val proximos = evs.filter { !it.esTarea && (maxOf(it.fin, it.inicio)) >= inicioDia(ahora) }.sortedBy { it.inicio }.take(80)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // The header count is of the capped list, so it never exceeds 80.
        CabeceraVigia("Calendario", "${proximos.size} próximas · ${tareas.size} tareas pendientes", cifrado = CuentaPluma.vinculada(activity))
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (tareas.isNotEmpty()) {
                TituloSeccion("Tareas pendientes")
                // Pending tasks are listed above the dated events and are not grouped by day.
                for (t in tareas) FilaEvento(activity, t) { ir(Vista.Detalle(t.uid)) }
            }
            // The empty message depends only on proximos, so it can appear below a list of pending
            // tasks.
            if (proximos.isEmpty()) Text("No tienes nada próximo.", color = suave, modifier = Modifier.padding(8.dp))
            // ultimo starts at -1, which is not the start of any day, so the first event always
            // gets a heading. This works only because proximos is sorted by inicio, which makes
            // each day heading appear once.
            var ultimo = -1L
            for (e in proximos) {
                // An event that started before today is grouped under today. For example,
                // something running from 22:00 yesterday to 02:00 today falls under Hoy.
                val dia = inicioDia(maxOf(e.inicio, inicioDia(ahora)))
                if (dia != ultimo) {
                    ultimo = dia
                    TituloSeccion(when {
                        mismoDia(dia, ahora) -> "Hoy"
                        // Tomorrow is tested by adding exactly 86,400,000 ms, which is 24 hours,
                        // to the current moment.
                        mismoDia(dia, ahora + 86400000L) -> "Mañana"
                        else -> mayus(fmt("EEEE d MMM", dia))
                    })
                }
                FilaEvento(activity, e) { ir(Vista.Detalle(e.uid)) }
            }
            Spacer(Modifier.height(16.dp))
        }
    }
}

// Pantalla con el detalle de un evento: fecha, lugar, aviso, videollamada,
// invitados, respuestas a la invitación y notas.
@Composable
fun PantallaDetalle(act: Activity, uid: String, tick: Int, volver: () -> Unit, ir: (Vista) -> Unit) {
    // The event is looked up again each time uid or tick changes, so a new tick picks up edits
    // saved elsewhere.
    val e = remember(uid, tick) { Almacen.visibles(act).firstOrNull { it.uid == uid } }
    // If the uid is no longer visible, for example after Borrar, volver is run from a
    // LaunchedEffect rather than during composition, and nothing is drawn.
    if (e == null) { LaunchedEffect(Unit) { volver() }; return }
    // msg holds the feedback line shown at the bottom. It is handed to accionInvitar and accionIre
    // so they can set it.
    val color = colorTipo(e.tipo); val msg = remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize()) {
        // Editar passes the loaded event with nuevo = false, so the editor treats it as an
        // existing one.
        BarraArriba(nombreTipo(e.tipo), volver) {
            BotonRedondo(Icons.Rounded.Edit, "Editar") { ir(Vista.Editar(e, false)) }
            // The local copy is deleted first. Guests then get a copy flagged borrado (a CANCEL) through
            // both channels, while e itself stays unchanged. volver runs last in every case.
            BotonRedondo(Icons.Rounded.Delete, "Borrar") { Almacen.borrar(act, e)
                // Si la reunión la organicé yo, retirarla también de los invitados.
                if (e.esReunion && e.organizador.isEmpty() && e.de.isEmpty()) {
                    Familia.invitarPorVigia(act, e.copy(borrado = true))
                    Familia.invitarPorCorreo(act, e.copy(borrado = true))
                }; volver() }
        }
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon sits on a tile made from the type colour at 16% opacity.
                Box(Modifier.size(46.dp).background(color.copy(alpha = 0.16f), RoundedCornerShape(14.dp)), contentAlignment = Alignment.Center) {
                    Icon(iconoTipo(e.tipo), null, tint = color)
                }
                Spacer(Modifier.width(12.dp))
                Text(if (e.titulo.isBlank()) "(sin título)" else e.titulo, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }
            Dato(Icons.Rounded.Schedule, if (e.todoElDia) mayus(fmt("EEEE d 'de' MMMM", e.inicio)) + " · todo el día"
                else mayus(fmt("EEEE d 'de' MMMM", e.inicio)) + "\n" + fmt("HH:mm", e.inicio) +
                    (if (!e.esTarea && e.fin > e.inicio) " – " + fmt(if (mismoDia(e.inicio, e.fin)) "HH:mm" else "d MMM HH:mm", e.fin) else ""))
            if (e.lugar.isNotEmpty()) Dato(Icons.Rounded.Place, e.lugar)
            // Only values above zero get a row, so "Sin aviso" (-1) and "A la hora" (0) both show
            // nothing.
            if (e.aviso > 0) Dato(Icons.Rounded.NotificationsActive, "Aviso " + textoAviso(e.aviso))
            // The video block appears whenever a link is stored, and DetalleEnlace fills its
            // content.
            if (e.video.isNotEmpty()) Aviso(azulVigia, Icons.Rounded.Videocam, "Videollamada cifrada de Vigía") {
                DetalleEnlace(act, e)
            }
            // A non-empty de marks an event received from someone else, and quien turns that value
            // into the name shown.
            if (e.de.isNotEmpty()) Pildora("Llegó cifrada por Vigía de " + quien(act, e.de), verde, Icons.Rounded.Lock)
            // Asistentes
            if (e.asistentes.isNotEmpty()) {
                TituloSeccion("Invitados (" + e.asistentes.size + ")")
                for (p in e.asistentes) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Inicial(p.visible); Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            Text(p.visible, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                            // Phone and email are joined only when they are non-empty. A guest
                            // with neither gets an empty second line.
                            val sub = listOf(p.telefono, p.correo).filter { it.isNotEmpty() }.joinToString(" · ")
                            Text(sub, color = suave, fontSize = 12.sp)
                        }
                    }
                }
                // enviadas is shown only when it is zero or more, so a negative value from
                // Familia.enviadas hides the line.
                val enviadas = Familia.enviadas(act, e.uid)
                if (enviadas >= 0) Text("Invitación enviada cifrada por Vigía a " + enviadas + ".", color = verde, fontSize = 13.sp)
                // Solo quien organiza la reunión puede volver a enviar la invitación.
                if (e.organizador.isEmpty() && e.de.isEmpty()) {
                    OutlinedButton(onClick = { accionInvitar(act, e, msg) }) {
                        Text("Enviar invitación cifrada de nuevo")
                    }
                }
            }
            // The reply chips appear only for meetings received from others, and both are always
            // drawn unselected. accionIre gets msg for feedback, while accionNoIre gets volver.
            if (e.esReunion && e.de.isNotEmpty()) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Filtro("Iré", false, Icons.Rounded.Check) { accionIre(act, e, msg) }
                    Filtro("No iré", false, Icons.Rounded.Close) { accionNoIre(act, e, volver) }
                }
            }
            // The label flips with hecha. accionTarea is given volver as well.
            if (e.esTarea) Button(onClick = { accionTarea(act, e, volver) }) { Text(if (e.hecha) "Marcar como pendiente" else "Marcar como hecha") }
            if (e.notas.isNotEmpty()) Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(panel).padding(14.dp)) {
                Text(e.notas, fontSize = 15.sp)
            }
            // The feedback line is drawn last in the scrolling column, under the notes.
            msg.value?.let { Text(it, color = verde, fontSize = 13.sp) }
        }
    }
}

// ─────────────────────────────────────── Editar ───────────────────────────────────────
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun PantallaEditar(act: Activity, evento: Evento, nueva: Boolean, onVolver: () -> Unit, alGuardar: (String) -> Unit) {
    // e is initialised from evento only on the first composition because remember has no key.
    // Later changes to the evento argument are ignored while the editor stays composed. Every
    // control edits e through copy, and only Guardar stores it.
    var e by remember { mutableStateOf(evento) }
    // eligeFecha and eligeHora name the field a dialog is editing, "inicio" or "fin", and null
    // means the dialog is closed.
    var eligeFecha by remember { mutableStateOf<String?>(null) } // "inicio"/"fin"
    var eligeHora by remember { mutableStateOf<String?>(null) }
    var buscar by remember { mutableStateOf("") }   // buscador de la agenda
    var error by remember { mutableStateOf<String?>(null) }

    // Switching to reunion creates a video link only if none exists. Switching to tarea forces
    // all-day, and the link is left as it is for other types.
    fun ponerTipo(t: String) {
        e = e.copy(tipo = t, video = if (t == "reunion" && e.video.isEmpty()) Evento.enlaceVideo() else e.video,
                   todoElDia = if (t == "tarea") true else e.todoElDia)
    }

    Column(Modifier.fillMaxSize()) {
        BarraArriba(if (nueva) "Nueva ${nombreTipo(e.tipo).lowercase()}" else "Editar", onVolver) {
            BotonRedondo(Icons.Rounded.Check, "Guardar", fondo = turquesa, tinte = sobreTurquesa, insignia = null) {
                // A blank title stops the save and sets the error text. return@BotonRedondo leaves
                // only the click lambda.
                if (e.titulo.isBlank()) { error = "Ponle un título."; return@BotonRedondo }
                // Una tarea no dura: sale con fin = inicio. Un fin antes del inicio también se corrige.
                val fin = if (e.esTarea) e.inicio else maxOf(e.fin, e.inicio)
                // The normalised end goes into a new copy, and e itself is not changed. For
                // example, a task from 10:00 to 11:00 is stored with fin 10:00, and a cita whose
                // end was set before its start is stored with fin equal to inicio.
                val guardado = e.copy(fin = fin)
                Almacen.guardar(act, guardado)
                // Una reunión con invitados y sin remitente (de) se envía por Vigía y por correo.
                if (guardado.esReunion && guardado.asistentes.isNotEmpty() && guardado.de.isEmpty()) {
                    // The invitations are sent again on every save that meets the condition, not
                    // only on the first one.
                    Familia.invitarPorVigia(act, guardado)
                    Familia.invitarPorCorreo(act, guardado)
                }
                // alGuardar receives the uid only after the event has been stored and any
                // invitations sent.
                alGuardar(guardado.uid)
            }
        }
        val scroll = rememberScrollState()
        Column(Modifier.fillMaxSize().verticalScroll(scroll).padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {

            // tipo: pastilla por cada uno
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // These chips call the local ponerTipo above, with the literal type strings.
                listOf("cita", "reunion", "tarea").forEach { t ->
                    Filtro(nombreTipo(t), selected = e.tipo == t, icon = iconoTipo(t)) {
                        ponerTipo(t)
                    }
                }
            }

            CampoVigia(e.titulo, { e = e.copy(titulo = it) }, "Título")

            // todo el día, horas y duración rápida
            Column(Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(20.dp)).background(panel).border(1.dp, borde, RoundedCornerShape(20.dp))
                .padding(6.dp)) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Rounded.WbSunny, null, Modifier.size(20.dp), tint = suave)
                    Spacer(Modifier.width(10.dp)); Text("Todo el día", Modifier.weight(1f), fontSize = 15.sp)
                    // Turning the switch on moves the start to midnight and the end to the last
                    // millisecond of its own day, midnight plus 86,399,999 ms. So an end at 15:30
                    // becomes 23:59:59.999. Turning it off keeps those times as they are.
                    Switch(checked = e.todoElDia, onCheckedChange = { v ->
                        e = e.copy(
                            todoElDia = v,
                            inicio = if (v) inicioDia(e.inicio) else e.inicio,
                            fin    = if (v) inicioDia(e.fin) + 86400000 - 1 else e.fin
                        )
                    }, colors = SwitchDefaults.colors(checkedThumbColor = sobreTurquesa, checkedTrackColor = turquesa))
                }

                // Tasks show their single moment labelled "Para" and get no end row.
                LineaHora(if (e.esTarea) "Para" else "Empieza", e.inicio, e.todoElDia, turquesa,
                    alFecha = { eligeFecha = "inicio" }, alHora = { eligeHora = "inicio" })
                if (!e.esTarea) {
                    LineaHora("Termina", e.fin, e.todoElDia, azulVigia,
                        alFecha = { eligeFecha = "fin" }, alHora = { eligeHora = "fin" })
                }
                // duración rápida
                if (!e.esTarea && !e.todoElDia) Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 10.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // A chip is marked when the current duration matches it exactly. For example,
                    // 10:00 to 11:30 is 90 × 60,000 = 5,400,000 ms, which lights "1 h 30". Tapping
                    // a chip sets the end from the start.
                    listOf("30 min" to 30, "1 h" to 60, "1 h 30" to 90, "2 h" to 120).forEach { (n, min) ->
                        val esta = (e.fin - e.inicio) == min * 60_000L
                        Filtro(n, esta) { e = e.copy(fin = e.inicio + min * 60_000L) }
                    }
                }
            }

            // ── Reunión: participantes y videollamada cifrada ─────────────────────────
            // Solo las reuniones tienen invitados y videollamada.
            if (e.esReunion) {
                Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(panel)
                    .border(1.dp, borde, RoundedCornerShape(20.dp)).padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)) {

                    // Videollamada cifrada
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Rounded.Videocam, null, tint = azulVigia)
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            Text("Videollamada cifrada de Vigía", fontWeight = FontWeight.SemiBold)
                            Text(if (e.video.isEmpty()) "Sin videollamada" else "Se abre con Vigía Teléfono", color = suave, fontSize = 12.sp)
                        }
                        // Each time the switch is turned on, Evento.enlaceVideo supplies a new
                        // link. Turning it off stores an empty string, which the detail screen
                        // reads as no video.
                        Switch(checked = e.video.isNotEmpty(),
                            onCheckedChange = { v -> e = e.copy(video = if (v) Evento.enlaceVideo() else "") },
                            colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = azulVigia))
                    }

                    // Invitados
                    Text("Invitados", fontWeight = FontWeight.SemiBold)
                    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        e.asistentes.forEach { a ->
                            Pildora("${a.visible}  ✕", texto, fondo = panel2, borde = borde) {
                                // List minus removes only the first guest equal to a.
                                e = e.copy(asistentes = e.asistentes - a)
                            }
                        }
                    }
                    CampoVigia(buscar, { buscar = it }, "Añadir invitado (nombre, correo o teléfono)")
                    // Buscador en la agenda: por nombre, correo o teléfono. Al elegir uno
                    // entra con su primer correo y su primer teléfono.
                    val q = buscar.trim().lowercase()
                    // The agenda is searched only from two characters on, and it is searched again
                    // on each recomposition while the query stays that long.
                    if (q.length >= 2) {
                        // Names and emails are compared in lower case. Phones are compared as
                        // stored. At most six matches are shown.
                        val hallados = AgendaVigia.todos(act).filter { c ->
                            c.nombre.lowercase().contains(q) || c.correos.any { it.lowercase().contains(q) } ||
                                c.telefonos.any { it.contains(q) }
                        }.take(6)
                        hallados.forEach { c ->
                            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                                .clickable {
                                    // distinctBy on visible keeps the first occurrence, so picking
                                    // someone whose visible name is already in the list leaves the
                                    // list unchanged. The search box is then cleared.
                                    e = e.copy(asistentes = (e.asistentes + Asistente(
                                        c.nombre, c.correos.firstOrNull() ?: "", c.telefonos.firstOrNull() ?: ""
                                    )).distinctBy { it.visible })
                                    buscar = ""
                                }
                                .padding(6.dp),
                                verticalAlignment = Alignment.CenterVertically) {
                                Inicial(c.nombre, 30); Spacer(Modifier.width(10.dp))
                                Column {
                                    Text(c.nombre, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                                    Text((c.telefonos.take(1) + c.correos.take(1)).joinToString(" · "), color = suave, fontSize = 12.sp)
                                }
                            }
                        }
                        // Deja invitar a alguien que no esté en la agenda, escribiéndolo a mano.
                        val esCorreo = q.contains('@')
                        // Input counts as an email if it contains '@', or as a phone if it has at
                        // least nine digits anywhere. For example, "600 123 456" has nine digits,
                        // so it qualifies. This option is shown alongside any agenda matches.
                        val esTelefono = q.count { it.isDigit() } >= 9
                        if (esCorreo || esTelefono) {
                            // The guest is built from the trimmed original text, not from the
                            // lower-cased q. It goes in the email slot or the phone slot depending
                            // on the '@' test.
                            Pildora("Añadir «${buscar}»", turquesa, Icons.Rounded.Add, onClick = {
                                val nuevo = if (q.contains('@')) Asistente("", buscar.trim())
                                            else Asistente("", "", buscar.trim())
                                e = e.copy(asistentes = e.asistentes + nuevo)
                                buscar = ""
                            })
                        }
                    }
                    Text(
                        "Los que tienen Vigía reciben la invitación cifrada de punta a punta por Vigía Teléfono. " +
                        "A los demás les llega por correo con Vigía Correo.",
                        color = suave, fontSize = 12.sp
                    )
                }
            }

            CampoVigia(e.lugar, { e = e.copy(lugar = it) }, "Lugar")

            // aviso previo
            Text("Aviso", fontWeight = FontWeight.SemiBold)
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Values are minutes before the event: -1 means no reminder, 0 means at the start
                // time, and 1440 is one day.
                listOf("Sin aviso" to -1, "A la hora" to 0, "5 min" to 5, "15 min" to 15, "30 min" to 30, "1 h" to 60, "1 día" to 1440).forEach { (n, m) ->
                    Filtro(n, selected = e.aviso == m) { e = e.copy(aviso = m) }
                }
            }
            CampoVigia(e.notas, { e = e.copy(notas = it) }, "Notas", false)

            // Once set, the error stays on screen. No code shown here clears it.
            if (error != null) Text(error!!, color = rojo)
        }
    }

    // Selector de fecha: calendario propio de Vigía
    eligeFecha?.let { cual ->
        val actual = if (cual == "inicio") e.inicio else e.fin
        // Because this state lives inside the let block, it is dropped when the dialog closes.
        // Each time the dialog opens, the grid starts on the month of the field being edited.
        var mes by remember { mutableLongStateOf(actual) }
        Dialog(onDismissRequest = { eligeFecha = null }) {
            Column(Modifier.clip(RoundedCornerShape(24.dp)).background(fondo).padding(8.dp)) {
                // The grid is given no events, so the picker shows bare days.
                MesVigia(mes, actual, emptyList(),
                    alCambiarMes = { mes = it }, alElegir = { millis ->
                        // Conserva la hora que ya había; solo cambia el día.
                        val horaActual = cal(actual)
                        val c = cal(millis); c.set(Calendar.HOUR_OF_DAY, horaActual.get(Calendar.HOUR_OF_DAY)); c.set(Calendar.MINUTE, horaActual.get(Calendar.MINUTE))
                        val nuevo = c.timeInMillis
                        e = if (cual == "inicio") {
                            // Moving the start carries the end along with the same duration, and a
                            // negative duration is clamped to zero. For example, 10:00 to 11:00
                            // moved to another day stays one hour long. A new end is never allowed
                            // to fall before the start.
                            val dur = e.fin - e.inicio
                            e.copy(inicio = nuevo, fin = nuevo + maxOf(0L, dur))
                        } else e.copy(fin = maxOf(nuevo, e.inicio))
                        eligeFecha = null
                    })
            }
        }
    }
    eligeHora?.let { cual ->
        val base = cal(if (cual == "inicio") e.inicio else e.fin)
        // The picker starts at the field's current hour and minute in 24-hour format. Its state is
        // dropped when the dialog closes.
        val st = rememberTimePickerState(base.get(Calendar.HOUR_OF_DAY), base.get(Calendar.MINUTE), is24Hour = true)
        Dialog(onDismissRequest = { eligeHora = null }) {
            Column(Modifier.clip(RoundedCornerShape(24.dp)).background(panel)
                .border(1.dp, borde, RoundedCornerShape(24.dp)).padding(20.dp),
                horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(if (cual == "inicio") "¿A qué hora empieza?" else "¿A qué hora termina?", fontWeight = FontWeight.Bold, fontSize = 17.sp)
                TimePicker(state = st, colors = TimePickerDefaults.colors(
                    clockDialColor = panel2, clockDialSelectedContentColor = sobreTurquesa,
                    clockDialUnselectedContentColor = texto, selectorColor = turquesa, containerColor = panel,
                    timeSelectorSelectedContainerColor = turquesa.copy(alpha = 0.18f),
                    timeSelectorUnselectedContainerColor = panel2,
                    timeSelectorSelectedContentColor = turquesa,
                    timeSelectorUnselectedContentColor = texto))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = androidx.compose.ui.Alignment.Top) {
                    OutlinedButton({ eligeHora = null }) { Text("Cancelar") }
                    Button({
                        // The date is taken from the field being edited, and only the hour and
                        // minute come from the picker.
                        val c = cal(base.timeInMillis); c.set(Calendar.HOUR_OF_DAY, st.hour); c.set(Calendar.MINUTE, st.minute)
                        val nuevo = c.timeInMillis
                        e = if (cual == "inicio") {
                            val dur = e.fin - e.inicio
                            e.copy(inicio = nuevo, fin = nuevo + maxOf(0L, dur))
                        } else e.copy(fin = if (nuevo < e.inicio) nuevo + 86400000 else nuevo)
                        eligeHora = null
                    }) { Text("Hecho") }
                }
            }
        }
    }
}

/**
 * Each call reads the state again, so the expressions below all see the value from before the
 * assignment.
 */
private fun eventoActual(s: MutableState<Evento>): Evento = s.value

fun ponerTipo(s: MutableState<Evento>, nuevo: String) {
    // The link is kept for reunion, created when a reunion has none, and cleared for every other
    // type. A task's end is set to its start. Other types whose end is not after the start get one
    // hour, so a 10:00 task turned into a cita ends at 11:00.
    s.value = eventoActual(s).copy(tipo = nuevo, video =
        if (nuevo == TIPO_REUNION && eventoActual(s).video.isEmpty()) Evento.enlaceVideo()
        else if (nuevo == TIPO_REUNION) eventoActual(s).video else "",
        fin = if (nuevo == TIPO_TAREA) eventoActual(s).inicio   // una tarea es un punto: no tiene duración
              else if (eventoActual(s).fin <= eventoActual(s).inicio)
                      eventoActual(s).inicio + 60 * 60_000L else eventoActual(s).fin)
}

// el final queda a los minutos indicados desde el inicio
fun ajustarMinutos(s: MutableState<Evento>, delta: Int) {
    // For example, delta 90 with a start at 10:00 gives an end at 11:30. A negative delta puts the
    // end before the start.
    s.value = eventoActual(s).copy(fin = eventoActual(s).inicio + delta * 60_000L)
}

fun ajustarAviso(s: MutableState<Evento>, minutos: Int) {
    // The value is stored as given, using the same minute convention as the editor's chips, with
    // -1 meaning no reminder.
    s.value = eventoActual(s).copy(aviso = minutos)
}

// Una fila con el nombre, la fecha y, si el bloque tiene hora, la hora; cada una se toca para cambiarla.
@Composable
private fun LineaHora(nombre: String, ms: Long, sinHora: Boolean, color: Color,
              alFecha: () -> Unit, alHora: () -> Unit) {
    // The coloured dot ties the row to its field, because the editor passes a different colour for
    // start and end.
    Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(10.dp).background(color, CircleShape))
        Spacer(Modifier.width(10.dp))
        Text(nombre, color = suave, fontSize = 15.sp, modifier = Modifier.weight(1f))
        // la fecha: toca para cambiarla
        Row(Modifier.clip(RoundedCornerShape(12.dp)).background(panel2).clickable(onClick = alFecha)
                .padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Rounded.CalendarMonth, null, Modifier.size(16.dp), tint = color)
            Spacer(Modifier.width(6.dp)); Text(fmt("EEE d MMM", ms), fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
        }
        // When sinHora is true, which the editor passes for all-day events, only the date button
        // is shown.
        if (!sinHora) {
            Spacer(Modifier.width(8.dp))
            Row(Modifier.clip(RoundedCornerShape(12.dp)).background(panel2).clickable(onClick = alHora)
                    .padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Rounded.Schedule, null, Modifier.size(16.dp), tint = color)
                Spacer(Modifier.width(6.dp)); Text(fmt("HH:mm", ms), fontWeight = FontWeight.Bold, fontSize = 15.sp)
            }
        }
    }
}

/**
 * These constants hold the same strings the screens above use as literals, "reunion" and "tarea".
 */
const val TIPO_REUNION = "reunion"
const val TIPO_TAREA = "tarea"
