package com.talvevex.vigia.calendario

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.RadioButtonUnchecked
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvevex.vigia.comun.BotonRedondo
import com.talvevex.vigia.comun.azulVigia
import com.talvevex.vigia.comun.borde
import com.talvevex.vigia.comun.panel
import com.talvevex.vigia.comun.suave
import com.talvevex.vigia.comun.verde
import com.talvevex.vigia.nube.Evento
import java.util.Calendar

/** Un evento nuevo en un día concreto, con una hora razonable por defecto. */
private fun nuevoEn(dia: Long, tipo: String): Evento {
    val ahora = cal(System.currentTimeMillis())
    val ini = cal(dia)
    // Próxima hora en punto si el día es hoy (como mucho las 23:00); si no, las 10:00.
    val hoyEs = mismoDia(dia, ahora.timeInMillis)
    // Capped at 23 so the start stays on the same day; at 23:40 it becomes 23:00, already past.
    ini.set(Calendar.HOUR_OF_DAY, if (hoyEs) (ahora.get(Calendar.HOUR_OF_DAY) + 1).coerceAtMost(23) else 10)
    // Seconds and milliseconds are cleared too, so the start falls exactly on the hour.
    ini.set(Calendar.MINUTE, 0); ini.set(Calendar.SECOND, 0); ini.set(Calendar.MILLISECOND, 0)
    val inicio = ini.timeInMillis
    // Tasks have no duration (fin == inicio); other types last one hour, so 10:00 gives 11:00.
    val fin = inicio + if (tipo == "tarea") 0L else 3_600_000L
    return Evento(
        tipo = tipo,
        inicio = inicio,
        fin = fin,
        // Las reuniones llevan ya su enlace de videollamada.
        video = if (tipo == "reunion") Evento.enlaceVideo() else "",
        recordatorio = if (tipo == "tarea") 0 else 15
    )
}

@Composable
private fun FilaEvento(act: Activity, e: Evento, alPulsar: () -> Unit) {
    val color = colorTipo(e.tipo)
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(panel)
            .border(1.dp, borde, RoundedCornerShape(18.dp))
            .clickable { alPulsar() }
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Bloque de horas a la izquierda.
        Column(Modifier.width(54.dp)) {
            // All-day events show no hours, whatever inicio and fin hold.
            if (e.todoElDia) {
                Text("Todo\nel día", color = suave, fontSize = 12.sp, lineHeight = 14.sp)
            } else {
                Text(fmt("HH:mm", e.inicio), fontSize = 15.sp, fontWeight = FontWeight.Bold)
                // The end time is shown only for non-tasks that end after they start.
                if (!e.esTarea && e.fin > e.inicio) {
                    Text(fmt("HH:mm", e.fin), color = suave, fontSize = 12.sp)
                }
            }
        }
        // Barra de color por tipo.
        Box(Modifier.width(4.dp).height(38.dp).background(color, RoundedCornerShape(2.dp)))
        Spacer(Modifier.width(12.dp))
        // Contenido central.
        Column(Modifier.weight(1f)) {
            // A blank title shows a placeholder; strike-through applies only to finished tasks.
            Text(
                text = e.titulo.ifBlank { "(sin título)" },
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                textDecoration = if (e.esTarea && e.hecha) TextDecoration.LineThrough else null,
            )
            // listOfNotNull drops absent parts, so no empty " · " separators appear.
            val detalles = listOfNotNull(
                nombreTipo(e.tipo),
                e.lugar.ifEmpty { null },
                if (e.asistentes.isNotEmpty()) "${e.asistentes.size} invitados" else null,
                if (e.de.isNotEmpty()) "llegó por Vigía" else null,
            ).joinToString(" · ")
            // Una sola línea, recortada con "…".
            Text(
                detalles, color = suave, fontSize = 12.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        // Botón rápido: unirse a la reunión, o marcar la tarea como hecha.
        if (e.video.isNotEmpty()) {
            // The video branch comes first, so a task that has a link shows only the join button.
            BotonRedondo(
                Icons.Rounded.Videocam, "Unirse", 38.dp,
                azulVigia.copy(alpha = 0.18f), azulVigia, null,
            ) { unirse(act, e) }
        } else if (e.esTarea) {
            // Changes are saved as a copy with hecha flipped; e itself is never modified here.
            BotonRedondo(
                if (e.hecha) Icons.Rounded.CheckCircle else Icons.Rounded.RadioButtonUnchecked,
                "Hecha", 38.dp,
                Color.Transparent, if (e.hecha) verde else suave, null,
            ) { Almacen.guardar(act, e.copy(hecha = !e.hecha)) }
        }
    }
}
