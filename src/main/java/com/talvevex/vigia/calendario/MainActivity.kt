/*
 * Shows the calendar app's main screen and holds the helpers it shares. MainActivity reads
 * incoming intents into two pieces of Compose state: an event uid to open and a content URI to
 * import. Raiz reacts to those by switching the current view, or by reading the file off the main
 * thread and storing its events. Raiz also keeps the selected tab, the current view, a version
 * counter that the store's listeners bump, and a one-shot notice, and passes them down to the
 * month, upcoming, account, detail and edit screens. The top-level functions format dates in
 * Spanish, decide which days an event covers, build default new events, draw the month grid and
 * event rows, and run the account screen's background sync.
 */
package com.talvevex.vigia.calendario

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.ManageAccounts
import androidx.compose.material.icons.rounded.ViewAgenda
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import com.talvevex.vigia.comun.BarraVigia
import com.talvevex.vigia.comun.TemaVigia
import com.talvevex.vigia.nube.Evento
import com.talvevex.vigia.nube.Ics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.material.icons.rounded.Event
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.TaskAlt
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.talvevex.vigia.comun.ambar
import com.talvevex.vigia.comun.azulVigia
import com.talvevex.vigia.comun.turquesa
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvevex.vigia.comun.BotonRedondo
import com.talvevex.vigia.comun.borde
import com.talvevex.vigia.comun.panel
import com.talvevex.vigia.comun.sobreTurquesa
import com.talvevex.vigia.comun.suave
import com.talvevex.vigia.comun.texto
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.RadioButtonUnchecked
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import com.talvevex.vigia.comun.verde
import androidx.compose.material3.Icon
import androidx.compose.runtime.MutableState
import com.talvevex.vigia.nube.AgendaVigia
import android.app.AlarmManager
import android.provider.Settings
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.rememberCoroutineScope
import com.talvevex.vigia.comun.CabeceraVigia
import com.talvevex.vigia.comun.FilaPermiso
import com.talvevex.vigia.comun.Tarjeta
import com.talvevex.vigia.comun.TarjetaFamilia
import com.talvevex.vigia.comun.fondo
import com.talvevex.vigia.nube.CuentaPluma
import com.talvevex.vigia.nube.TarjetaPluma
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.ui.text.input.KeyboardType
import kotlinx.coroutines.CoroutineScope

/**
 * The single activity of the screen. Intent data is written into observable fields rather than
 * passed to setContent, so values from the launch intent and from later intents reach the same
 * running composition.
 */
class MainActivity : ComponentActivity() {

    /** Un "abrir la cita X" que llega por intent */
    private var abrirUid by mutableStateOf<String?>(null)

    /** Un archivo que nos han mandado para abrir */
    private var importar by mutableStateOf<Uri?>(null)

    /**
     * The intent is parsed before setContent, so a uid or file from the launch is already in state
     * when Raiz first composes. The notification permission is asked for only on API 33 and up,
     * and only while it is not yet granted.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        leer(intent)

        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            @Suppress("DEPRECATION")
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }

        // Raiz gets this activity both as its Activity parameter and as the owner of the abrirUid
        // and importar fields it reads.
        setContent { TemaVigia { Raiz(this) } }
    }

    /**
     * Intents that reach the running activity use the same parser. Assigning a field changes the
     * key of the matching LaunchedEffect in Raiz, and that makes the effect run again.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        leer(intent)
    }

    /**
     * Only a uid extra or an ACTION_VIEW intent with a content URI changes state. Other intents,
     * including null, leave both fields as they are, so a value that is still pending is never
     * cleared here.
     */
    private fun leer(i: Intent?) {
        // Abrir una cita concreta
        i?.getStringExtra("uid")?.let { abrirUid = it }

        // La app se abre desde un archivo
        if (i?.action == Intent.ACTION_VIEW && i.data?.scheme == "content") {
            // Any other scheme is ignored. Only content URIs go on to importarArchivo, which opens
            // them through the ContentResolver.
            importar = i.data
        }
    }

