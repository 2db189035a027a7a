/*
 * Builds the main screen from one snapshot of stored state, a Lectura, which is rebuilt whenever
 * the counter vuelta changes. Every section gets that snapshot plus a callback that bumps vuelta,
 * so after any action the whole screen rereads storage and the service flags. Returning to the app
 * and each change of the feed-download work also bump vuelta. The first launch asks once for SMS
 * and notification permissions. Messages from the PIN and licence actions go through mensaje and
 * appear under the title.
 */
package com.talvevex.vigia

import android.Manifest
import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.work.WorkManager
import com.talvevex.vigia.comun.FilaInterruptor
import com.talvevex.vigia.comun.Tarjeta
import com.talvevex.vigia.comun.ambar
import com.talvevex.vigia.comun.rojo
import com.talvevex.vigia.comun.suave
import com.talvevex.vigia.comun.texto
import com.talvevex.vigia.comun.verde
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.DateFormat
import java.util.Date

/**
 * A short alias for the shared label lambdas, so every button passes the same lambda instance on
 * each recomposition.
 */
private val etiquetas = PiezasMainActivity

/**
 * Formats epoch milliseconds as a short date and time in the device locale; it is used for the
 * feed date, history entries and licence expiry.
 */
private fun fecha(ms: Long) = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(ms))

/** Abre una pantalla del sistema; si el equipo no la tiene, no pasa nada. */
private fun abrir(ctx: Context, i: Intent) {
    // Any exception is swallowed, including a missing activity, so a screen the device lacks just
    // does nothing.
    try { ctx.startActivity(i) } catch (_: Exception) { }
}

/**
 * Opens the system details page for this app's own package; two buttons in Proteccion use it.
 */
private fun ajustesDeLaApp(ctx: Context) =
    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", ctx.packageName, null))

/** Lo que la pantalla muestra de lo guardado; se vuelve a leer tras cada acción y al volver a la app. */
private data class Lectura(
    val proteccion: Boolean,
    val web: Boolean,
    val webQuerida: Boolean,
    val base: Long,
    val dominios: Int,
    val historial: List<Detections.Item>,
    val conPin: Boolean,
    val borrado: Boolean,
    val licencia: LicenseInfo?,
    val abierta: Boolean,
    val admin: Boolean,
) {
    // Reads everything in one go, passing arguments by position in the order the properties are
    // declared, so a new field must be added in the same place in both lists. conPin is true
    // whenever any PIN is stored.
    constructor(ctx: Context) : this(
        ProtectionService.running, WebShieldVpnService.running, Prefs.webShield(ctx), ThreatFeeds.lastUpdate(ctx),
        ThreatFeeds.count(ctx), Detections.all(ctx), Prefs.pin(ctx) != null, Prefs.allowWipe(ctx), Licensing.info(ctx),
        Licensing.paidActive(ctx), AntiTheft.isAdminActive(ctx),
    )
}

