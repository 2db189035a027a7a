package com.talvevex.vigia.calendario

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Event
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.TaskAlt
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.talvevex.vigia.comun.ambar
import com.talvevex.vigia.comun.azulVigia
import com.talvevex.vigia.comun.turquesa
import com.talvevex.vigia.nube.Evento
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

private val ES = Locale("es", "ES")
private val coloresAvatar = listOf(
    Color(0xFF5EEAD4), Color(0xFF60A5FA), Color(0xFFF472B6), Color(0xFFFBBF24),
    Color(0xFFA78BFA), Color(0xFF34D399), Color(0xFFFB923C)
)

private fun fmt(p: String, ms: Long) = SimpleDateFormat(p, ES).format(Date(ms))
private fun cal(ms: Long) = Calendar.getInstance().apply { timeInMillis = ms }
private fun inicioDia(ms: Long) = cal(ms).apply {
    set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
}.timeInMillis
private fun mismoDia(a: Long, b: Long) = inicioDia(a) == inicioDia(b)
private fun mayus(s: String) = s.replaceFirstChar { it.titlecase(ES) }

// An all-day event's end is exclusive, so its last covered instant is one millisecond earlier.
private fun enDia(e: Evento, dia: Long): Boolean {
    val i = inicioDia(dia); val f = i + 86_400_000L
    // An end before the start is clamped to the start, so the event still covers its first
    // instant; all-day inicio=fin=1000 gives fin=1000.
    val fin = if (e.todoElDia) maxOf(e.fin, e.inicio + 1) - 1 else maxOf(e.fin, e.inicio)
    // Counts as on this day if it starts before the next midnight and its last instant falls at or
    // after this midnight.
    return e.inicio < f && fin >= i
}

/**
 * Unknown or empty types fall back to the cita colour, icon and name.
 */
fun colorTipo(t: String) = when (t) {
    "reunion" -> azulVigia
    "tarea" -> ambar
    else -> turquesa
}

fun iconoTipo(t: String): ImageVector = when (t) {
    "reunion" -> Icons.Rounded.Groups
    "tarea" -> Icons.Rounded.TaskAlt
    else -> Icons.Rounded.Event
}

fun nombreTipo(t: String) = when (t) { "reunion" -> "Reunión"; "tarea" -> "Tarea"; else -> "Cita" }