    /**
     * Root composable. Navigation is one level deep: every screen either goes back to Vista.Inicio
     * or jumps to another Vista through the ir, volver or alGuardar callbacks.
     */
    @Composable
    fun Raiz(activity: Activity) {
        // 0 shows the month, 1 shows the upcoming list, and any other value shows the account
        // screen. These match the order of the three bar items below.
        var pestana by remember { mutableIntStateOf(0) }
        var vista by remember { mutableStateOf<Vista>(Vista.Inicio) }
        // Passed as a plain Int to each screen, so a store change recomposes them even when their
        // other arguments did not change.
        var version by remember { mutableIntStateOf(0) } // repunta cuando cambia la agenda
        // Only the import effect sets this. It is handed to PantallaMes and is never cleared in
        // this function.
        var nota by remember { mutableStateOf<String?>(null) }

        // Escuchar los cambios del almacén mientras la pantalla esté viva
        DisposableEffect(Unit) {
            // The listener posts the increment with runOnUiThread, so the state write happens on
            // the main thread whatever thread the store notifies from.
            val oyente: () -> Unit = { activity.runOnUiThread { version++ } }
            // The same lambda instance is removed in onDispose, so the listener lives exactly as
            // long as this composition.
            Almacen.oyentes.add(oyente)
            onDispose { Almacen.oyentes.remove(oyente) }
        }

        // Si llega una cita que abrir, se va directo a ella.
        LaunchedEffect(abrirUid) {
            // Clearing abrirUid makes the request one-shot. The key becomes null, the effect
            // reruns and does nothing, and the same uid arriving again later counts as a new
            // change.
            abrirUid?.let { vista = Vista.Detalle(it); abrirUid = null }
        }

        // Si llega un archivo, se añaden sus citas y se pasa a ver la primera.
        LaunchedEffect(importar) {
            // A null key means there is nothing to import. This also covers the first run on
            // initial composition.
            val uri = importar ?: return@LaunchedEffect
            // Reading the file runs on the IO dispatcher; the citas are then added back on the
            // composition's thread. importar is cleared only after the read: clearing it changes this
            // effect's key, which cancels an effect still suspended in the read.
            val recibidos = withContext(Dispatchers.IO) { importarArchivo(activity, uri) }
            importar = null
            // The events are stored one by one after the read. An empty list stores nothing.
            recibidos.forEach { Almacen.recibir(activity, it) }
            // A file with 3 events gives "Añadidas 3 citas del archivo.". A file that cannot be
            // opened or parsed also yields an empty list from importarArchivo, so it gets the same
            // "no events" notice as an empty one.
            nota = if (recibidos.isEmpty())
                "Ese archivo no tiene ninguna cita."
            else
                "Añadidas ${recibidos.size} citas del archivo."
            // After an import, the detail view of the first event in the file opens.
            recibidos.firstOrNull()?.let { vista = Vista.Detalle(it.uid) }
        }

        // Keyed on Unit, so this runs once while Raiz stays in composition, and reads version only
        // at that moment.
        LaunchedEffect(Unit) { sincronizar(activity, version) }

        // Que el botón "atrás" vuelva al inicio, no cierre la app
        if (vista != Vista.Inicio) BackHandler { vista = Vista.Inicio }

        // The content box takes the height that is left, through weight(1f), so the bottom bar
        // keeps its own size when it is shown.
        Column(Modifier.fillMaxSize()) {
            Box(Modifier.weight(1f)) {
                // Binding vista to v lets the Detalle and Editar branches smart-cast and read
                // their fields.
                when (val v = vista) {
                    Vista.Inicio -> when (pestana) {
                        0 -> PantallaMes(
                            activity, version, nota,
                            ir = { vista = it },
                        )
                        1 -> PantallaProximo(activity, version,
                            ir = { vista = it },
                        )
                        else -> PantallaCuenta(activity)
                    }
                    is Vista.Detalle -> PantallaDetalle(
                        activity, v.uid, version,
                        volver = { vista = Vista.Inicio },
                        ir = { vista = it },
                    )
                    is Vista.Editar -> PantallaEditar(
                        activity, v.e, v.nuevo,
                        onVolver = { vista = Vista.Inicio },
                        alGuardar = { vista = Vista.Detalle(it) },
                    )
                }
            }

            // The tab bar appears only on Inicio. Detail and edit views take the whole height and
            // rely on their own back actions and the BackHandler.
            if (vista == Vista.Inicio) {
                BarraVigia(
                    items = listOf(
                        Icons.Rounded.CalendarMonth to "Calendario",
                        Icons.Rounded.ViewAgenda to "Próximo",
                        Icons.Rounded.ManageAccounts to "Cuenta",
                    ),
                    seleccion = pestana,
                    onElegir = { pestana = it },
                )
            }
        }
    }
}

