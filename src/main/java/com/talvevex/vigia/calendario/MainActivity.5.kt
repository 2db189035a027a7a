package com.talvevex.vigia.calendario

import android.app.Activity
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvevex.vigia.comun.suave
import com.talvevex.vigia.nube.AgendaVigia
import com.talvevex.vigia.nube.Evento

private fun notaActual(nota: MutableState<String>) = nota.value

private fun mensajeInvitaciones(act: Activity, e: Evento, nota: MutableState<String>) {
    val vigia = Familia.invitarPorVigia(act, e)
    val correo = Familia.invitarPorCorreo(act, e)
    // Both channels run before the note is built. Each part shows only if its channel sent
    // something, and the install hint shows only when neither did.
    val partes = listOfNotNull(
        if (vigia) "Mandando por Vigía (cifrada) a los que tienen número." else null,
        if (correo > 0) "Mandando por correo a $correo." else null
    )
    pantallaDetalleSetNota(nota, if (partes.isEmpty()) "Para mandar invitaciones instala Vigía Teléfono (cifradas) o Vigía Correo." else partes.joinToString(" "))
}

private fun apuntarse(act: Activity, e: Evento, nota: MutableState<String>) {
    Almacen.guardar(act, e.copy(notas = e.notas))
    pantallaDetalleSetNota(nota, "Apuntado: irás.")
}

private fun borrarYVolver(act: Activity, e: Evento, volver: () -> Unit) {
    Almacen.borrar(act, e); volver()
}

private fun marcarHecha(act: Activity, e: Evento, volver: () -> Unit) {
    // Flips the done flag, so a second call restores it.
    Almacen.guardar(act, e.copy(hecha = !e.hecha)); volver()
}

/** Nombre de una persona por su número, segun tu agenda; si no lo encuentra, el número. */
private fun quien(act: Activity, numero: String): String {
    // Se comparan solo los últimos 9 dígitos, sin prefijos ni separadores
    val ultimos = numero.filter { it.isDigit() }.takeLast(9)
    // A contact matches if any of its phones shares the same last 9 digits. The first match wins;
    // with none, the number comes back as given.
    return AgendaVigia.todos(act)
        .firstOrNull { c -> c.telefonos.any { it.filter(Char::isDigit).takeLast(9) == ultimos } }
        ?.nombre ?: numero
}

@Composable
private fun Dato(icono: ImageVector, texto: String) {
    Row(verticalAlignment = Alignment.Top) {
        // The icon has no content description; the text beside it carries the meaning.
        Icon(icono, null, Modifier.size(20.dp), tint = suave)
        Spacer(Modifier.width(12.dp))
        Text(texto, fontSize = 15.sp)
    }
}

/**
 * Turns minutes into a reminder label. Integer division truncates, so 90 gives "1 h antes" and
 * 2880 gives "2 día antes". Zero or negative means at the event time.
 */
fun textoAviso(m: Int): String = when {
    m <= 0 -> "a la hora"
    m < 60 -> "$m min antes"
    m < 1440 -> "${m / 60} h antes"
    else -> "${m / 1440} día antes"
}
