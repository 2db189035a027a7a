/*
 * Screens for managing mail accounts: the account list with reorder and cloud sync, the add/edit
 * form, and the protection summary. The list sends edits to PantallaCuenta through onVista. Every
 * change that touches stored accounts (move, save, delete, sync) ends by calling onGuardada so the
 * caller can reload. PantallaCuenta keeps one state value per field and builds a Cuenta from them
 * with actual(). Both password saving and OAuth connection use that Cuenta and run on the IO
 * dispatcher. PantallaProteccion reads incident totals and the list once, and can trigger a cloud
 * sync.
 */
package com.talvevex.vigia.correo

import android.app.Activity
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
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvevex.vigia.comun.BotonRedondo
import com.talvevex.vigia.comun.BotonTexto
import com.talvevex.vigia.comun.CabeceraVigia
import com.talvevex.vigia.comun.Filtro
import com.talvevex.vigia.comun.Tarjeta
import com.talvevex.vigia.comun.TituloSeccion
import com.talvevex.vigia.comun.rojo
import com.talvevex.vigia.comun.suave
import com.talvevex.vigia.comun.turquesa
import com.talvevex.vigia.nube.CuentaPluma
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Las cuentas de correo: abrir, añadir y ordenar. */
@Composable
fun PantallaCuentas(activity: Activity, cuentas: List<Cuenta>, onVista: (Vista) -> Unit, onGuardada: () -> Unit) {
    // Sync runs in this composition's scope, so it is cancelled if the screen leaves composition.
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
        CabeceraVigia("Cuentas", if (cuentas.isEmpty()) "Sin cuentas" else "${cuentas.size} de correo") {
            BotonRedondo(Icons.Rounded.Add, "Añadir cuenta", fondo = turquesa) { onVista(Vista.EditarCuenta(null)) }
        }
        // Tapping a row opens the edit form for that account. The arrows move it one place up (-1)
        // or down (+1), then onGuardada asks the caller to reload the new order.
        cuentas.forEachIndexed { idx, c ->
            Row(Modifier.fillMaxWidth().clickable { onVista(Vista.EditarCuenta(c)) }.padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(c.nombre, fontWeight = FontWeight.SemiBold)
                    // The provider label is appended only when ProveedorOAuth.deId recognises the
                    // stored provider id. Otherwise the line is just the address.
                    Text(c.correo + (ProveedorOAuth.deId(c.oauthProveedor)?.let { " · ${it.etiqueta}" } ?: ""), color = suave, fontSize = 13.sp)
                }
                IconButton(onClick = { Cuentas.mover(activity, c, -1); onGuardada() }) { IconoSubirCuenta(idx) }
                IconButton(onClick = { Cuentas.mover(activity, c, 1); onGuardada() }) { IconoBajarCuenta(idx, cuentas) }
            }
        }
        if (cuentas.isEmpty()) BotonTexto("Añadir cuenta") { onVista(Vista.EditarCuenta(null)) }
        // The button appears only while a Pluma account is linked.
        if (CuentaPluma.vinculada(activity)) BotonTexto("Sincronizar con Pluma") {
            scope.launch { sincronizarCuenta(activity, onGuardada) }
        }
    }
}