/**
 * Locale used for month names in fmt and for title-casing in mayus.
 */
private val ES = Locale("es", "ES")
/**
 * Palette for Inicial. The index is chosen from the name's hash, so the same name always gets the
 * same color.
 */
private val coloresAvatar = listOf(
    Color(0xFF5EEAD4), Color(0xFF60A5FA), Color(0xFFF472B6), Color(0xFFFBBF24),
    Color(0xFFA78BFA), Color(0xFF34D399), Color(0xFFFB923C)
)

/**
 * Builds a new formatter on every call and formats in the device's default time zone. For example,
 * fmt("HH:mm", ms) gives the local hour and minute.
 */
internal fun fmt(p: String, ms: Long) = SimpleDateFormat(p, ES).format(Date(ms))
/**
 * The Calendar uses the default time zone, so every day computed below is a local calendar day.
 */
internal fun cal(ms: Long) = Calendar.getInstance().apply { timeInMillis = ms }
/**
 * Local midnight at the start of the day containing ms.
 */
internal fun inicioDia(ms: Long) = cal(ms).apply {
    set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
}.timeInMillis
/**
 * Compares local day starts. So 23:59 and 00:01 of the next day are different days, even though
 * they are two minutes apart.
 */
internal fun mismoDia(a: Long, b: Long) = inicioDia(a) == inicioDia(b)
internal fun mayus(s: String) = s.replaceFirstChar { it.titlecase(ES) }

// An all-day event's end is exclusive, so its last covered instant is one millisecond earlier.
internal fun enDia(e: Evento, dia: Long): Boolean {
    // i is local midnight of dia and f is 24 hours later. The event matches if it starts before f
    // and its last covered instant is at or after i.
    val i = inicioDia(dia); val f = i + 86_400_000L
    // An all-day event from midnight of day D to midnight of D+1 ends at 23:59:59.999 of D, so it
    // does not show on D+1. A timed event whose fin is before inicio is treated as ending at
    // inicio, so a zero-length task still shows on its own day.
    val fin = if (e.todoElDia) maxOf(e.fin, e.inicio + 1) - 1 else maxOf(e.fin, e.inicio)
    // For a 10:00–11:00 event on day D: for D, inicio < f and fin >= i, so it matches. For D+1,
    // fin is before that day's midnight, so it does not.
    return e.inicio < f && fin >= i
}

/**
 * colorTipo, iconoTipo and nombreTipo share the keys "reunion" and "tarea". Any other string,
 * including an empty one, falls into the plain event case.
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

/**
 * Unknown types are labelled "Cita", which matches the fallback color and icon.
 */
fun nombreTipo(t: String) = when (t) { "reunion" -> "Reunión"; "tarea" -> "Tarea"; else -> "Cita" }

/**
 * Draws a Monday-first grid for the month containing mes. The arrows pass a timestamp in the
 * previous or next month to alCambiarMes, and tapping a day passes that day to alElegir.
 */
