package com.talvevex.vigia.calendario

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvevex.vigia.comun.panel2
import com.talvevex.vigia.comun.suave
import com.talvevex.vigia.nube.Evento

private fun eventoActual(s: MutableState<Evento>): Evento = s.value

fun ponerTipo(s: MutableState<Evento>, nuevo: String) {
    // Every read of the event runs before the single assignment, so tipo, video and fin all come
    // from the same earlier event. A meeting keeps its link or gets a new one; any other type
    // loses it. If the end is not after the start it becomes one hour later: from a task with fin
    // equal to inicio, fin becomes inicio + 3,600,000 ms.
    s.value = eventoActual(s).copy(tipo = nuevo, video =
        if (nuevo == TIPO_REUNION && eventoActual(s).video.isEmpty()) Evento.enlaceVideo()
        else if (nuevo == TIPO_REUNION) eventoActual(s).video else "",
        fin = if (nuevo == TIPO_TAREA) eventoActual(s).inicio   // una tarea es un punto: no tiene duración
              else if (eventoActual(s).fin <= eventoActual(s).inicio)
                      eventoActual(s).inicio + 60 * 60_000L else eventoActual(s).fin)
}

// el final queda a los minutos indicados desde el inicio
fun ajustarMinutos(s: MutableState<Evento>, delta: Int) {
    // The Long factor keeps the product in Long, so a large delta cannot overflow Int. For
    // example, 30 gives inicio + 1,800,000 ms.
    s.value = eventoActual(s).copy(fin = eventoActual(s).inicio + delta * 60_000L)
}

fun ajustarAviso(s: MutableState<Evento>, minutos: Int) {
    s.value = eventoActual(s).copy(avisoMin = minutos)
}

// Una fila con el nombre, la fecha y, si el bloque tiene hora, la hora; cada una se toca para cambiarla.
@Composable
private fun LineaHora(nombre: String, ms: Long, sinHora: Boolean, color: Color,
              alFecha: () -> Unit, alHora: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(10.dp).background(color, CircleShape))
        Spacer(Modifier.width(10.dp))
        // The weighted name takes the spare width, which pushes the date and time chips to the
        // right edge.
        Text(nombre, color = suave, fontSize = 15.sp, modifier = Modifier.weight(1f))
        // la fecha: toca para cambiarla
        Row(Modifier.clip(RoundedCornerShape(12.dp)).background(panel2).clickable(onClick = alFecha)
                .padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            val d = fmt("EEE d MMM", ms)
            Icon(Icons.Rounded.CalendarMonth, null, Modifier.size(16.dp), tint = color)
            Spacer(Modifier.width(6.dp)); Text(d, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
        }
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
 * Types are matched by exact string. Any other value gets the meeting rule for the end but no
 * video link.
 */
const val TIPO_REUNION = "reunion"
const val TIPO_TAREA = "tarea"
