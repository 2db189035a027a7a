package com.talvevex.vigia.calendario

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvevex.vigia.comun.Aviso
import com.talvevex.vigia.comun.BotonRedondo
import com.talvevex.vigia.comun.Filtro
import com.talvevex.vigia.comun.Pildora
import com.talvevex.vigia.comun.TituloSeccion
import com.talvevex.vigia.comun.azulVigia
import com.talvevex.vigia.comun.panel
import com.talvevex.vigia.comun.suave
import com.talvevex.vigia.comun.verde

// Pantalla con el detalle de un evento: fecha, lugar, aviso, videollamada,
// invitados, respuestas a la invitación y notas.
@Composable
fun PantallaDetalle(act: Activity, uid: String, tick: Int, volver: () -> Unit, ir: (Vista) -> Unit) {
    // Keyed on tick as well as uid, so a new tick re-reads the event from Almacen even when uid
    // stays the same. The result is null when no visible event has this uid.
    val e = remember(uid, tick) { Almacen.visibles(act).firstOrNull { it.uid == uid } }
    // An event that is gone or hidden navigates back from an effect rather than during
    // composition. The early return draws nothing in the meantime.
    if (e == null) { LaunchedEffect(Unit) { volver() }; return }
    // msg has no key, so feedback text survives recompositions caused by a new tick.
    val color = colorTipo(e.tipo); val msg = remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize()) {
        BarraArriba(nombreTipo(e.tipo), volver) {
            BotonRedondo(Icons.Rounded.Edit, "Editar") { ir(Vista.Editar(e, false)) }
            // The local copy is deleted first. Guests then get a copy flagged cancelada through
            // both channels, while e itself stays unchanged. volver runs last in every case.
            BotonRedondo(Icons.Rounded.Delete, "Borrar") { Almacen.borrar(act, e)
                // Si la reunión la organicé yo, retirarla también de los invitados.
                if (e.esReunion && e.organizador.isEmpty() && e.de.isEmpty()) {
                    Familia.invitarPorVigia(act, e.copy(cancelada = true))
                    Familia.invitarPorCorreo(act, e.copy(cancelada = true))
                }; volver() }
        }
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(46.dp).background(color.copy(alpha = 0.16f), RoundedCornerShape(14.dp)), contentAlignment = Alignment.Center) {
                    Icon(iconoTipo(e.tipo), null, tint = color)
                }
                Spacer(Modifier.width(12.dp))
                Text(if (e.titulo.isBlank()) "(sin título)" else e.titulo, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }
            // All-day events show only the date. Otherwise the start time follows on a new line.
            // An end is appended only for non-tasks ending after they start: "10:00 – 11:30" on
            // the same day, or "10:00 – 3 may 09:00" on another day.
            Dato(Icons.Rounded.Schedule, if (e.todoElDia) mayus(fmt("EEEE d 'de' MMMM", e.inicio)) + " · todo el día"
                else mayus(fmt("EEEE d 'de' MMMM", e.inicio)) + "\n" + fmt("HH:mm", e.inicio) +
                    (if (!e.esTarea && e.fin > e.inicio) " – " + fmt(if (mismoDia(e.inicio, e.fin)) "HH:mm" else "d MMM HH:mm", e.fin) else ""))
            if (e.lugar.isNotEmpty()) Dato(Icons.Rounded.Place, e.lugar)
            if (e.aviso > 0) Dato(Icons.Rounded.NotificationsActive, "Aviso " + textoAviso(e.aviso))
            if (e.video.isNotEmpty()) Aviso(azulVigia, Icons.Rounded.Videocam, "Videollamada cifrada de Vigía") {
                VideoLlamadaContenido(act, e)
            }
            if (e.de.isNotEmpty()) Pildora("Llegó cifrada por Vigía de " + quien(act, e.de), verde, Icons.Rounded.Lock)
            // Asistentes
            if (e.asistentes.isNotEmpty()) {
                TituloSeccion("Invitados (" + e.asistentes.size + ")")
                for (p in e.asistentes) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Inicial(p.visible); Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            Text(p.visible, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                            // Empty phone or email is dropped, so there is no stray separator.
                            // With both empty the line is blank.
                            val sub = listOf(p.telefono, p.correo).filter { it.isNotEmpty() }.joinToString(" · ")
                            Text(sub, color = suave, fontSize = 12.sp)
                        }
                    }
                }
                val daAviso = Familia.enviadas(act, e.uid)
                // A negative count hides this line, while zero is still shown.
                if (daAviso >= 0) Text("Invitación enviada cifrada por Vigía a " + daAviso + ".", color = verde, fontSize = 13.sp)
                // Solo quien organiza la reunión puede volver a enviar la invitación.
                if (e.organizador.isEmpty() && e.de.isEmpty()) {
                    OutlinedButton(onClick = { accionInvitar(act, e, msg) }) {
                        Text("Enviar invitación cifrada de nuevo")
                    }
                }
            }
            // Answer buttons appear only for meetings that arrived from someone else. They are
            // never shown as selected.
            if (e.esReunion && e.de.isNotEmpty()) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Filtro("Iré", false, Icons.Rounded.Check) { accionIre(act, e, msg) }
                    // Declining leaves the screen, unlike accepting, which reports through msg.
                    Filtro("No iré", false, Icons.Rounded.Close) { accionNoIre(act, e, volver) }
                }
            }
            if (e.esTarea) Button(onClick = { accionTarea(act, e, volver) }) { Text(if (e.hecha) "Marcar como pendiente" else "Marcar como hecha") }
            if (e.notas.isNotEmpty()) Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(panel).padding(14.dp)) {
                Text(e.notas, fontSize = 15.sp)
            }
            msg.value?.let { Text(it, color = verde, fontSize = 13.sp) }
        }
    }
}