@Composable
fun MesVigia(mes: Long, seleccion: Long, eventos: List<Evento>, alCambiarMes: (Long) -> Unit, alElegir: (Long) -> Unit) {
    // Only the day of month is changed, so base and every day derived from it keep the time of day
    // of mes.
    val base = cal(mes).apply { set(Calendar.DAY_OF_MONTH, 1) }
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(panel).border(1.dp, borde, RoundedCornerShape(22.dp)).padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Moving from day 1 never gets clamped, because every month has a day 1. The result is
            // always the first of the neighbouring month.
            BotonRedondo(Icons.Rounded.ChevronLeft, "Mes anterior", tam = 36.dp) { alCambiarMes(cal(base.timeInMillis).apply { add(Calendar.MONTH, -1) }.timeInMillis) }
            Text(mayus(fmt("MMMM yyyy", base.timeInMillis)), Modifier.weight(1f), fontSize = 17.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            BotonRedondo(Icons.Rounded.ChevronRight, "Mes siguiente", tam = 36.dp) { alCambiarMes(cal(base.timeInMillis).apply { add(Calendar.MONTH, 1) }.timeInMillis) }
        }
        Spacer(Modifier.height(8.dp))
        Row(Modifier.fillMaxWidth()) {
            // Weekday initials in Spanish, Monday first, which matches the huecos offset below.
            listOf("L", "M", "X", "J", "V", "S", "D").forEach { Text(it, Modifier.weight(1f), color = suave, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center) }
        }
        // Celdas vacías antes del día 1, con la semana empezando en lunes
        val huecos = (base.get(Calendar.DAY_OF_WEEK) + 5) % 7
        val dias = base.getActualMaximum(Calendar.DAY_OF_MONTH)
        // Read once per composition, so the "today" outline moves only when the grid recomposes.
        val hoy = System.currentTimeMillis()
        // DAY_OF_WEEK runs from Sunday=1 to Saturday=7. A month starting on Sunday gives huecos
        // (1+5)%7 = 6, and with 31 days needs (6+31+6)/7 = 6 rows. A month starting on Monday
        // gives 0 blanks.
        val filas = (huecos + dias + 6) / 7
        repeat(filas) { fila ->
            Row(Modifier.fillMaxWidth()) {
                repeat(7) { col ->
                    val numero = fila * 7 + col - huecos + 1
                    Box(Modifier.weight(1f).height(46.dp), contentAlignment = Alignment.Center) {
                        // numero is fila*7+col-huecos+1. With huecos 6, row 0 column 6 is day 1,
                        // and the cells before it give 0 or less. Empty cells keep their 46 dp
                        // height, so all rows are the same size.
                        if (numero in 1..dias) {
                            val dia = cal(base.timeInMillis).apply { set(Calendar.DAY_OF_MONTH, numero) }.timeInMillis
                            val sel = mismoDia(dia, seleccion); val esHoy = mismoDia(dia, hoy)
                            // The whole event list is filtered for every cell, so the cost per
                            // month is cells times events.
                            val conEventos = eventos.filter { enDia(it, dia) }
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                // The selection fill takes priority over today's outline. A
                                // selected today shows only the fill.
                                Box(Modifier.size(34.dp).clip(CircleShape).let { if (sel) it.background(turquesa, CircleShape) else if (esHoy) it.border(1.5.dp, turquesa, CircleShape) else it }
                                    .clickable { alElegir(dia) }, contentAlignment = Alignment.Center) {
                                    // Columns 5 and 6 are Saturday and Sunday, drawn in the dimmed
                                    // color unless selected.
                                    Text(numero.toString(), color = if (sel) sobreTurquesa else if (col >= 5) suave else texto, fontSize = 14.sp, fontWeight = if (sel || esHoy) FontWeight.Bold else FontWeight.Medium)
                                }
                                Row(Modifier.height(6.dp), horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically) {
                                    // At most three dots, one per distinct type, in the order the
                                    // types first appear in eventos.
                                    conEventos.map { it.tipo }.distinct().take(3).forEach { Box(Modifier.size(4.dp).background(colorTipo(it), CircleShape)) }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Un evento nuevo en un día concreto, con una hora razonable por defecto. */
internal fun nuevoEn(dia: Long, tipo: String): Evento {
    // Only the hour of the current time is used, and only when dia is today.
    val ahora = cal(System.currentTimeMillis())
    val ini = cal(dia)
    // Próxima hora en punto si el día es hoy (como mucho las 23:00); si no, las 10:00.
    val hoyEs = mismoDia(dia, ahora.timeInMillis)
    // Created today at 14:35, the event starts at 15:00. At 23:20 the hour would be 24, which is
    // capped to 23, so it starts at 23:00 today, a time already past. Any other day starts at
    // 10:00.
    ini.set(Calendar.HOUR_OF_DAY, if (hoyEs) (ahora.get(Calendar.HOUR_OF_DAY) + 1).coerceAtMost(23) else 10)
    ini.set(Calendar.MINUTE, 0); ini.set(Calendar.SECOND, 0); ini.set(Calendar.MILLISECOND, 0)
    val inicio = ini.timeInMillis
    // Tasks have zero length (fin equals inicio). Other types last one hour.
    val fin = inicio + if (tipo == "tarea") 0L else 3_600_000L
    // Non-tasks get a 15-minute reminder. Tasks get 0, which textoAviso shows as "a la hora".
    // Fields not given take Evento's defaults.
    return Evento(
        tipo = tipo,
        inicio = inicio,
        fin = fin,
        // Las reuniones llevan ya su enlace de videollamada.
        video = if (tipo == "reunion") Evento.enlaceVideo() else "",
        aviso = if (tipo == "tarea") 0 else 15
    )
}

/**
 * Row for one event. Tapping the row calls alPulsar, while the quick button on the right acts
 * directly without leaving the list.
 */
@Composable
internal fun FilaEvento(act: Activity, e: Evento, alPulsar: () -> Unit) {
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
            if (e.todoElDia) {
                Text("Todo\nel día", color = suave, fontSize = 12.sp, lineHeight = 14.sp)
            } else {
                Text(fmt("HH:mm", e.inicio), fontSize = 15.sp, fontWeight = FontWeight.Bold)
                // The end time is shown only for non-tasks whose end is after their start.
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
            // A blank title shows a placeholder. Done tasks are struck through.
            Text(
                text = e.titulo.ifBlank { "(sin título)" },
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                textDecoration = if (e.esTarea && e.hecha) TextDecoration.LineThrough else null,
            )
            // A meeting with a place and 2 attendees gives "Reunión · <lugar> · 2 invitados". An
            // empty lugar, no attendees or an empty de each drop their part.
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
            // The video link takes precedence, so a task that has a link shows the join button
            // instead of the done toggle.
            BotonRedondo(
                Icons.Rounded.Videocam, "Unirse", 38.dp,
                azulVigia.copy(alpha = 0.18f), azulVigia, null,
            ) { unirse(act, e) }
        } else if (e.esTarea) {
            // The row holds no state of its own, so the new icon appears only when the caller
            // recomposes with the updated event.
            BotonRedondo(
                if (e.hecha) Icons.Rounded.CheckCircle else Icons.Rounded.RadioButtonUnchecked,
                "Hecha", 38.dp,
                Color.Transparent, if (e.hecha) verde else suave, null,
            ) { Almacen.guardar(act, e.copy(hecha = !e.hecha)) }
        }
    }
}

/** Las citas del archivo .ics que nos mandan abrir; ninguna si no se puede leer. */
fun importarArchivo(act: Activity, uri: Uri): List<Evento> = runCatching {
    // The !! turns a null stream into an exception. runCatching then turns it, like read or parse
    // errors, into an empty list. The whole file is read into memory and decoded as UTF-8 before
    // parsing, and use closes the stream.
    act.contentResolver.openInputStream(uri)!!.use { Ics.leer(it.readBytes().toString(Charsets.UTF_8)) }
}.getOrDefault(emptyList())

private fun notaActual(nota: MutableState<String>) = nota.value

/**
 * Tries both channels. invitarPorVigia reports whether it sent anything, and invitarPorCorreo
 * returns how many were mailed.
 */
internal fun accionInvitar(act: Activity, e: Evento, nota: MutableState<String?>) {
    val vigia = Familia.invitarPorVigia(act, e)
    val correo = Familia.invitarPorCorreo(act, e)
    val partes = listOfNotNull(
        if (vigia) "Mandando por Vigía (cifrada) a los que tienen número." else null,
        if (correo > 0) "Mandando por correo a $correo." else null
    )
    // If the first channel sent and mail reached 2 people, both sentences are joined with a space.
    // If neither sent, the notice explains which apps are needed instead.
    pantallaDetalleSetNota(nota, if (partes.isEmpty()) "Para mandar invitaciones instala Vigía Teléfono (cifradas) o Vigía Correo." else partes.joinToString(" "))
}

internal fun accionIre(act: Activity, e: Evento, nota: MutableState<String?>) {
    // The event is stored through Almacen.guardar and the notice is set, while the screen stays
    // open.
    Almacen.guardar(act, e.copy(notas = e.notas))
    pantallaDetalleSetNota(nota, "Apuntado: irás.")
}

internal fun accionNoIre(act: Activity, e: Evento, volver: () -> Unit) {
    // Declining deletes the event and then leaves the detail screen, since there is nothing left
    // to show.
    Almacen.borrar(act, e); volver()
}

internal fun accionTarea(act: Activity, e: Evento, volver: () -> Unit) {
    // Flips hecha, stores the copy, and leaves the screen.
    Almacen.guardar(act, e.copy(hecha = !e.hecha)); volver()
}

/**
 * Shared by the detail actions to show their result on the detail screen.
 */
private fun pantallaDetalleSetNota(nota: MutableState<String?>, texto: String) { nota.value = texto }

/** Nombre de una persona por su número, segun tu agenda; si no lo encuentra, el número. */
internal fun quien(act: Activity, numero: String): String {
    // Se comparan solo los últimos 9 dígitos, sin prefijos ni separadores
    val ultimos = numero.filter { it.isDigit() }.takeLast(9)
    // A number with a country prefix and separators matches a contact stored without them, as long
    // as the last nine digits agree. Numbers shorter than nine digits are compared whole. The
    // first matching contact wins, and with no match the input comes back unchanged.
    return AgendaVigia.todos(act)
        .firstOrNull { c -> c.telefonos.any { it.filter(Char::isDigit).takeLast(9) == ultimos } }
        ?.nombre ?: numero
}

@Composable
internal fun Dato(icono: ImageVector, texto: String) {
    // Top alignment keeps the icon next to the first line when the text wraps.
    Row(verticalAlignment = Alignment.Top) {
        Icon(icono, null, Modifier.size(20.dp), tint = suave)
        Spacer(Modifier.width(12.dp))
        Text(texto, fontSize = 15.sp)
    }
}

/**
 * For example, 0 or any negative gives "a la hora", 45 gives "45 min antes", and 1440 gives "1 día
 * antes". Integer division drops remainders, so 90 gives "1 h antes".
 */
fun textoAviso(m: Int): String = when {
    m <= 0 -> "a la hora"
    m < 60 -> "$m min antes"
    m < 1440 -> "${m / 60} h antes"
    else -> "${m / 1440} día antes"
}

@Composable
fun PantallaCuenta(activity: Activity) {
    val scope = rememberCoroutineScope()
    // Starts from the stored status. remember keeps it across recompositions until a sync replaces
    // it.
    val cuantos = remember { mutableStateOf(Sincro.ultimo(activity)) }
    val msg = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // Held as state so the contacts row can be redrawn after its button is pressed.
    var leerOk by remember { mutableStateOf(AgendaVigia.puedeLeerMovil(activity)) }
    val alarmMgr = activity.getSystemService(AlarmManager::class.java)

    // The busy flag blocks a second sync from starting while one is still running.
    fun sincronizar() {
        if (busy.value) return
        // The scope belongs to this composable; leaving the screen cancels the sync.
        pantallaCuentaSincronizar(scope, busy, msg, cuantos, activity)
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        // The linked state is read on every composition, so the header follows it whenever the
        // screen redraws.
        CabeceraVigia(
            "Calendario", if (CuentaPluma.vinculada(activity)) "Pluma ID conectado" else "Sin Pluma ID",
            cifrado = CuentaPluma.vinculada(activity)
        )
        Column(Modifier.padding(horizontal = 16.dp)) {
            TarjetaPluma(
                act = activity,
                queGuarda = "Tus citas, reuniones y tareas se guardan cifradas en tu cuenta y salen también en Vigía Correo del PC.",
                estado = cuantos.value,
                ocupado = busy.value,
                error = msg.value,
                alSincronizar = { sincronizar() }
            )
            // Permisos: contactos para invitar y avisos exactos para los recordatorios.
            Tarjeta("Permisos") {
                // Asks with request code 2, then rereads the permission.
                FilaPermiso("Contactos", "Para invitar a tus contactos y reconocer quién te invita.", leerOk, "Permitir") {
                    activity.requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS), 2)
                    leerOk = AgendaVigia.puedeLeerMovil(activity)
                    com.talvevex.vigia.nube.AgendaVigia.olvidar()
                }
                // The exact-alarm row exists only from Android 12 (S), where
                // canScheduleExactAlarms is available. A null AlarmManager counts as not allowed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val puedeExactos = alarmMgr?.canScheduleExactAlarms() == true
                    FilaPermiso("Avisos a su hora", "Para que el aviso de una cita llegue en el minuto justo.", puedeExactos, "Permitir") {
                        // Opens the system screen for this package. If startActivity throws, the
                        // exception is swallowed and the tap does nothing.
                        try {
                            activity.startActivity(
                                Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:${activity.packageName}"))
                            )
                        } catch (e: Exception) {}
                    }
                }
            }
            Tarjeta("Cómo viajan las reuniones") {
                Text("La reunión en tu sobrecito",
                    color = fondo, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(bottom = 4.dp))
                Text("Cuando mandas una \"reunión virtual\", no se crea nada. La emites en un sobrecito cifrado que solo quienes invitaste pueden abrir — viaja por el mensajero, el administrador te cobra lo que use, y en el correo la ve solo quien entra en la \"reunión tapadita\", apenas pasa el aviso por Clave Viva.")
            }
            TarjetaFamilia()
            // Versión
            Text("Vigía Calendario ${App.version(activity)}",
                color = suave, fontSize = 12.sp,
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 12.dp))
        }
    }
}

/** Lanza una sincronización en segundo plano y refleja el estado en pantalla. */
private fun pantallaCuentaSincronizar(
    scope: CoroutineScope,
    ocupadoState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    estadoState: MutableState<String?>,
    ctx: Activity,
) {
    // State is set synchronously before launching, so the card shows busy and the "Sincronizando…"
    // status in the same frame as the tap.
    pantallaCuentaSetOcupado(ocupadoState, true)
    pantallaCuentaSetError(errorState, null)
    pantallaCuentaSetEstado(estadoState, "Sincronizando…")
    scope.launch {
        // The sync runs on the IO dispatcher, and any exception is captured in the Result. The
        // writes after this line resume on the scope's dispatcher.
        val r = withContext(Dispatchers.IO) { runCatching { Sincro.sincronizar(ctx) } }
        // Busy is cleared whether the sync succeeded or failed. The error text is the exception's
        // message, which may be null.
        pantallaCuentaSetOcupado(ocupadoState, false)
        r.onFailure { pantallaCuentaSetError(errorState, it.message) }
        // The status is reloaded from Sincro.ultimo in both outcomes, replacing "Sincronizando…".
        pantallaCuentaSetEstado(estadoState, Sincro.ultimo(ctx))
    }
}

private fun pantallaCuentaSetOcupado(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun pantallaCuentaSetError(s: MutableState<String?>, v: String?) { s.value = v }
private fun pantallaCuentaSetEstado(s: MutableState<String?>, v: String?) { s.value = v }

/** Barra superior de una pantalla con botón Atrás y acciones. */
@Composable
internal fun BarraArriba(
    titulo: String,
    alVolver: () -> Unit,
    acciones: @Composable RowScope.() -> Unit = {},
) {
    // The title takes the remaining width and ellipsizes, so the back button and the actions
    // always keep their space.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BotonRedondo(Icons.Rounded.ArrowBack, "Volver", onClick = { alVolver() })
        Spacer(Modifier.width(12.dp))
        Text(titulo, fontSize = 17.sp, fontWeight = FontWeight.Bold, maxLines = 1,
            overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            acciones()
        }
    }
}

/** Campo de texto con etiqueta y el estilo de la app. */
@Composable
internal fun CampoVigia(valor: String, alCambiar: (String) -> Unit, etiqueta: String, uniLinea: Boolean = true) {
    // With uniLinea false the field wraps and starts at four lines tall. Otherwise it stays on a
    // single line.
    OutlinedTextField(
        value = valor, onValueChange = alCambiar, label = { Text(etiqueta) },
        singleLine = uniLinea, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp),
        minLines = if (uniLinea) 1 else 4,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = panel, unfocusedContainerColor = panel,
            focusedBorderColor = turquesa, unfocusedBorderColor = borde,
        )
    )
}

// Círculo con la inicial, de color estable según el texto.
@Composable
fun Inicial(nombre: String, tamano: Int = 38) {
    // Lowercasing gives "Ana" and "ana" the same color.
    val clave = nombre.lowercase()
    // Masking with 0x7fffffff clears the sign bit of the hash, so the index is never negative,
    // even for hashes where abs would stay negative.
    val color = coloresAvatar[(clave.hashCode() and 0x7fffffff) % coloresAvatar.size]
    Box(
        modifier = Modifier.size(tamano.dp).background(color.copy(alpha = 0.18f), CircleShape)
            .border(1.dp, color.copy(alpha = 0.5f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // Shows the first character after trimming, uppercased. A blank name shows "?". The size
        // is tamano/2.4, so the default 38 gives about 15.8 sp.
        Text(
            nombre.trim().firstOrNull()?.toString()?.uppercase() ?: "?",
            color = color, fontSize = (tamano / 2.4).sp, fontWeight = FontWeight.Bold,
        )
    }
}
