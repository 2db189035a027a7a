/*
 * Runs the phone app's single screen from one navigation stack of Vista values, a bottom-tab index
 * and the digits being dialled. The last Vista on the stack picks the view that Pantalla draws.
 * `version` is a shared reload counter: resuming the activity, permission or role results, and
 * edits all raise it, and every produceState or remember keyed on it then reloads its data. A call
 * goes through llamarTelefono, which may look the number up in Directorio on a worker thread and
 * place an internet call. Otherwise llamarPorOperadora either calls directly or sets eligiendoSim,
 * which makes Pantalla show a SIM picker.
 */
package com.talvevex.vigia.telefono

import android.Manifest
import android.app.role.RoleManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.provider.CallLog
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.rounded.Dialpad
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.People
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvevex.vigia.comun.Agenda
import com.talvevex.vigia.comun.Avatar
import com.talvevex.vigia.comun.BarraVigia
import com.talvevex.vigia.comun.Bloqueados
import com.talvevex.vigia.comun.BotonRedondo
import com.talvevex.vigia.comun.BotonTexto
import com.talvevex.vigia.comun.CabeceraVigia
import com.talvevex.vigia.comun.Compartir
import com.talvevex.vigia.comun.FilaPermiso
import com.talvevex.vigia.comun.Identidad
import com.talvevex.vigia.comun.Identificador
import com.talvevex.vigia.comun.Spam
import com.talvevex.vigia.comun.Tarjeta
import com.talvevex.vigia.comun.TarjetaFamilia
import com.talvevex.vigia.comun.TemaVigia
import com.talvevex.vigia.comun.ambar
import com.talvevex.vigia.comun.estafas.Numeros
import com.talvevex.vigia.comun.rojo
import com.talvevex.vigia.comun.suave
import com.talvevex.vigia.comun.turquesa
import com.talvevex.vigia.telefono.nube.TarjetaNube
import com.talvevex.vigia.telefono.video.AjustesVideo
import com.talvevex.vigia.telefono.video.BotonesVideo
import com.talvevex.vigia.telefono.video.Directorio
import com.talvevex.vigia.telefono.video.LlamadaGrupo
import com.talvevex.vigia.telefono.video.ServicioVideo
import com.talvevex.vigia.telefono.video.TarjetaVideo
import com.talvevex.vigia.telefono.video.Videollamada
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.concurrent.thread

/**
 * Vigía Teléfono: favoritos, recientes, contactos, teclado y la pestaña Vigía (qué llamadas se cortan o
 * silencian). Es también la app de teléfono del sistema (filtros DIAL) y la que pide los papeles de
 * marcador y de filtro de llamadas.
 */
class MainActivity : ComponentActivity() {

    /** Sube con cada cambio que obliga a releer listas y ajustes. */
    var version by mutableIntStateOf(0)

    /**
     * Tab index read by Inicio: 0 Favoritos, 1 Recientes, 2 Contactos, 3 Teclado, any other value
     * Vigía; starting at 1 opens on Recientes.
     */
    private var pestana by mutableIntStateOf(1)
    /**
     * Navigation stack whose bottom stays Vista.Inicio: ir only appends, volver and the editor's
     * save only pop above it, and leerIntent rebuilds it with Inicio.
     */
    private val pila = mutableStateListOf<Vista>(Vista.Inicio)
    /**
     * Digits shown on the keypad, filled by leerIntent from a tel: intent and edited by Teclado.
     */
    private var marcado by mutableStateOf("")

    /** Número que espera a que se elija la SIM con que llamarlo. */
    private var eligiendoSim by mutableStateOf<String?>(null)

    /** Lo que Vigía hizo con cada llamada (Molestos.registro), para las marcas de Recientes. */
    private var registroMolestos: List<Triple<String, Long, String>> = emptyList()

    /**
     * The callback ignores which permissions were granted and only raises version, so every screen
     * rereads with whatever access it now has.
     */
    private val permisos = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { version++ }
    /**
     * Role request results are handled the same way, so the Vigía tab re-evaluates tienePapel for
     * its permission rows.
     */
    private val papel = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { version++ }

    /**
     * Startup order: read the launching intent, ask for missing permissions, build the UI, then
     * start the video wait.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent so a DIAL launch draws the keypad with its number in the very
        // first frame.
        leerIntent(intent)
        // Only permissions not yet granted are requested; when all are held, no dialog appears.
        val faltan = listOf(
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG, Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.POST_NOTIFICATIONS,
        ).filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        // The launcher takes an array, hence the conversion from the filtered list.
        if (faltan.isNotEmpty()) permisos.launch(faltan.toTypedArray())
        setContent { TemaVigia { Pantalla() } }
        // Recibir con la app cerrada: la espera arranca con Teléfono (no hace nada si está desactivada).
        ServicioVideo.arrancarEspera(this)
    }

    /**
     * A DIAL or VIEW intent reaching an existing instance refills the keypad the same way as a
     * fresh launch.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        leerIntent(intent)
    }

    /**
     * Raising version on every resume reloads contacts, the call log and the settings that other
     * apps may have changed in the meantime.
     */
    override fun onResume() {
        super.onResume()
        version++
    }

