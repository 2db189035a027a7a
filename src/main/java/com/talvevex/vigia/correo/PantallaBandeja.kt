/*
 * Shows the chosen account's folder as a list of mail rows, each marked with its risk level.
 * PantallaBandeja picks the account, first shows the cached messages and then a server refresh,
 * filters them by the search text, and passes counts and callbacks to either the normal header or
 * the search header. Both headers share Chips, which lists accounts and folders and scrolls the
 * list back to the top when either changes. Header buttons report presses as action strings, which
 * alPulsar turns into state changes or navigation. FilaCorreo draws a single row, and every row
 * uses the shared formatoFila.
 */
package com.talvevex.vigia.correo

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.AttachFile
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.GppBad
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvevex.vigia.comun.Aviso
import com.talvevex.vigia.comun.BotonRedondo
import com.talvevex.vigia.comun.BotonTexto
import com.talvevex.vigia.comun.CabeceraVigia
import com.talvevex.vigia.comun.Filtro
import com.talvevex.vigia.comun.Pildora
import com.talvevex.vigia.comun.panel
import com.talvevex.vigia.comun.rojo
import com.talvevex.vigia.comun.suave
import com.talvevex.vigia.comun.turquesa
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** La bandeja: la cuenta y la carpeta elegidas, con la marca de riesgo de cada correo. */
@Composable
fun PantallaBandeja(
    activity: Activity, cuentas: List<Cuenta>, version: Int,
    selCuenta: String?, onSelCuenta: (String?) -> Unit,
    selCarpeta: Carpeta, onSelCarpeta: (Carpeta) -> Unit,
    buscar: String, onBuscar: (String) -> Unit,
    nota: String?, listState: LazyListState,
    onVista: (Vista) -> Unit, onIrAProteccion: () -> Unit,
) {
    // An unknown or null selCuenta falls back to the first account. Only an empty account list
    // reaches the "no accounts" screen, and the early return keeps the rest from composing.
    val cuenta = cuentas.firstOrNull { it.id == selCuenta } ?: cuentas.firstOrNull()
    if (cuenta == null) {
        Column(Modifier.fillMaxSize().padding(16.dp)) {
            CabeceraVigia("Correo", "Sin cuentas")
            Text("Añade tu cuenta de correo para ver la bandeja con el aviso de estafas.", color = suave)
            BotonTexto("Añadir cuenta") { onVista(Vista.EditarCuenta(null)) }
        }
        return
    }
    // Keyed on account and folder, so switching either clears the list at once instead of showing
    // the previous folder's mail until the load finishes.
    var mensajes by remember(cuenta.id, selCarpeta) { mutableStateOf(emptyList<Resumen>()) }
    var cargando by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var refrescos by remember { mutableIntStateOf(0) }
    // Starts in search mode when a query already exists, so the search field comes back with the
    // text the caller kept.
    var buscando by remember { mutableStateOf(buscar.isNotEmpty()) }
    // Restarts on a change of account, folder, external version or manual refresh count. The
    // cached list is shown first. If the server refresh fails, that cached list stays on screen
    // and only the error text is set.
    LaunchedEffect(cuenta.id, selCarpeta, version, refrescos) {
        cargando = true
        mensajes = withContext(Dispatchers.IO) { Buzon.enCache(activity, cuenta, selCarpeta) }
        val r = withContext(Dispatchers.IO) { refrescarBandeja(activity, cuenta, selCarpeta) }
        cargando = false
        r.onSuccess { mensajes = it; error = null }.onFailure { error = mensajeError(it) }
    }
    // Case-insensitive substring match over sender name, address, subject and snippet. For
    // example, "banco" matches a subject of "Aviso del BANCO".
    val q = buscar.trim().lowercase(Locale.ROOT)
    val filtrados = if (q.isEmpty()) mensajes else mensajes.filter {
        listOf(it.nombre, it.correo, it.asunto, it.fragmento).any { t -> t.lowercase(Locale.ROOT).contains(q) }
    }
    // Each chip gets the account name, or the address when the name is blank, plus an unread
    // count. Only the current account's messages are loaded, so every other account shows 0, which
    // Chips renders without a count.
    val items = cuentas.map { c ->
        c.nombre.ifBlank { c.correo } to (if (c.id == cuenta.id) mensajes.count { !it.leido } else 0)
    }
    // These strings are the contract with CabeceraBandeja. A string not listed here does nothing.
    val alPulsar: (String) -> Unit = { accion ->
        when (accion) {
            "buscar" -> buscando = true
            "refrescar" -> refrescos++
            "redactar" -> onVista(Vista.Redactar(cuenta))
            "proteccion" -> onIrAProteccion()
        }
    }
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            // The value returned by each …Lambda call is invoked at once. The search branch passes
            // "Buscar" as the label and "filtered of total" (e.g. "3 de 40") as the subtitle. Its
            // close callback clears the query before leaving search mode.
            if (buscando) CabeceraBusquedaLambda(
                activity, items, cuentas.indexOf(cuenta), buscar, { par -> onSelCuenta(cuentas[items.indexOf(par)].id) },
                selCarpeta, onSelCarpeta, "Buscar", onBuscar, "${filtrados.size} de ${mensajes.size}", listState, alPulsar,
                { onBuscar(""); buscando = false }, mensajes.count { it.nivel == PELIGROSO }, mensajes.count { it.nivel == SOSPECHOSO },
            )() else CabeceraBandejaLambda(
                activity, items, cuentas.indexOf(cuenta), buscar, { par -> onSelCuenta(cuentas[items.indexOf(par)].id) },
                selCarpeta, onSelCarpeta, cuenta.nombre.ifBlank { cuenta.correo },
                onBuscar, if (cargando) "Actualizando…" else "${selCarpeta.nombre} · ${mensajes.count { !it.leido }} sin leer",
                listState, alPulsar, {}, mensajes.count { it.nivel == PELIGROSO }, mensajes.count { it.nivel == SOSPECHOSO },
            )()
            // A failed refresh shows above the list while the cached messages stay visible below.
            error?.let { Text(it, color = rojo, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 20.dp)) }
            // Hidden while loading, so an empty cache does not flash "no mail" before the refresh
            // arrives.
            if (filtrados.isEmpty() && !cargando) Text(
                if (q.isEmpty()) "No hay correos en ${selCarpeta.nombre}." else "Nada coincide con «$buscar».",
                color = suave, modifier = Modifier.padding(20.dp),
            )
            // Keys rows by message uid so each row keeps its own state across filtering and
            // refreshes.
            val clave: (Any) -> Any = { (it as Resumen).uid }
            val fila = BandejaItemLambda(filtrados, onVista, cuenta, selCarpeta)
            val claves = BandejaClaveLambda(clave, filtrados)
            LazyColumn(Modifier.weight(1f), state = listState) {
                // When claves yields null, the list falls back to the row index as the key.
                items(filtrados.size, key = { claves(it) ?: it },
                    contentType = BandejaTipoContenidoLambda(BandejaNuloLambda, filtrados)) { i -> fila(this, i) }
            }
        }
        // Drawn last inside the Box, so the note floats over the bottom of the list.
        nota?.let {
            Box(Modifier.align(Alignment.BottomCenter).padding(16.dp)) { Pildora(it, turquesa, fondo = panel) }
        }
    }
}

