/*
 * Opens one message, analyses it, and lets the user act on the result, plus the screen for writing
 * mail. PantallaLeer loads the message and its report together on the IO dispatcher, and draws
 * nothing past the header until that load ends. Risky links and higher-risk attachments go through
 * confirmation dialogs held in screen state. Moves to Spam, Inbox or Trash share mover, which
 * leaves the screen with a note once the move succeeds. PantallaRedactar keeps the recipient text
 * in state, fetches address suggestions for the last comma-separated entry, and hands the message
 * to enviarCorreoRedactado.
 */
package com.talvevex.vigia.correo

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.GppBad
import androidx.compose.material.icons.rounded.VerifiedUser
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvevex.vigia.comun.AppVigia
import com.talvevex.vigia.comun.Aviso
import com.talvevex.vigia.comun.BotonRedondo
import com.talvevex.vigia.comun.BotonTexto
import com.talvevex.vigia.comun.Familia
import com.talvevex.vigia.comun.Filtro
import com.talvevex.vigia.comun.Pildora
import com.talvevex.vigia.comun.Tarjeta
import com.talvevex.vigia.comun.rojo
import com.talvevex.vigia.comun.suave
import com.talvevex.vigia.nube.Ics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Un correo abierto con su informe: remitente, autenticación, enlaces, adjuntos, pagos e invitación. */
@Composable
fun PantallaLeer(
    activity: Activity, cuenta: Cuenta, carpeta: Carpeta, resumen: Resumen,
    onAtras: () -> Unit, onNota: (String) -> Unit, onVista: (Vista) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Null while loading. Once filled, it holds the message and its report, and the report can
    // itself be null.
    var leido by remember { mutableStateOf<Pair<Abierto, Informe?>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val preguntaAdjunto = remember { mutableStateOf<Pair<AdjuntoInfo, AdjuntoVisto>?>(null) }
    var preguntaEnlace by remember { mutableStateOf<EnlaceVisto?>(null) }
    // Keyed on the uid, so opening a different message reloads. A failure leaves leido null and
    // sets the error instead.
    LaunchedEffect(resumen.uid) {
        withContext(Dispatchers.IO) { abrirYAnalizarCorreo(cuenta, carpeta, resumen, activity) }
            .onSuccess { leido = it }.onFailure { error.value = mensajeError(it) }
    }
    // Hands the URL to whichever app handles VIEW. It also opens the store link for the calendar.
    fun abrirEnlace(url: String) = activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    // Runs the move on IO. Only on success does it show the note and go back; a failure keeps the
    // screen and shows the error.
    fun mover(hecho: String, f: () -> Unit) = scope.launch {
        withContext(Dispatchers.IO) { ejecutarCapturando(f) }
            .onSuccess { onNota(hecho); onAtras() }.onFailure { error.value = mensajeError(it) }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            BotonRedondo(Icons.Rounded.ArrowBack, "Volver", onClick = onAtras)
            Spacer(Modifier.width(12.dp))
            Text(resumen.asunto.ifBlank { "(Sin asunto)" }, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        Text("De: ${resumen.nombre} <${resumen.correo}>", color = suave, fontSize = 13.sp)
        error.value?.let { Text(it, color = rojo) }
        // Destructures the loaded pair, or ends the Column early. While loading it shows
        // "Abriendo…", and nothing at all when an error is already shown.
        val (abierto, informe) = leido ?: run { if (error.value == null) Text("Abriendo…", color = suave); return@Column }
        if (abierto.para.isNotEmpty()) Text("Para: ${abierto.para.joinToString()}", color = suave, fontSize = 13.sp)
        abierto.responderA?.let { Text("Responder a: $it", color = suave, fontSize = 13.sp) }
        // Without a report there is no verdict, warning or link list; the body and attachments
        // still show.
        if (informe != null) {
            Pildora(informe.sello.texto, colorNivel(informe.sello.nivel), Icons.Rounded.VerifiedUser)
            Aviso(colorNivel(informe.nivel), Icons.Rounded.GppBad, informe.titulo) {
                if (informe.consejo.isNotEmpty()) Text(informe.consejo, fontSize = 14.sp)
                informe.motivos.forEach { Text("• ${it.texto}", color = colorNivel(it.nivel), fontSize = 13.sp) }
                // Payment accounts are shown only in the masked form from Proteccion.tapaIban.
                informe.ibans.forEach { Text("Cuenta para pagos: ${Proteccion.tapaIban(it)}", fontSize = 13.sp) }
            }
        }
        Text(abierto.texto, fontSize = 15.sp)
        if (informe != null && informe.enlaces.isNotEmpty()) Tarjeta("Enlaces") {
            informe.enlaces.forEach { e ->
                Column(Modifier.fillMaxWidth().clickable { if (e.nivel > SEGURO) preguntaEnlace = e else abrirEnlace(e.url) }) {
                    Text("${e.titulo} · ${e.dominio}", color = colorNivel(e.nivel), fontWeight = FontWeight.SemiBold)
                    Text(e.visible.ifBlank { e.url }, color = suave, fontSize = 13.sp)
                }
            }
        }
        // An attachment missing from the report defaults to SEGURO with no text. That gives it a
        // plain row that opens directly.
        val vistos = informe?.adjuntos.orEmpty().associateBy { it.indice }
        if (abierto.adjuntos.isNotEmpty()) Tarjeta("Adjuntos") {
            abierto.adjuntos.forEach { ad ->
                val v = vistos[ad.indice] ?: AdjuntoVisto(ad.indice, ad.nombre, SEGURO, "")
                Row(Modifier.fillMaxWidth().clickable {
                    // SEGURO and SOSPECHOSO open through their own helpers. Any higher level goes
                    // to the blocking dialog first.
                    when (v.nivel) {
                        SEGURO -> scope.launch { abrirAdjuntoSeguro(activity, cuenta, carpeta, resumen, ad, error) }
                        SOSPECHOSO -> scope.launch { abrirAdjuntoSospechoso(activity, cuenta, carpeta, resumen, ad, error) }
                        else -> preguntaAdjunto.value = ad to v
                    }
                }, verticalAlignment = Alignment.CenterVertically) {
                    IconoNivelAdjunto(v)
                    Spacer(Modifier.width(8.dp))
                    Column {
                        Text(ad.nombre)
                        if (v.texto.isNotEmpty()) Text(v.texto, color = colorNivel(v.nivel), fontSize = 13.sp)
                    }
                }
            }
        }
        // Takes the first invitation attachment that yields at least one event, and uses only that
        // event.
        abierto.ics.firstNotNullOfOrNull { Ics.leer(it).firstOrNull() }?.let { e ->
            val instalado = Familia.instalada(activity, AppVigia.CALENDARIO)
            Tarjeta("Invitación: ${e.titulo}") {
                // With no calendar app installed, the button opens its store page. Otherwise it
                // broadcasts the event JSON to the installed package, and only receivers holding
                // the sharing permission get it.
                Button(onClick = {
                    if (!instalado) abrirEnlace("market://details?id=${AppVigia.CALENDARIO.paquete}")
                    else {
                        activity.sendBroadcast(Intent("com.talvevex.vigia.calendario.ANADIR")
                            .setPackage(Familia.paqueteDe(activity, AppVigia.CALENDARIO))
                            .putExtra("evento", e.json().toString()), "com.talvevex.vigia.permission.COMPARTIR")
                        // The note depends on whether the event is a cancellation.
                        onNota(if (e.borrado) "Quitada de Vigía Calendario" else "Añadida a Vigía Calendario")
                    }
                }) { TextoBotonCalendario(instalado, e) }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            BotonTexto("Responder") {
                // Replies to Reply-To when present, otherwise to the sender. "Re: " is added
                // unless the subject already starts with "Re:" in any case. The body quotes every
                // line with "> " after two blank lines, and the message id is passed along.
                onVista(Vista.Redactar(cuenta, abierto.responderA ?: resumen.correo,
                    if (resumen.asunto.startsWith("Re:", true)) resumen.asunto else "Re: ${resumen.asunto}",
                    "\n\n" + abierto.texto.lines().joinToString("\n") { "> $it" }, abierto.idMensaje))
            }
            // Spam is offered outside Spam, and back to Inbox only from Spam or Trash. In Trash
            // the third button deletes for good; elsewhere it moves to Trash. All of these go
            // through Buzon with the current folder.
            if (carpeta != Carpeta.SPAM) BotonTexto("Spam") { mover("Movido a Spam") { Buzon.aSpam(cuenta, carpeta, resumen.uid) } }
            if (carpeta == Carpeta.SPAM || carpeta == Carpeta.PAPELERA)
                BotonTexto("A Entrada") { mover("Movido a Entrada") { Buzon.aEntrada(cuenta, carpeta, resumen.uid) } }
            BotonTexto(if (carpeta == Carpeta.PAPELERA) "Borrar del todo" else "Papelera") {
                mover(if (carpeta == Carpeta.PAPELERA) "Borrado" else "Movido a la Papelera") { Buzon.borrar(cuenta, carpeta, resumen.uid) }
            }
        }
    }
    // Confirmation for a risky link. Both buttons close it, and only the confirm button opens the
    // URL.
    preguntaEnlace?.let { e ->
        AlertDialog(onDismissRequest = { preguntaEnlace = null },
            title = { Text(e.titulo) }, text = { Text("${e.detalle}\n\n${e.url}") },
            confirmButton = { TextButton(onClick = { preguntaEnlace = null; abrirEnlace(e.url) }) { BotonAbrirDeTodasFormas(e) } },
            dismissButton = { TextButton(onClick = { preguntaEnlace = null }) { Text("No abrir") } })
    }
    // Confirmation for a blocked attachment. The confirm button gets the dialog state so it can
    // clear it when opening.
    preguntaAdjunto.value?.let { (ad, v) ->
        AlertDialog(onDismissRequest = { preguntaAdjunto.value = null },
            title = { Text("Adjunto bloqueado") }, text = { Text("«${ad.nombre}»: ${v.texto}") },
            confirmButton = { BotonAbrirDeTodas(scope, preguntaAdjunto, activity, cuenta, carpeta, resumen, ad, error, v) },
            dismissButton = { TextButton(onClick = { preguntaAdjunto.value = null }) { Text("No abrir") } })
    }
}

/** Escribir un correo nuevo o una respuesta; Para se completa con los correos de la agenda de Vigía. */
@Composable
fun PantallaRedactar(activity: Activity, cuentas: List<Cuenta>, v: Vista.Redactar, volver: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Starts with the account given by the view, or the first account. Stays null when there are
    // no accounts, which disables sending.
    var cuenta by remember { mutableStateOf(v.cuenta ?: cuentas.firstOrNull()) }
    var para by remember { mutableStateOf(v.para) }
    val asunto = remember { mutableStateOf(v.asunto) }
    val texto = remember { mutableStateOf(v.texto) }
    val enviando = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    var sugerencias by remember { mutableStateOf(emptyList<Pair<String, String>>()) }
    LaunchedEffect(para) {
        sugerencias = withContext(Dispatchers.IO) { cargarCorreos(activity, para.substringAfterLast(',').trim()) }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            BotonRedondo(Icons.Rounded.ArrowBack, "Volver", onClick = volver)
            Spacer(Modifier.width(12.dp))
            Text(if (v.enRespuestaA != null) "Responder" else "Redactar", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        if (cuentas.size > 1) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            cuentas.forEach { c -> Filtro(c.correo, c.id == cuenta?.id) { cuenta = c } }
        }
        OutlinedTextField(para, { para = it }, Modifier.fillMaxWidth(), label = { Text("Para") })
        sugerencias.filter { (_, correo) -> correo !in para }.forEach { (nombre, correo) ->
            DropdownMenuItem(text = { Text("$nombre <$correo>") }, onClick = {
                para = (para.substringBeforeLast(',', "").let { if (it.isBlank()) "" else "$it, " }) + correo
            })
        }
        OutlinedTextField(asunto.value, { asunto.value = it }, Modifier.fillMaxWidth(), label = { Text("Asunto") })
        OutlinedTextField(texto.value, { texto.value = it }, Modifier.fillMaxWidth(), label = { Text("Mensaje") }, minLines = 6)
        error.value?.let { Text(it, color = rojo) }
        if (cuenta == null) Text("Añade una cuenta para poder enviar.", color = suave)
        // Recipients are split on commas or semicolons, trimmed, and blanks dropped. If none
        // remain, an error is shown and nothing is sent. The send flag and error are set before
        // launching, and enviarCorreoRedactado receives the state holders to update.
        Button(enabled = cuenta != null && !enviando.value, onClick = {
            val c = cuenta ?: return@Button
            val lista = para.split(',', ';').map { it.trim() }.filter { it.isNotEmpty() }
            if (lista.isEmpty()) { error.value = "Escribe al menos un destinatario."; return@Button }
            enviando.value = true
            error.value = null
            scope.launch { enviarCorreoRedactado(c, lista, v, asunto, texto, enviando, volver, error) }
        }) { Text(if (enviando.value) "Enviando…" else "Enviar") }
    }
}