    /** DIAL o VIEW de tel:: abre el teclado con el número. */
    private fun leerIntent(i: Intent?) {
        // Any other action, such as a plain launcher start, leaves the tab, the stack and the
        // typed digits as they were.
        if (i?.action == Intent.ACTION_DIAL || i?.action == Intent.ACTION_VIEW) {
            // Only a tel: URI supplies digits; for tel:+34600 the scheme-specific part is
            // "+34600", and any other scheme clears the field.
            marcado = i.data?.takeIf { it.scheme == "tel" }?.schemeSpecificPart.orEmpty()
            // Clearing the stack guarantees the keypad is visible even if a contact or number view
            // was open.
            pila.clear(); pila += Vista.Inicio
            pestana = 3
        }
    }

    /**
     * Pushes a view; Pantalla redraws because the stack is a snapshot state list.
     */
    fun ir(v: Vista) {
        pila += v
    }

    /**
     * At the root, back closes the activity instead of emptying the stack, which Pantalla needs
     * because it reads pila.last().
     */
    private fun volver() {
        if (pila.size > 1) pila.removeAt(pila.size - 1) else finish()
    }

    /** Fecha y hora en corto: "14:05", "ayer, 14:05", "mañana, 9:00" o "3 mar, 14:05". */
    fun fecha(ms: Long): String {
        // Maps a timestamp to year*400 + day of year; 400 exceeds the longest year, so within one
        // year the difference of two keys is the number of days between them.
        val dia = { t: Long -> Calendar.getInstance().apply { timeInMillis = t }.let { it.get(Calendar.YEAR) * 400 + it.get(Calendar.DAY_OF_YEAR) } }
        // "H" gives hours without a leading zero, so 9 o'clock prints as "9:00".
        val hora = SimpleDateFormat("H:mm", Locale("es", "ES")).format(Date(ms))
        // A difference of 0, -1 or 1 selects today, yesterday or tomorrow; any other value falls
        // to the day-and-month form.
        return when (dia(ms) - dia(System.currentTimeMillis())) {
            0 -> hora
            -1 -> "ayer, $hora"
            1 -> "mañana, $hora"
            else -> SimpleDateFormat("d MMM", Locale("es", "ES")).format(Date(ms)) + ", " + hora
        }
    }

    /**
     * Lists the accounts able to place calls; a SecurityException, as when phone-state permission
     * is missing, yields an empty list, and llamarPorOperadora then calls without choosing a SIM.
     */
    private fun cuentasSim(): List<PhoneAccountHandle> = try {
        getSystemService(TelecomManager::class.java)!!.callCapablePhoneAccounts
    } catch (_: SecurityException) { emptyList() }

    /** Llama a [numero]; con más de una SIM, pregunta antes con cuál. */
    fun llamarTelefono(numero: String) {
        // Blank or whitespace-only numbers do nothing, so tapping call on an empty keypad is
        // harmless.
        if (numero.isBlank()) return
        // "Llamar cifrado si el otro tiene Vigía": con red y el otro en el directorio, la llamada va por internet.
        if (AjustesVideo.inteligente(this) && getSystemService(ConnectivityManager::class.java)?.activeNetwork != null &&
            checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            // Directorio.buscar runs off the main thread; the decision between the internet call
            // and the carrier call is then posted back to the UI thread.
            thread(name = "vigia-llamar") {
                val e = Directorio.buscar(this, numero)
                // A number not found in the directory is called through the carrier exactly as if
                // the internet option were off.
                runOnUiThread { if (e != null) Videollamada.llamar(this, e, false) else llamarPorOperadora(numero) }
            }
        } else llamarPorOperadora(numero)
    }

    /**
     * Two or more accounts set eligiendoSim, which opens the picker in Pantalla; zero or one
     * account calls at once without a handle.
     */
    private fun llamarPorOperadora(numero: String) {
        if (cuentasSim().size > 1) eligiendoSim = numero else Llamadas.llamar(this, numero)
    }

    /** Tocar un favorito: se le llama; con varios teléfonos, se elige cuál en su ficha. */
    fun abrirContacto(ctx: MainActivity, c: Contacto) {
        // Reads the contact synchronously; a missing contact gives no numbers and so opens the
        // contact view.
        val telefonos = Contactos.ficha(ctx, c.id)?.telefonos.orEmpty()
        // Exactly one number calls straight away; zero or several numbers open VerContacto so the
        // user can choose.
        if (telefonos.size == 1) ctx.llamarTelefono(telefonos[0]) else ctx.abrirFichaContacto(c)
    }