/**
 * Pantalla principal de Vigía: estado de la protección y de la base de amenazas, análisis de
 * apps, historial, antirrobo, licencia y los accesos a los ajustes que la protección necesita.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun Home() {
    val ctx = LocalContext.current
    // Se incrementa para volver a leer el estado guardado (al volver a la app, tras cada acción).
    var vuelta by remember { mutableIntStateOf(0) }
    // System screens opened from here, such as device admin or battery settings, come back through
    // ON_RESUME, so the state they changed is reread.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { vuelta++ }
    // Once set, a message stays on screen until another one replaces it.
    var mensaje by remember { mutableStateOf("") }
    // Storage is read during composition, but only when vuelta has changed since the last read.
    val l = remember(vuelta) { Lectura(ctx) }

    // Los permisos de avisos y SMS se piden una sola vez, al abrir la app por primera vez.
    val permisos = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { vuelta++ }
    // The flag is saved before launching the request, so dismissing the dialog still counts as
    // asked. The result callback only triggers a reread.
    LaunchedEffect(Unit) {
        if (!Prefs.askedNotif(ctx)) {
            Prefs.setAskedNotif(ctx)
            val pedir = mutableListOf(Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS)
            // POST_NOTIFICATIONS exists only from API 33, so older versions ask for the two SMS
            // permissions alone.
            if (Build.VERSION.SDK_INT >= 33) pedir += Manifest.permission.POST_NOTIFICATIONS
            permisos.launch(pedir.toTypedArray())
        }
    }
    // La descarga de la base: al terminar se relee el recuento.
    LaunchedEffect(Unit) {
        // Every emission of the unique FEEDS_NOW work, not only its end, forces a reread. If
        // WorkManager could not start, the safe calls skip collecting and the effect ends at once.
        trabajos(ctx)?.getWorkInfosForUniqueWorkFlow(BackgroundWork.FEEDS_NOW)?.collect { vuelta++ }
    }

    // Sets the default text colour for every section below.
    CompositionLocalProvider(LocalContentColor provides texto) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("Vigía", fontSize = 26.sp, fontWeight = FontWeight.Bold)
            if (mensaje.isNotEmpty()) Text(mensaje, color = ambar)
            Estado(l)
            // Apps takes no snapshot because it keeps its own scan result, which survives rereads.
            Apps(ctx)
            Historial(ctx, l) { vuelta++ }
            Antirrobo(ctx, l, { mensaje = it }) { vuelta++ }
            Licencia(ctx, l, { mensaje = it }) { vuelta++ }
            Proteccion(ctx, l) { vuelta++ }
            Base(ctx, l) { vuelta++ }
        }
    }
}

/** WorkManager, o null si no se pudo iniciar (entonces no hay descargas que seguir). */
private fun trabajos(ctx: Context): WorkManager? = try { WorkManager.getInstance(ctx) } catch (_: Exception) { null }

