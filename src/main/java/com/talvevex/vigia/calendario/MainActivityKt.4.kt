package com.talvevex.vigia.calendario

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material.icons.rounded.WbSunny
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerDefaults
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.talvevex.vigia.comun.BotonRedondo
import com.talvevex.vigia.comun.Filtro
import com.talvevex.vigia.comun.Pildora
import com.talvevex.vigia.comun.azulVigia
import com.talvevex.vigia.comun.borde
import com.talvevex.vigia.comun.fondo
import com.talvevex.vigia.comun.panel
import com.talvevex.vigia.comun.panel2
import com.talvevex.vigia.comun.rojo
import com.talvevex.vigia.comun.sobreTurquesa
import com.talvevex.vigia.comun.suave
import com.talvevex.vigia.comun.texto
import com.talvevex.vigia.comun.turquesa
import com.talvevex.vigia.nube.AgendaVigia
import com.talvevex.vigia.nube.Asistente
import com.talvevex.vigia.nube.Evento
import java.util.Calendar

// ─────────────────────────────────────── Editar ───────────────────────────────────────
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PantallaEditar(act: Activity, evento: Evento, nueva: Boolean, onVolver: () -> Unit, alGuardar: (String) -> Unit) {
    var e by remember { mutableStateOf(evento) }
    var eligeFecha by remember { mutableStateOf<String?>(null) } // "inicio"/"fin"
    var eligeHora by remember { mutableStateOf<String?>(null) }
    var buscar by remember { mutableStateOf("") }   // buscador de la agenda
    var error by remember { mutableStateOf<String?>(null) }

    fun ponerTipo(t: String) {
        // Switching to a meeting creates a video link only when none exists, so an existing link
        // survives. A task forces all-day, and switching away from a task does not turn all-day
        // off.
        e = e.copy(tipo = t, video = if (t == "reunion" && e.video.isEmpty()) Evento.enlaceVideo() else e.video,
                   todoElDia = if (t == "tarea") true else e.todoElDia)
    }

    Column(Modifier.fillMaxSize()) {
        BarraArriba(if (nueva) "Nueva ${nombreTipo(e.tipo).lowercase()}" else "Editar", onVolver) {
            BotonRedondo(Icons.Rounded.Check, "Guardar", fondo = turquesa, tinte = sobreTurquesa, insignia = null) {
                // A blank title stops the save: nothing is stored or sent and the error is shown
                // under the form.
                if (e.titulo.isBlank()) { error = "Ponle un título."; return@BotonRedondo }
                // Una tarea no dura: sale con fin = inicio. Un fin antes del inicio también se corrige.
                val fin = if (e.esTarea) e.inicio else maxOf(e.fin, e.inicio)
                // The end is fixed before saving, so both storage and the invitations see the
                // corrected times.
                val guardado = e.copy(fin = fin)
                // The event is stored before any invitation goes out. The callback then gets its
                // uid.
                Almacen.guardar(act, guardado)
                // Una reunión con invitados y sin remitente (de) se envía por Vigía y por correo.
                if (guardado.esReunion && guardado.asistentes.isNotEmpty() && guardado.de.isEmpty()) {
                    // Invitations are sent only when `de` is empty, so a received meeting saved
                    // again does not send invitations out again.
                    Familia.invitarPorVigia(act, guardado)
                    Familia.invitarPorCorreo(act, guardado)
                }
                alGuardar(guardado.uid)
            }
        }
        val scroll = rememberScrollState()
        Column(Modifier.fillMaxSize().verticalScroll(scroll).padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {

            // tipo: pastilla por cada uno
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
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
                    Switch(checked = e.todoElDia, onCheckedChange = { v ->
                        e = e.copy(
                            todoElDia = v,
                            inicio = if (v) inicioDia(e.inicio) else e.inicio,
                            fin    = if (v) inicioDia(e.fin) + 86400000 - 1 else e.fin
                        )
                    }, colors = SwitchDefaults.colors(checkedThumbColor = sobreTurquesa, checkedTrackColor = turquesa))
                }

                LineaHora(if (e.esTarea) "Para" else "Empieza", e.inicio, e.todoElDia, turquesa,
                    onFecha = { eligeFecha = "inicio" }, onHora = { eligeHora = "inicio" })
                // Tasks have no end row; they are saved with end equal to start.
                if (!e.esTarea) {
                    LineaHora("Termina", e.fin, e.todoElDia, azulVigia,
                        onFecha = { eligeFecha = "fin" }, onHora = { eligeHora = "fin" })
                }
                // duración rápida
                if (!e.esTarea && !e.todoElDia) Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 10.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    listOf("30 min" to 30, "1 h" to 60, "1 h 30" to 90, "2 h" to 120).forEach { (n, min) ->
                        val esta = (e.fin - e.inicio) == min * 60_000L
                        // A chip always measures from the current start and overwrites the end.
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
                        Switch(checked = e.video.isNotEmpty(),
                            onCheckedChange = { v -> e = e.copy(video = if (v) Evento.enlaceVideo() else "") },
                            colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = azulVigia))
                    }

                    // Invitados
                    Text("Invitados", fontWeight = FontWeight.SemiBold)
                    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        e.asistentes.forEach { a ->
                            Pildora("${a.visible}  ✕", texto, fondo = panel2, borde = borde) {
                                // This removes the first guest equal to the tapped one.
                                e = e.copy(asistentes = e.asistentes - a)
                            }
                        }
                    }
                    CampoVigia(buscar, { buscar = it }, "Añadir invitado (nombre, correo o teléfono)")
                    // Buscador en la agenda: por nombre, correo o teléfono. Al elegir uno
                    // entra con su primer correo y su primer teléfono.
                    val q = buscar.trim().lowercase()
                    // The search only starts from two characters and shows at most six matches.
                    // Phones are matched without lowercasing.
                    if (q.length >= 2) {
                        val hallados = AgendaVigia.todos(act).filter { c ->
                            c.nombre.lowercase().contains(q) || c.correos.any { it.lowercase().contains(q) } ||
                                c.telefonos.any { it.contains(q) }
                        }.take(6)
                        hallados.forEach { c ->
                            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                                .clickable {
                                    // Duplicates are dropped by their visible text. The first
                                    // entry wins, so picking the same contact twice adds them
                                    // once.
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
                        // Nine or more digits anywhere in the text is enough to offer it as a
                        // phone number.
                        val esTelefono = q.count { it.isDigit() } >= 9
                        if (esCorreo || esTelefono) {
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
                // Values are minutes before the start. −1 means no reminder and 1440 is one day.
                listOf("Sin aviso" to -1, "A la hora" to 0, "5 min" to 5, "15 min" to 15, "30 min" to 30, "1 h" to 60, "1 día" to 1440).forEach { (n, m) ->
                    Filtro(n, selected = e.aviso == m) { e = e.copy(aviso = m) }
                }
            }
            CampoVigia(e.notas, { e = e.copy(notas = it) }, "Notas", false)

            if (error != null) Text(error!!, color = rojo)
        }
    }

    // Selector de fecha: calendario propio de Vigía
    eligeFecha?.let { cual ->
        val actual = if (cual == "inicio") e.inicio else e.fin
        // This state lives only while the dialog is shown, so reopening it always starts on the
        // month of the current value.
        var mes by remember { mutableLongStateOf(actual) }
        Dialog(onDismissRequest = { eligeFecha = null }) {
            Column(Modifier.clip(RoundedCornerShape(24.dp)).background(fondo).padding(8.dp)) {
                MesVigia(mes, actual, emptyList(),
                    onMes = { mes = it }, onDia = { millis ->
                        // Conserva la hora que ya había; solo cambia el día.
                        val horaInicio = cal(actual)
                        val c = cal(millis); c.set(Calendar.HOUR_OF_DAY, horaInicio.get(Calendar.HOUR_OF_DAY)); c.set(Calendar.MINUTE, horaInicio.get(Calendar.MINUTE))
                        val nuevo = c.timeInMillis
                        e = if (cual == "inicio") {
                            // Same rule as the time picker: a new start date carries the duration
                            // along, never less than zero.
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
        // The initial hour and minute are read when the dialog first appears. Later changes to the
        // event do not move an open picker.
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
                        // A fresh Calendar is built from base, so base stays unchanged and the day
                        // is kept; only hour and minute change.
                        val c = cal(base.timeInMillis); c.set(Calendar.HOUR_OF_DAY, st.hour); c.set(Calendar.MINUTE, st.minute)
                        val nuevo = c.timeInMillis
                        e = if (cual == "inicio") {
                            // Moving the start keeps the current duration, so a 10:00–11:00 event
                            // moved to 15:00 ends at 16:00. A negative duration is clamped to
                            // zero, so the end never lands before the start.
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