    /**
     * Only the id is kept in the stack, so VerContacto reloads the contact itself.
     */
    fun abrirFichaContacto(c: Contacto) = ir(Vista.VerContacto(c.id))

    /**
     * Asks for the role only when the system offers it and the app does not hold it yet; the papel
     * callback then raises version.
     */
    private fun pedirPapel(rol: String) {
        val rm = getSystemService(RoleManager::class.java) ?: return
        if (rm.isRoleAvailable(rol) && !rm.isRoleHeld(rol)) papel.launch(rm.createRequestRoleIntent(rol))
    }

    /**
     * A missing RoleManager counts as not holding the role.
     */
    private fun tienePapel(rol: String): Boolean = getSystemService(RoleManager::class.java)?.isRoleHeld(rol) == true

    @Composable
    private fun Pantalla() {
        // Back is intercepted only above the root; at the root the system handles it.
        BackHandler(pila.size > 1) { volver() }
        // Una llamada de grupo o una videollamada de Vigía que suena abre su pantalla.
        val faseGrupo = LlamadaGrupo.fase
        // Keyed on the phase, so the effect runs again on every phase change and can open the
        // group-call screen when one starts ringing.
        LaunchedEffect(faseGrupo) { abrirLlamadaGrupoSonando(faseGrupo, this@MainActivity) }
        val faseVideo = Videollamada.fase
        // Does the same for Vigía video calls.
        LaunchedEffect(faseVideo) { abrirVideollamadaSonando(faseVideo, this@MainActivity) }
        Column(Modifier.fillMaxSize()) {
            // Only the top of the stack is drawn; views below it keep their stack entry but are
            // not composed.
            when (val v = pila.last()) {
                Vista.Inicio -> Inicio()
                is Vista.VerContacto -> VerContacto(v.id)
                is Vista.EditarContacto -> EditarContacto(v.id, v.numero)
                is Vista.VerNumero -> VerNumero(v.numero, v.entrada)
                Vista.Ajustes -> AjustesPantalla()
            }
        }
        // The SIM dialog exists only while eligiendoSim holds a number; every way out sets it back
        // to null.
        eligiendoSim?.let { numero ->
            val cuentas = remember(numero) { cuentasSim() }
            val tm = getSystemService(TelecomManager::class.java)!!
            AlertDialog(
                onDismissRequest = { eligiendoSim = null },
                title = { Text("¿Con qué SIM llamo?") },
                text = {
                    Column {
                        // Picking a row closes the dialog first and then calls with that account's
                        // handle.
                        cuentas.forEachIndexed { i, h ->
                            Row(Modifier.fillMaxWidth().clickable { eligiendoSim = null; Llamadas.llamar(this@MainActivity, numero, h) }
                                .padding(vertical = 12.dp)) {
                                // Uses the account's label and falls back to a 1-based name, so
                                // the first unlabelled account reads "SIM 1".
                                ElegirSimTexto(tm.getPhoneAccount(h)?.label?.toString() ?: "SIM ${i + 1}")
                            }
                        }
                    }
                },
                confirmButton = {},
                dismissButton = { TextButton(onClick = { eligiendoSim = null }) { Text("Cancelar") } },
            )
        }
    }

    @Composable
    private fun Inicio() {
        // The tab bar selection writes pestana directly, and the content below switches on it.
        Scaffold(
            containerColor = androidx.compose.ui.graphics.Color.Transparent,
            bottomBar = {
                BarraVigia(
                    listOf(Icons.Rounded.Star to "Favoritos", Icons.Rounded.History to "Recientes", Icons.Rounded.People to "Contactos",
                        Icons.Rounded.Dialpad to "Teclado", Icons.Rounded.Shield to "Vigía"),
                    pestana,
                ) { pestana = it }
            },
        ) { relleno ->
            Column(Modifier.padding(relleno).fillMaxSize()) {
                CabeceraVigia("Teléfono", "Vigía avisa y corta las llamadas de estafa") {
                    // The settings button pushes Vista.Ajustes, so back returns to the same tab.
                    BotonRedondo(Icons.Rounded.Settings, "Ajustes") { ir(Vista.Ajustes) }
                }
                // Values outside 0 to 3 all show the Vigía tab.
                when (pestana) {
                    0 -> Favoritos()
                    1 -> Recientes()
                    2 -> ListaContactos()
                    3 -> Teclado()
                    else -> Proteccion()
                }
            }
        }
    }

    // ── Favoritos ────────────────────────────────────────────────────────