/** La cabecera de la bandeja: cuenta, carpetas, acciones y el aviso de peligro. */
@Composable
internal fun CabeceraBandeja(
    activity: Activity, items: List<Pair<String, Int>>, indice: Int, texto: String, alClic: (Pair<String, Int>) -> Unit,
    carpeta: Carpeta?, alAbrir: (Carpeta) -> Unit, titulo: String, alCambiar: (String) -> Unit, subtitulo: String,
    listaEstado: LazyListState, alPulsar: (String) -> Unit, alVolver: () -> Unit, peligrosos: Int, sospechosos: Int,
) {
    // Each button only reports its action string. PantallaBandeja's alPulsar decides what happens.
    CabeceraVigia(titulo, subtitulo) {
        BotonRedondo(Icons.Rounded.Search, "Buscar") { alPulsar("buscar") }
        BotonRedondo(Icons.Rounded.Refresh, "Actualizar") { alPulsar("refrescar") }
        BotonRedondo(Icons.Rounded.Edit, "Redactar", fondo = turquesa, tinte = panel) { alPulsar("redactar") }
    }
    Chips(items, indice, alClic, carpeta, alAbrir, listaEstado)
    // Dangerous mail takes precedence. With 2 dangerous and 5 suspicious, the banner reads "2
    // correos peligrosos…" in the dangerous colour. Tapping it sends "proteccion".
    if (peligrosos > 0 || sospechosos > 0) Box(Modifier.padding(horizontal = 16.dp, vertical = 4.dp).clickable { alPulsar("proteccion") }) {
        Aviso(colorNivel(if (peligrosos > 0) PELIGROSO else SOSPECHOSO), Icons.Rounded.GppBad,
            if (peligrosos > 0) "$peligrosos correos peligrosos en esta carpeta" else "$sospechosos correos sospechosos en esta carpeta")
    }
}