@Composable
private fun Estado(l: Lectura) {
    Tarjeta("Estado") {
        Text(if (l.proteccion) "Protección activa" else "Protección parada", color = if (l.proteccion) verde else rojo,
            fontWeight = FontWeight.SemiBold)
        Text(if (l.web) "Protección web activa" else "Protección web desactivada", color = if (l.web) verde else suave)
        // A zero timestamp means the feed was never downloaded, so no count or date is shown.
        Text(if (l.base == 0L) "Base de amenazas sin descargar"
            else "Base de amenazas: ${l.dominios} dominios · ${fecha(l.base)}", color = suave)
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Apps(ctx: Context) {
    // The scan runs in this composition's scope, so leaving the screen cancels it.
    val scope = rememberCoroutineScope()
    // null means no scan has run yet, which draws nothing; an empty list means a scan found
    // nothing.
    var lista by remember { mutableStateOf<List<AppRisk>?>(null) }
    var analizando by remember { mutableStateOf(false) }
    Tarjeta("Apps instaladas") {
        Text("Busca apps instaladas fuera de las tiendas reconocidas y con permisos delicados.", color = suave)
        // The button is disabled while a scan runs, so two scans never overlap.
        Button(enabled = !analizando, onClick = {
            analizando = true
            scope.launch {
                // The scan runs off the main thread and is given the stored ignore list; the
                // result is assigned back on the main thread.
                lista = withContext(Dispatchers.Default) { AppScanner.scan(ctx, Prefs.ignoredApps(ctx)) }
                analizando = false
            }
        }, content = etiquetas.analizarAhora)
        val l = lista
        when {
            analizando -> Text("Analizando…", color = suave)
            l == null -> {}
            l.isEmpty() -> Text("Ninguna app a revisar", color = verde)
            else -> {
                Text("${l.size} app(s) a revisar", color = ambar, fontWeight = FontWeight.SemiBold)
                // Marking an app trusted removes only its row from the current list without
                // rescanning; the next scan leaves it out through the stored ignore list.
                for (a in l) AppFila(ctx, a) { lista = l - a }
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AppFila(ctx: Context, a: AppRisk, fiable: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        // Level 2 or higher is shown in red, anything lower in amber.
        Text(a.label, fontWeight = FontWeight.SemiBold, color = if (a.level >= 2) rojo else ambar)
        Text("${a.pkg} · ${a.reasons.joinToString(" · ")}", color = suave, fontSize = 13.sp)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = {
                abrir(ctx, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", a.pkg, null)))
            }, content = etiquetas.revisar)
            OutlinedButton(onClick = { Prefs.ignoreApp(ctx, a.pkg); fiable() }, content = etiquetas.esDeFiar)
        }
    }
}

/**
 * Display names for detection kinds; a kind not in the map is shown as its raw text.
 */
private val tipos = mapOf("app" to "Apps", "sms" to "SMS", "llamada" to "Llamada", "enlace" to "Aviso", "web" to "Web")

@Composable
private fun Historial(ctx: Context, l: Lectura, cambio: () -> Unit) {
    val items = l.historial
    Tarjeta("Historial") {
        if (items.isEmpty()) Text("Sin amenazas detectadas", color = suave)
        for (d in items) {
            Column(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
                Text("${tipos[d.kind] ?: d.kind} · ${d.title}", fontWeight = FontWeight.SemiBold)
                Text("${d.detail} · ${fecha(d.time)}", color = suave, fontSize = 13.sp)
            }
        }
        // Clearing then rereading makes the snapshot's history empty, which hides this button.
        if (items.isNotEmpty()) OutlinedButton(onClick = { Detections.clear(ctx); cambio() }, content = etiquetas.borrarHistorial)
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Antirrobo(ctx: Context, l: Lectura, avisar: (String) -> Unit, cambio: () -> Unit) {
    // The result is not inspected; whatever the user chose, the screen just rereads.
    val ubicacion = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { cambio() }
    var pin by remember { mutableStateOf("") }
    var donde by remember { mutableStateOf("") }
    Tarjeta("Antirrobo por SMS") {
        Text("Desde otro teléfono: VIGIA LOCALIZAR|ALARMA|BLOQUEAR|BORRAR <PIN>", color = suave, fontSize = 13.sp)
        Text(if (l.conPin) "Con PIN: los comandos funcionan" else "Sin PIN: los comandos no funcionan", color = suave)
        OutlinedTextField(pin, { pin = it }, label = etiquetas.etiquetaPin, singleLine = true,
            visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth())
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The PIN is trimmed first, so outer spaces are allowed but inner ones are not: " 12
            // 34 " becomes "12 34" and is rejected. The field is cleared only after a successful
            // save.
            Button(onClick = {
                val p = pin.trim()
                if (p.length < 4 || p.contains(' ')) avisar("El PIN necesita al menos 4 caracteres, sin espacios")
                else { Prefs.setPin(ctx, p); pin = ""; avisar("PIN guardado"); cambio() }
            }, content = etiquetas.guardarPin)
            OutlinedButton(onClick = {
                ubicacion.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
            }, content = etiquetas.permitirUbicacion)
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { AntiTheft.alarm(ctx, true) }, content = etiquetas.alarma)
            OutlinedButton(onClick = { AntiTheft.alarm(ctx, false) }, content = etiquetas.parar)
            // A null last location shows the fallback text. donde is local state, not part of the
            // snapshot, so it survives rereads.
            OutlinedButton(onClick = {
                donde = AntiTheft.lastLocation(ctx)?.let { AntiTheft.mapsLink(it) } ?: "Sin ubicación disponible"
            }, content = etiquetas.localizar)
        }
        if (donde.isNotEmpty()) Text(donde, color = suave)
        // The switch shows the stored value, so it moves only after the write and the reread.
        FilaInterruptor("Permitir el borrado remoto", "El comando BORRAR deja el equipo de fábrica.",
            l.borrado) { Prefs.setAllowWipe(ctx, it); cambio() }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Licencia(ctx: Context, l: Lectura, avisar: (String) -> Unit, cambio: () -> Unit) {
    var codigo by remember { mutableStateOf("") }
    Tarjeta("Licencia") {
        val info = l.licencia
        if (info != null) {
            // Plan "life" or an expiry of zero both read as lifetime; any other expiry is shown as
            // a date.
            val hasta = if (info.plan == "life" || info.expiry == 0L) "de por vida" else "hasta ${fecha(info.expiry)}"
            Text("${info.edition} · ${info.email} · $hasta", color = verde)
            OutlinedButton(onClick = { Licensing.clear(ctx); cambio() }, content = etiquetas.quitar)
        } else {
            // With no licence stored, abierta can still report the paid features as active.
            Text(if (l.abierta) "Todas las funciones están abiertas" else "Sin licencia", color = suave)
            OutlinedTextField(codigo, { codigo = it }, label = etiquetas.etiquetaCodigo, modifier = Modifier.fillMaxWidth())
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only a code that verifies as Ok is saved, and it is saved exactly as typed; an
                // Error shows its message through mensaje.
                Button(onClick = {
                    when (val r = License.verify(codigo)) {
                        is License.Result.Ok -> { Licensing.save(ctx, codigo); codigo = ""; avisar("Licencia activada"); cambio() }
                        is License.Result.Error -> avisar(r.message)
                    }
                }, content = etiquetas.activarLicencia)
                // La web de la app, la que nombra su agente de usuario.
                OutlinedButton(onClick = { abrir(ctx, Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example"))) },
                    content = etiquetas.verPlanes)
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Proteccion(ctx: Context, l: Lectura, cambio: () -> Unit) {
    // The VPN starts only if the user accepted the consent screen, but the screen rereads either
    // way.
    val vpn = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK) WebShieldVpnService.start(ctx)
        cambio()
    }
    Tarjeta("Protección") {
        Fila(if (l.admin) "Administrador del dispositivo activo"
            else "Administrador del dispositivo: necesario para BLOQUEAR y BORRAR") {
            // The row's text is always shown; its button appears only while device admin is
            // inactive.
            if (!l.admin) Button(onClick = {
                abrir(ctx, Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                    .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, AntiTheft.admin(ctx))
                    .putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "Permite bloquear y borrar el equipo por SMS."))
            }, content = etiquetas.activarAdministrador)
        }
        Fila(if (l.proteccion) "Servicio de protección en marcha" else "Servicio de protección parado") {
            Button(onClick = { ProtectionService.start(ctx); cambio() }, content = etiquetas.arrancarProteccion)
        }
        Fila("Protección web: bloquea por DNS las webs de malware y phishing") {
            // Stop appears when the shield is wanted or running, so a shield that is wanted but
            // not running can still be switched off.
            if (l.webQuerida || l.web)
                OutlinedButton(onClick = { WebShieldVpnService.stop(ctx); cambio() }, content = etiquetas.parar)
            else Button(onClick = {
                val pedir = WebShieldVpnService.permissionIntent(ctx)
                if (pedir != null) vpn.launch(pedir) else { WebShieldVpnService.start(ctx); cambio() }
            }, content = etiquetas.mostrarEscudo)
        }
        Text("Para que Android no detenga a Vigía:", color = suave)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Donde el fabricante tiene el interruptor de inicio automático: los datos de la app.
            OutlinedButton(onClick = { abrir(ctx, ajustesDeLaApp(ctx)) }, content = etiquetas.permitirInicioAutomatico)
            // Requests the battery-optimisation exemption for this package only.
            OutlinedButton(onClick = {
                abrir(ctx, Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:${ctx.packageName}")))
            }, content = etiquetas.permitirSegundoPlano)
            // Opens the same details page as the auto-start button above.
            OutlinedButton(onClick = { abrir(ctx, ajustesDeLaApp(ctx)) }, content = etiquetas.ajustesApp)
        }
    }
}

@Composable
private fun Fila(texto: String, boton: @Composable () -> Unit) {
    // A label above a button slot, and the slot may emit nothing, as the admin row does once admin
    // is active.
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(texto)
        boton()
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Base(ctx: Context, l: Lectura, cambio: () -> Unit) {
    Tarjeta("Base de amenazas") {
        Text(if (l.base == 0L) "Aún no se ha descargado" else "${l.dominios} dominios · ${fecha(l.base)}",
            color = suave)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // This only enqueues the download; the new count arrives later through the work
            // collector in Home, and the immediate reread just shows the current values.
            Button(onClick = { BackgroundWork.updateNow(ctx); cambio() }, content = etiquetas.actualizarBase)
            // Opens the system VPN settings page, where the VPN set up by the web shield is
            // listed.
            OutlinedButton(onClick = { abrir(ctx, Intent(Settings.ACTION_VPN_SETTINGS)) }, content = etiquetas.ajustesVpn)
        }
    }
}