    @Composable
    private fun Favoritos() {
        // Reloads favourites on the IO dispatcher whenever version changes; until the first load
        // returns the list is empty, so the hint text shows meanwhile.
        val lista by produceState(emptyList<Contacto>(), version) {
            value = withContext(Dispatchers.IO) { favoritosLista(this@MainActivity) }
        }
        if (lista.isEmpty()) {
            Text("Aún no tienes favoritos. Marca uno con ⭐ en su ficha.", color = suave, fontSize = 14.sp,
                modifier = Modifier.padding(20.dp))
        }
        LazyVerticalGrid(GridCells.Fixed(3), Modifier.fillMaxSize().padding(horizontal = 8.dp)) {
            // Each grid cell renders one favourite by index from the current list.
            items(lista.size) { i -> with(FavoritosContactoItem(lista, this@MainActivity, this@MainActivity)) { invoke(i) } }
        }
    }

    // ── Recientes ────────────────────────────────────────────────────────

    @Composable
    private fun Recientes() {
        // Starts as an empty list and is replaced by the loader's result; a null result is read
        // below as missing call-log permission.
        val cargada by produceState<List<Entrada?>?>(emptyList(), version) {
            value = withContext(Dispatchers.IO) { RecientesListaLoader(this@MainActivity)() }
        }
        // Counts completed identity lookups; it is passed to every row so each answer recomposes
        // them, and with no key it survives version changes.
        val identificados = remember { mutableIntStateOf(0) }
        // Recomputed when version changes; as a side effect it refreshes registroMolestos, a plain
        // field that FilaReciente reads while composing, so it must be computed before the rows.
        val molestos = remember(version) {
            registroMolestos = Molestos.registro(this)
            Molestos.silenciados(this).map { it.first }
        }
        // Drops null entries; keyed on the loaded value so the lookup effect below restarts only
        // when new data arrives.
        val items = remember(cargada) { cargada?.filterNotNull().orEmpty() }
        // Los que no están en la agenda se preguntan al identificador, de uno en uno; cada respuesta redibuja las filas.
        LaunchedEffect(items) {
            // distinct() asks about each number once even when it appears in several entries.
            for (n in items.map { it.numero }.distinct()) {
                // Skips hidden numbers, contacts and numbers already cached, so a reload only
                // queries new strangers.
                if (n.isBlank() || Agenda.esContacto(this@MainActivity, n) || Identificador.enCache(this@MainActivity, n) != null) continue
                // Lookups run one after another on IO, never in parallel.
                withContext(Dispatchers.IO) { RecientesIdentificarLambda(this@MainActivity, n)() }
                identificados.intValue++
            }
        }
        // null and empty are told apart: null is the permission message, an empty list is "no
        // calls".
        if (cargada == null) {
            Text("Vigía necesita permiso para ver tus llamadas.", color = suave, modifier = Modifier.padding(20.dp))
        } else if (items.isEmpty()) {
            Text("No hay llamadas recientes.", color = suave, modifier = Modifier.padding(20.dp))
        }
        LazyColumn(Modifier.fillMaxSize()) {
            // The content type is computed from the items so rows of the same kind can reuse their
            // layouts.
            items(items.size, contentType = RecientesItemContentType(RecientesItemNoKey, items)) { i ->
                RecientesItemContent(items, this@MainActivity, molestos, identificados)(this, i)
            }
        }
    }

    /**
     * Maps CallLog call types to a label and colour; missed and blocked calls are red, rejected
     * ones amber, and any unknown type shows "Llamada".
     */
    private fun tipoLlamada(tipo: Int): Pair<String, androidx.compose.ui.graphics.Color> = when (tipo) {
        CallLog.Calls.INCOMING_TYPE -> "↙ Entrante" to suave
        CallLog.Calls.OUTGOING_TYPE -> "↗ Saliente" to suave
        CallLog.Calls.MISSED_TYPE -> "↙ Perdida" to rojo
        CallLog.Calls.REJECTED_TYPE -> "⊘ Rechazada" to ambar
        CallLog.Calls.BLOCKED_TYPE -> "⊘ Bloqueada" to rojo
        CallLog.Calls.VOICEMAIL_TYPE -> "Buzón de voz" to suave
        else -> "Llamada" to suave
    }