/** La cabecera mientras se busca: el texto buscado y las carpetas. */
@Composable
internal fun CabeceraBusqueda(
    activity: Activity, items: List<Pair<String, Int>>, indice: Int, texto: String, alClic: (Pair<String, Int>) -> Unit,
    carpeta: Carpeta?, alAbrir: (Carpeta) -> Unit, titulo: String, alCambiar: (String) -> Unit, subtitulo: String,
    listaEstado: LazyListState, alPulsar: (String) -> Unit, alVolver: () -> Unit, peligrosos: Int, sospechosos: Int,
) {
    // The back button calls alVolver. The field edits texto through alCambiar, with titulo as its
    // label and subtitulo (the match count) underneath.
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        BotonRedondo(Icons.Rounded.ArrowBack, "Cerrar la búsqueda", onClick = alVolver)
        Spacer(Modifier.width(8.dp))
        OutlinedTextField(texto, alCambiar, Modifier.weight(1f), label = { Text(titulo) }, singleLine = true,
            supportingText = { Text(subtitulo) })
    }
    Chips(items, indice, alClic, carpeta, alAbrir, listaEstado)
}

@Composable
private fun Chips(
    items: List<Pair<String, Int>>, indice: Int, alClic: (Pair<String, Int>) -> Unit,
    carpeta: Carpeta?, alAbrir: (Carpeta) -> Unit, listaEstado: LazyListState,
) {
    // Jumps the message list to the top whenever the account index or the folder changes.
    LaunchedEffect(indice, carpeta) { listaEstado.scrollToItem(0) }
    // The account row appears only with two or more accounts. A chip shows "(n)" only when its
    // unread count is above zero.
    if (items.size > 1) Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items.forEachIndexed { i, par ->
            Filtro(if (par.second > 0) "${par.first} (${par.second})" else par.first, i == indice) { alClic(par) }
        }
    }
    Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Lists every Carpeta entry and highlights the one equal to carpeta. A null carpeta
        // highlights none.
        Carpeta.entries.forEach { c -> Filtro(c.nombre, c == carpeta) { alAbrir(c) } }
    }
}

/**
 * Shared by all rows. Prints the day number and a short Spanish month name.
 */
private val formatoFila = SimpleDateFormat("d MMM", Locale("es", "ES"))

/** Una fila de la bandeja: remitente, asunto, comienzo y, si lo hay, el aviso en el color de su nivel. */
@Composable
fun FilaCorreo(m: Resumen, alPulsar: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = alPulsar).padding(horizontal = 16.dp, vertical = 10.dp)) {
        // The strip always takes its level's colour: at full strength above SEGURO, otherwise at
        // 40% alpha.
        Box(Modifier.width(4.dp).height(52.dp).background(colorNivel(m.nivel).copy(alpha = if (m.nivel > SEGURO) 1f else 0.4f), RoundedCornerShape(2.dp)))
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Sender text and subject are bold and semibold while unread, and normal once
                // read.
                Text(m.visible, Modifier.weight(1f), fontWeight = if (m.leido) FontWeight.Normal else FontWeight.Bold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (m.adjuntos) Icon(Icons.Rounded.AttachFile, "Con adjuntos", Modifier.size(16.dp), tint = suave)
                Text(formatoFila.format(Date(m.fecha)), color = suave, fontSize = 12.sp)
            }
            Text(m.asunto, maxLines = 1, overflow = TextOverflow.Ellipsis, fontSize = 14.sp,
                fontWeight = if (m.leido) FontWeight.Normal else FontWeight.SemiBold)
            // A risk warning replaces the snippet. The snippet shows only when there is no
            // warning.
            if (m.aviso.isNotEmpty()) Text(m.aviso, color = colorNivel(m.nivel), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            else if (m.fragmento.isNotEmpty()) Text(m.fragmento, color = suave, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