/** Añadir o cambiar una cuenta: con contraseña (se comprueba con el servidor) o con Google/Microsoft. */
@Composable
fun PantallaCuenta(activity: Activity, cuenta: Cuenta?, onGuardada: () -> Unit, onAtras: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Each field is seeded from the edited account, or left empty for a new one. Both security
    // choices default to "ssl".
    val nombre = remember { mutableStateOf(cuenta?.nombre.orEmpty()) }
    val correo = remember { mutableStateOf(cuenta?.correo.orEmpty()) }
    var usuario by remember { mutableStateOf(cuenta?.usuario.orEmpty()) }
    var clave by remember { mutableStateOf(cuenta?.contrasena.orEmpty()) }
    var imapHost by remember { mutableStateOf(cuenta?.imap?.host.orEmpty()) }
    var imapPuerto by remember { mutableStateOf(cuenta?.imap?.puerto?.toString().orEmpty()) }
    var imapSeg by remember { mutableStateOf(cuenta?.imap?.seguridad ?: "ssl") }
    var smtpHost by remember { mutableStateOf(cuenta?.smtp?.host.orEmpty()) }
    var smtpPuerto by remember { mutableStateOf(cuenta?.smtp?.puerto?.toString().orEmpty()) }
    var smtpSeg by remember { mutableStateOf(cuenta?.smtp?.seguridad ?: "ssl") }
    val probando = remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val sesionOAuth = remember { mutableStateOf<OAuthCorreo.SesionOAuth?>(null) }
    val estadoOAuth = remember { mutableStateOf("") }
    // A new account gets one random id for the life of the screen, so repeated save or OAuth
    // attempts all target the same account.
    val id = remember { cuenta?.id ?: java.util.UUID.randomUUID().toString() }
    // Keyed on Unit, so it is set up once. The result built by CancelarSesionOAuth from the shared
    // session holder is disposed when the form leaves composition.
    DisposableEffect(Unit) { CancelarSesionOAuth(sesionOAuth) }

    /** Al teclear la dirección de una cuenta nueva, se proponen sus servidores. */
    fun cambiarCorreo(c: String) {
        correo.value = c
        if (cuenta != null) return
        val (i, s) = Servidores.para(c.trim())
        usuario = c.trim(); imapHost = i.host; imapPuerto = "${i.puerto}"; imapSeg = i.seguridad
        smtpHost = s.host; smtpPuerto = "${s.puerto}"; smtpSeg = s.seguridad
    }
    // Blank name and blank user both fall back to the address, and the address is lowercased. A
    // port that is not a number becomes 993 for IMAP and 465 for SMTP, so "abc" saves as 993.
    // OAuth tokens and actualizado are copied from the original, so editing does not drop them.
    fun actual() = Cuenta(
        id = id, nombre = nombre.value.trim().ifBlank { correo.value.trim() }, correo = correo.value.trim().lowercase(Locale.ROOT),
        imap = Servidor(imapHost.trim(), imapPuerto.toIntOrNull() ?: 993, imapSeg),
        smtp = Servidor(smtpHost.trim(), smtpPuerto.toIntOrNull() ?: 465, smtpSeg),
        usuario = usuario.trim().ifBlank { correo.value.trim() }, contrasena = clave,
        actualizado = cuenta?.actualizado ?: 0L, oauthProveedor = cuenta?.oauthProveedor.orEmpty(),
        oauthRefresh = cuenta?.oauthRefresh.orEmpty(), oauthAccess = cuenta?.oauthAccess.orEmpty(), oauthExpira = cuenta?.oauthExpira ?: 0L,
    )
    // Clears the previous error before trying. The form stays open on failure and shows the
    // message; only success calls onGuardada.
    fun guardar(comprobar: Boolean) {
        probando.value = true
        error = null
        scope.launch {
            val r = withContext(Dispatchers.IO) { guardarCuenta(activity, actual(), comprobar) }
            probando.value = false
            r.onSuccess { onGuardada() }.onFailure { error = mensajeError(it) }
        }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            BotonRedondo(Icons.Rounded.ArrowBack, "Volver", onClick = onAtras)
            Spacer(Modifier.width(12.dp))
            Text(if (cuenta == null) "Añadir cuenta" else cuenta.correo, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        OutlinedTextField(nombre.value, { nombre.value = it }, Modifier.fillMaxWidth(), label = { Text("Nombre") }, singleLine = true)
        OutlinedTextField(correo.value, ::cambiarCorreo, Modifier.fillMaxWidth(), label = { Text("Correo") }, singleLine = true)
        // One button per provider. All of them are disabled while a session is pending, so only
        // one browser login runs at a time.
        for (auth in ProveedorOAuth.entries) OutlinedButton(enabled = sesionOAuth.value == null, onClick = {
            error = null
            estadoOAuth.value = "Inicia sesión en ${auth.etiqueta} en el navegador…"
            scope.launch {
                // Receives the state holders themselves, so the connection can update name,
                // address, session and status text while it runs. Afterwards the session and
                // status are cleared whether it succeeded or not.
                val r = withContext(Dispatchers.IO) { conectarOAuthBloque(activity, auth, actual(), nombre, correo, sesionOAuth, estadoOAuth) }
                sesionOAuth.value = null
                estadoOAuth.value = ""
                r.onSuccess { onGuardada() }.onFailure { error = mensajeError(it) }
            }
        }) { Text("Conectar con ${auth.etiqueta}") }
        if (estadoOAuth.value.isNotEmpty()) Text(estadoOAuth.value, color = turquesa)
        // A provider hint appears only when Servidores.consejo returns one for the typed address.
        Servidores.consejo(correo.value.trim())?.let { Text(it, color = suave, fontSize = 13.sp) }
        // A new account (null) also passes this check, so the password and server fields show for
        // new and password accounts. They are hidden only for accounts already connected by OAuth.
        if (cuenta?.esOAuth != true) {
            OutlinedTextField(usuario, { usuario = it }, Modifier.fillMaxWidth(), label = { Text("Usuario") }, singleLine = true)
            OutlinedTextField(clave, { clave = it }, Modifier.fillMaxWidth(), label = { Text("Contraseña") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation())
            TituloSeccion("Entrada (IMAP)")
            FilaServidor(imapHost, { imapHost = it }, imapPuerto, { imapPuerto = it }, imapSeg) { imapSeg = it }
            TituloSeccion("Salida (SMTP)")
            FilaServidor(smtpHost, { smtpHost = it }, smtpPuerto, { smtpPuerto = it }, smtpSeg) { smtpSeg = it }
        }
        error?.let { Text(it, color = rojo) }
        // Enabled only when no check is running and the address contains '@'. Pressing always
        // saves with the server check on.
        Button(enabled = !probando.value && correo.value.contains('@'), onClick = { guardar(true) }) { BotonComprobarGuardar(cuenta, probando)(this) }
        // Deletes right away with no confirmation, then lets the caller reload.
        if (cuenta != null) BotonTexto("Borrar cuenta") { Cuentas.borrar(activity, cuenta); onGuardada() }
    }
}

/**
 * Host takes two thirds of the row and port one third. The chips write exactly "ssl" or
 * "starttls", the same values the form uses as defaults.
 */
@Composable
private fun FilaServidor(host: String, alHost: (String) -> Unit, puerto: String, alPuerto: (String) -> Unit, seguridad: String, alSeguridad: (String) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(host, alHost, Modifier.weight(2f), label = { Text("Servidor") }, singleLine = true)
        OutlinedTextField(puerto, alPuerto, Modifier.weight(1f), label = { Text("Puerto") }, singleLine = true)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Filtro("SSL/TLS", seguridad == "ssl") { alSeguridad("ssl") }
        Filtro("STARTTLS", seguridad == "starttls") { alSeguridad("starttls") }
    }
}

/**
 * Day, short month, then 24-hour time.
 */
private val formatoIncidente = SimpleDateFormat("d MMM, HH:mm", Locale("es", "ES"))

/** Lo que Vigía Correo ha parado: totales por tipo y la lista; y la copia de las cuentas en la nube. */
@Composable
fun PantallaProteccion(activity: Activity) {
    val scope = rememberCoroutineScope()
    // Read once on first composition with no keys, so new incidents appear only after the screen
    // is recreated.
    val totales = remember { Incidentes.totales(activity) }
    val lista = remember { Incidentes.lista(activity) }
    var sincro by remember { mutableStateOf<String?>(null) }
    // Only these five types get a row in the card, showing 0 when absent. The header total sums
    // every type in totales, including any not listed here.
    val nombres = mapOf("estafa" to "Estafas", "remitente" to "Remitentes falsos", "enlace" to "Enlaces peligrosos",
        "adjunto" to "Adjuntos peligrosos", "pago" to "Fraudes con pagos")
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
        CabeceraVigia("Protección", "${totales.values.sum()} amenazas detectadas")
        Tarjeta("Detectado") {
            nombres.forEach { (tipo, rotulo) ->
                Row { Text(rotulo, Modifier.weight(1f)); Text("${totales[tipo] ?: 0}", fontWeight = FontWeight.Bold) }
            }
        }
        // The count shows the full list size, but at most the first 50 entries are drawn below.
        TituloSeccion("Últimos avisos", "${lista.size}")
        if (lista.isEmpty()) Text("Aún no se ha encontrado nada peligroso.", color = suave)
        lista.take(50).forEach { i ->
            Column(Modifier.padding(vertical = 6.dp)) {
                Text(i.detalle, fontWeight = FontWeight.SemiBold)
                // A type missing from nombres is shown by its raw key.
                Text("${nombres[i.tipo] ?: i.tipo} · ${i.dominio} · ${formatoIncidente.format(Date(i.cuando))}", color = suave, fontSize = 13.sp)
            }
        }
        Tarjeta("Copia en la nube (Pluma)") {
            if (!CuentaPluma.vinculada(activity)) Text("Vincula tu cuenta Pluma para llevar tus cuentas a tus otros equipos.", color = suave)
            else BotonTexto("Sincronizar ahora") {
                sincro = "Sincronizando…"
                scope.launch {
                    // The result pair is the number of synced accounts and contacts. A failure
                    // shows its error message in the same line.
                    sincro = withContext(Dispatchers.IO) { sincronizarCuentasBloque(activity) }
                        .fold({ (c, d) -> "Al día: $c cuentas y $d contactos." }, { mensajeError(it) })
                }
            }
            sincro?.let { Text(it, color = suave) }
        }
    }
}