    /** Una fila de Recientes: quién, qué llamada, cuándo, y lo que hizo Vigía con ella. */
    @Composable
    fun FilaReciente(e: Entrada, molestos: List<String>) {
        // quien decides whether the number is a saved contact.
        val quien = Agenda.quien(this, e.numero)
        // Identity is taken only from the cache and only for non-contacts; the lookups started in
        // Recientes fill that cache.
        val id = if (quien.idContacto == null) Identificador.enCache(this, e.numero) else null
        // Name priority: the entry's own name, the contact name, the identified name, the number,
        // then "Número oculto" for a blank number.
        val nombre = e.nombre ?: quien.visible ?: id?.nombre ?: e.numero.ifBlank { "Número oculto" }
        val (tipo, color) = tipoLlamada(e.tipo)
        // A hidden number gets an empty key, which the isNotEmpty check below keeps from ever
        // matching the silenced list.
        val clave = if (e.numero.isBlank()) "" else Numeros.clave(e.numero)
        // Looks up in the log what Vigía did with this particular call, matched by number and
        // time.
        val hecho = Molestos.queFue(registroMolestos, e.numero, e.fecha)
        // Starts false and turns true once tieneVigia answers for this number.
        val conVigia by produceState(false, e.numero) { tieneVigia(this@MainActivity, e) }
        Row(
            Modifier.fillMaxWidth().clickable { ir(Vista.VerNumero(e.numero, e)) }.padding(horizontal = 20.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Avatar(nombre, quien.foto, 44.dp, fuertemente = id?.esEstafa == true)
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                // Grouped calls show their count, e.g. "Ana (3)" for three entries.
                Text(nombre + if (e.veces > 1) " (${e.veces})" else "", fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, color = if (id?.esEstafa == true) rojo else androidx.compose.ui.graphics.Color.Unspecified)
                Text("$tipo · ${fecha(e.fecha)}", color = color, fontSize = 13.sp)
                // "Silenciado" appears only when the log has no record for this call, so a call
                // already marked "Silenciada" is not labelled twice.
                val marcas = listOfNotNull(
                    when (hecho) { "silenciada" -> "🔕 Silenciada"; "spam" -> "🚫 Spam"; else -> null },
                    "🔕 Silenciado".takeIf { hecho == null && clave.isNotEmpty() && clave in molestos },
                    Spam.etiqueta(this@MainActivity, e.numero),
                    "⚠ Avisado como estafa".takeIf { id?.esEstafa == true },
                    "🛡 Tiene Vigía".takeIf { conVigia },
                )
                // All marks share one amber line joined with " · "; with no marks the line is left
                // out.
                if (marcas.isNotEmpty()) Text(marcas.joinToString(" · "), color = ambar, fontSize = 12.sp, maxLines = 1)
            }
            // Hidden numbers get no call button.
            if (e.numero.isNotBlank()) {
                IconButton(onClick = { llamarTelefono(e.numero) }) { Icon(Icons.Filled.Call, "Llamar a $nombre", tint = turquesa) }
            }
        }
    }

    // ── Contactos ────────────────────────────────────────────────────────

    @Composable
    private fun ListaContactos() {
        var buscar by remember { mutableStateOf("") }
        val todos by produceState(emptyList<Contacto>(), version) {
            value = withContext(Dispatchers.IO) { listaContactosTodos(this@MainActivity) }
        }
        // Only the digits of the query are used for number matching, and only from three digits,
        // so "612" matches "+34 612 000" once its punctuation is stripped.
        val cifras = buscar.filter { it.isDigit() }
        // A blank query keeps everyone; otherwise a contact passes on a case-insensitive name
        // match or a digit match.
        val lista = todos.filter {
            buscar.isBlank() || it.nombre.contains(buscar.trim(), ignoreCase = true) ||
                (cifras.length >= 3 && it.numero.filter { c -> c.isDigit() }.contains(cifras))
        }
        Row(Modifier.padding(horizontal = 20.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(buscar, { buscar = it }, Modifier.weight(1f), label = { Text("Buscar") }, singleLine = true)
            TextButton(onClick = { ir(Vista.EditarContacto(null)) }, content = MainActivityLambdas.textoAnadirContacto)
        }
        LazyColumn(Modifier.fillMaxSize()) {
            // Groups by the first character in upper case, with '#' for an empty name; groupBy
            // keeps first-appearance order, so sections follow the loader's order.
            lista.groupBy { it.nombre.firstOrNull()?.uppercaseChar() ?: '#' }.forEach { (letra, grupo) ->
                item(key = "letra-$letra") { with(ListaContactosLetra(letra)) { invoke() } }
                items(grupo.size, key = { grupo[it].id }) { ContactoItem(this@MainActivity, grupo[it]) }
            }
        }
    }

    @Composable
    private fun VerContacto(id: Long) {
        // Reloads when the id or version changes; it is null until the load returns and also when
        // the contact no longer exists.
        val ficha by produceState<Ficha?>(null, id, version) { value = withContext(Dispatchers.IO) { Contactos.ficha(this@MainActivity, id) } }
        val f = ficha
        Barra(f?.nombre ?: "")
        // Until the contact loads, only the title bar shows.
        if (f == null) return
        Column(Modifier.verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Avatar(f.nombre, f.foto, 88.dp)
                Spacer(Modifier.width(16.dp))
                Text(f.nombre, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                // Writes the new favourite flag and raises version, which reloads this contact so
                // the star flips.
                IconButton(onClick = { Contactos.favorito(this@MainActivity, id, !f.favorito); version++ }) {
                    Icon(if (f.favorito) Icons.Rounded.Star else Icons.Rounded.StarBorder,
                        if (f.favorito) "Quitar de favoritos" else "Añadir a favoritos", tint = ambar)
                }
            }
            for (t in f.telefonos) {
                // Opens the number view without a call entry, so no call details or delete button
                // appear there.
                Row(Modifier.fillMaxWidth().clickable { ir(Vista.VerNumero(t)) }, verticalAlignment = Alignment.CenterVertically) {
                    Text(t, fontSize = 17.sp, modifier = Modifier.weight(1f))
                    IconButton(onClick = { llamarTelefono(t) }) { Icon(Icons.Filled.Call, "Llamar al $t", tint = turquesa) }
                }
            }
            // Video buttons use only the first number; a contact with no numbers gets none.
            f.telefonos.firstOrNull()?.let { BotonesVideo(it, f.nombre) }
            for (m in f.emails) Text(m, color = suave, fontSize = 15.sp)
            OutlinedButton(onClick = { ir(Vista.EditarContacto(id)) }, content = MainActivityLambdas.textoEditarContacto)
            // Builds a vCard 3.0 text with one TEL line per number and one EMAIL line per address,
            // e.g. "BEGIN:VCARD\nVERSION:3.0\nFN:Ana\nTEL:600\nEND:VCARD\n", and shares it as
            // plain text.
            OutlinedButton(onClick = {
                val vcard = "BEGIN:VCARD\nVERSION:3.0\nFN:${f.nombre}\n" + f.telefonos.joinToString("") { "TEL:$it\n" } +
                    f.emails.joinToString("") { "EMAIL:$it\n" } + "END:VCARD\n"
                Compartir.texto(this@MainActivity, vcard, "Compartir contacto")
            }, content = MainActivityLambdas.textoCompartirContacto)
            // After deleting, Agenda.olvidar runs, as after every save, and back pops this view.
            OutlinedButton(onClick = { Contactos.borrar(this@MainActivity, id); Agenda.olvidar(); volver() }, content = MainActivityLambdas.textoBorrarContacto)
        }
    }

    @Composable
    private fun EditarContacto(id: Long?, numero: String) {
        // Read synchronously once per id; null when creating a contact.
        val antes = remember(id) { id?.let { Contactos.ficha(this, it) } }
        var nombre by remember(id) { mutableStateOf(antes?.nombre ?: "") }
        // An existing contact keeps its numbers; a new one starts with a single field holding the
        // number passed in.
        val telefonos = remember(id) { mutableStateListOf(*(antes?.telefonos ?: listOf(numero)).toTypedArray()) }
        // A new contact starts with one empty email field.
        val correos = remember(id) { mutableStateListOf(*(antes?.emails ?: listOf("")).toTypedArray()) }
        // Stays null unless a picture is chosen; null keeps the contact's current photo, since
        // antes?.foto is passed separately.
        var foto by remember(id) { mutableStateOf<ByteArray?>(null) }
        var error by remember(id) { mutableStateOf<String?>(null) }
        // Cancelling the gallery gives a null uri and leaves foto unchanged.
        val galeria = androidx.activity.compose.rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            if (uri != null) foto = Contactos.prepararFoto(this, uri)
        }
        Barra(if (id == null) "Nuevo contacto" else "Editar contacto")
        Column(Modifier.verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(nombre, { nombre = it }, Modifier.fillMaxWidth(), label = MainActivityLambdas.etiquetaNombre, singleLine = true)
            telefonos.forEachIndexed { i, t ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Edits write by index into the snapshot list, so the row recomposes with the
                    // new text.
                    OutlinedTextField(t, { telefonos[i] = it }, Modifier.weight(1f), label = MainActivityLambdas.etiquetaTelefono, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
                    // Removing by index re-indexes the rows below on the next composition.
                    TextButton(onClick = { telefonos.removeAt(i) }, content = MainActivityLambdas.textoQuitarTelefono)
                }
            }
            BotonTexto("Añadir teléfono") { telefonos += "" }
            correos.forEachIndexed { i, m ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(m, { correos[i] = it }, Modifier.weight(1f), label = MainActivityLambdas.etiquetaCorreo, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
                    TextButton(onClick = { correos.removeAt(i) }, content = MainActivityLambdas.textoQuitarCorreo)
                }
            }
            BotonTexto("Añadir correo") { correos += "" }
            BotonTexto(if (foto != null) "Foto nueva elegida" else "Poner una foto") { galeria.launch("image/*") }
            error?.let { Text(it, color = rojo) }
            // Save rejects a blank name, keeps the old photo and favourite flag, and treats a null
            // id from guardar as failure; on success it pops the editor, opens the new contact
            // when creating, and raises version so the lists reload.
            androidx.compose.material3.Button(onClick = {
                if (nombre.isBlank()) { error = "Ponle un nombre."; return@Button }
                val guardado = Contactos.guardar(this@MainActivity,
                    Ficha(id, nombre, telefonos.toList(), correos.toList(), antes?.foto, antes?.favorito ?: false), foto)
                if (guardado == null) { error = "No se ha podido guardar."; return@Button }
                Agenda.olvidar()
                pila.removeAt(pila.size - 1)
                if (id == null) ir(Vista.VerContacto(guardado))
                version++
            }, modifier = Modifier.fillMaxWidth()) { Text("Guardar") }
        }
    }

    // ── Un número ────────────────────────────────────────────────────────

    @Composable
    private fun VerNumero(numero: String, entrada: Entrada?) {
        // Re-queried when version changes, so saving the number as a contact switches this view to
        // contact mode.
        val quien = remember(numero, version) { Agenda.quien(this, numero) }
        // Starts from the cache and is filled by cargarIdentidad for non-contacts.
        val identidad = remember(numero) { mutableStateOf<Identidad?>(Identificador.enCache(this, numero)) }
        val avisado = remember(numero) { mutableStateOf<String?>(null) }
        val poniendoNombre = remember(numero) { mutableStateOf(false) }
        // The block state is read once per number; afterwards the toggle flips it locally instead
        // of reading it again.
        val bloqueado = remember(numero) { mutableStateOf(Bloqueados.estaBloqueado(this, numero)) }
        val hasta = remember(numero) { mutableStateOf(Molestos.silenciadoHasta(this, numero)) }
        val marca = remember(numero) { mutableStateOf(Spam.marcaDe(this, numero)) }
        // Hides the call details after they are deleted from the log; like the states above, it
        // resets when the number changes.
        var borrada by remember(numero) { mutableStateOf(false) }
        // Contacts never trigger an identity lookup.
        LaunchedEffect(numero) { if (quien.idContacto == null) cargarIdentidad(identidad, this@MainActivity, numero) }
        // A contact name wins over an identified name; with neither, the number is shown.
        val nombre = quien.visible ?: identidad.value?.nombre
        Barra(nombre ?: numero.ifBlank { "Número oculto" })
        Column(Modifier.verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Avatar(nombre ?: numero, quien.foto, 72.dp, fuertemente = identidad.value?.esEstafa == true)
                Spacer(Modifier.width(16.dp))
                Column(Modifier.weight(1f)) {
                    Text(numero.ifBlank { "Número oculto" }, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    // Identity details are shown only for non-contacts, even when a cached
                    // identity exists.
                    identidad.value?.let { id ->
                        if (quien.idContacto == null) {
                            id.nombre?.let { Text(it + (id.fuente?.let { f -> " · $f" } ?: ""), color = suave, fontSize = 14.sp) }
                            // Shows the number of scam reports, e.g. "⚠ 4 avisos de estafa".
                            if (id.esEstafa) Text("⚠ ${id.avisosEstafa} avisos de estafa", color = rojo, fontSize = 14.sp)
                            id.opinionIA?.let { Text(it, color = ambar, fontSize = 13.sp) }
                        }
                    }
                }
            }
            // A hidden number ends the view here: it cannot be called, messaged, blocked or named.
            if (numero.isBlank()) return@Column
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                BotonLlamada(false, "Llamar", 56.dp) { llamarTelefono(numero) }
                // runCatching absorbs the failure to start the SMS activity, e.g. when no app
                // handles smsto:.
                OutlinedButton(onClick = {
                    runCatching { startActivity(Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", numero, null))) }
                }, content = MainActivityLambdas.textoMensaje)
                // Offered only to strangers; the editor opens with this number already in its
                // phone field.
                if (quien.idContacto == null) OutlinedButton(onClick = { ir(Vista.EditarContacto(null, numero)) }, content = MainActivityLambdas.textoAnadirNumeroAContactos)
            }
            BotonesVideo(numero, nombre ?: numero)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Calls the matching Bloqueados action and then flips the shown state.
                OutlinedButton(onClick = {
                    if (bloqueado.value) Bloqueados.desbloquear(this@MainActivity, numero) else Bloqueados.bloquear(this@MainActivity, numero)
                    bloqueado.value = !bloqueado.value
                }) { BotonBloquear(bloqueado) }
                // Clears the previous report result before opening the naming flow.
                if (quien.idContacto == null) OutlinedButton(onClick = { avisado.value = null; poniendoNombre.value = true }) { BotonIdentidad(identidad) }
            }
            // hasta and marca are passed as states so that section can update them in place.
            Tarjeta("Que no moleste") {
                VerNumeroMolestias(Spam.etiqueta(this@MainActivity, numero), this@MainActivity, numero, this@MainActivity, hasta, marca)()
            }
            // The "whose number is it?" section is shown only for non-contacts.
            if (quien.idContacto == null) Tarjeta("¿De quién es?") {
                VerNumeroContenido(numero, this@MainActivity, this@MainActivity, identidad, avisado, poniendoNombre)()
            }
            // Call details appear only when the view was opened from a Recientes entry and that
            // entry has not been deleted.
            if (entrada != null && !borrada) {
                val (tipo, color) = tipoLlamada(entrada.tipo)
                // Duration is in seconds and split into minutes and seconds, e.g. 125 gives "2 min
                // 5 s"; a duration of zero is omitted.
                Text("$tipo · ${fecha(entrada.fecha)}" + (if (entrada.veces > 1) " · ${entrada.veces} veces" else "") +
                    (if (entrada.duracion > 0) " · ${entrada.duracion / 60} min ${entrada.duracion % 60} s" else ""), color = color, fontSize = 14.sp)
                // Deletes every log id grouped in this entry, hides the block and raises version
                // so Recientes reloads.
                TextButton(onClick = { Registro.borrar(this@MainActivity, entrada.ids); borrada = true; version++ }, content = MainActivityLambdas.textoBorrarDelRegistro)
            }
        }
    }

    // ── Teclado ──────────────────────────────────────────────────────────

    @Composable
    private fun Teclado() {
        // The keypad column scrolls so it still fits on short screens.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Typed or pasted text keeps only digits, '+', '*' and '#', so "+34 (612) 34" becomes
            // "+3461234".
            OutlinedTextField(marcado, { marcado = it.filter { c -> c.isDigit() || c in "+*#" } }, Modifier.fillMaxWidth(),
                label = MainActivityLambdas.etiquetaNumero, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
            // Four rows of three keys; each tap appends its character.
            for (fila in listOf("123", "456", "789", "*0#")) {
                Row(horizontalArrangement = Arrangement.spacedBy(28.dp)) {
                    for (c in fila) TextButton(onClick = { marcado += c }) { Text(c.toString(), fontSize = 28.sp) }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.CenterVertically) {
                BotonTexto("Buzón de voz") { Llamadas.buzon(this@MainActivity) }
                // Enabled only with a non-blank number; llamarTelefono also ignores blank input.
                BotonLlamada(false, "Llamar", activo = marcado.isNotBlank()) { llamarTelefono(marcado) }
                // dropLast on an empty string returns an empty string, so extra taps do nothing.
                BotonTexto("Borrar") { marcado = marcado.dropLast(1) }
            }
        }
    }

    // ── Vigía ────────────────────────────────────────────────────────────

    @Composable
    private fun Proteccion() {
        // Reading version here recomposes this tab when version changes and hands the value to
        // each section as its reload key.
        val v = version
        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            Tarjeta("Vigía en tus llamadas") {
                // The held or missing state comes from tienePapel on each composition, so it
                // updates after the papel callback raises version.
                FilaPermiso("Filtrar las llamadas", "Para cortar y silenciar llamadas antes de que suenen.",
                    tienePapel(RoleManager.ROLE_CALL_SCREENING), "Permitir") { pedirPapel(RoleManager.ROLE_CALL_SCREENING) }
                FilaPermiso("App de teléfono", "Para llamar y ver quién llama desde Vigía.",
                    tienePapel(RoleManager.ROLE_DIALER), "Permitir") { pedirPapel(RoleManager.ROLE_DIALER) }
            }
            // Each section receives v so it reloads its settings after changes.
            Tarjeta("Qué llamadas se cortan") { ProteccionCortarLambda(v, this@MainActivity)() }
            Tarjeta("Silenciar") {
                ProteccionSilenciarLambda(v, this@MainActivity)()
                // The silenced numbers and their end times are reloaded when v changes; tapping
                // one opens its number view.
                for ((n, hasta) in remember(v) { Molestos.silenciados(this@MainActivity) }) {
                    Text("🔕 $n, hasta ${fecha(hasta)}", fontSize = 14.sp,
                        modifier = Modifier.clickable { ir(Vista.VerNumero(n)) }.padding(vertical = 4.dp))
                }
            }
            Tarjeta("Identificador de llamadas") { ProteccionIdentificacionLambda(v, this@MainActivity)() }
            // Shows what Vigía warned about and cut off.
            Tarjeta("Llamadas avisadas y cortadas") { ProteccionHistorialLambda(v, this@MainActivity, this@MainActivity)() }
        }
    }

    // ── Ajustes ──────────────────────────────────────────────────────────

    @Composable
    private fun AjustesPantalla() {
        // Settings is a stacked view, so its title bar goes back to the tabs.
        Barra("Ajustes")
        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            // The three settings cards are stacked in one scrolling column.
            TarjetaNube(this@MainActivity)
            TarjetaFamilia()
            TarjetaVideo()
        }
    }

    /**
     * Title bar for stacked views; the arrow pops one level the same way as the system back
     * button.
     */
    @Composable
    private fun Barra(titulo: String) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { volver() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Atrás") }
            Text(titulo, fontSize = 20.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
