/*
 * Shows the screen for the main call that Llamadas reports and sends the user's taps back to
 * Llamadas. Pantalla reads Llamadas.cambios, so it recomposes on every call change, and it
 * finishes the activity shortly after no main call is left. LlamadaEnCurso builds everything about
 * the current number: the contact, the identity (taken from the cache first, then from the lookups
 * in identificarLlamada), the photo or logo, the risk and the timer. A single hoja string chooses
 * which dialog is open. The package helpers call back into identificar, identificarIa and
 * fotoGrande.
 */
package com.talvevex.vigia.telefono

import android.content.ContentUris
import android.graphics.BitmapFactory
import android.os.Bundle
import android.provider.ContactsContract
import android.telecom.Call
import android.telecom.TelecomManager
import android.telephony.TelephonyManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CallMerge
import androidx.compose.material.icons.rounded.MicOff
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.SwapCalls
import androidx.compose.material.icons.rounded.VolumeUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvevex.vigia.comun.Agenda
import com.talvevex.vigia.comun.Avatar
import com.talvevex.vigia.comun.Bloqueados
import com.talvevex.vigia.comun.BotonRedondo
import com.talvevex.vigia.comun.Identidad
import com.talvevex.vigia.comun.Identificador
import com.talvevex.vigia.comun.Spam
import com.talvevex.vigia.comun.TemaVigia
import com.talvevex.vigia.comun.ambar
import com.talvevex.vigia.comun.estafas.Numeros
import com.talvevex.vigia.comun.panel
import com.talvevex.vigia.comun.rojo
import com.talvevex.vigia.comun.sobreTurquesa
import com.talvevex.vigia.comun.suave
import com.talvevex.vigia.comun.texto
import com.talvevex.vigia.comun.turquesa
import java.util.Calendar

/**
 * La pantalla de llamada de Vigía Teléfono: quién llama (contacto, o lo que sabe el identificador, con su foto o
 * logo), el riesgo, el aviso de 2G, y las órdenes de [Llamadas]: contestar, rechazar (también con un mensaje),
 * colgar, espera, cambiar, unir, silencio y altavoz; y marcar el número como spam o silenciarlo. La abre
 * [ServicioLlamada] con cada llamada y se cierra sola cuando ya no queda ninguna.
 */
class LlamadaActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content is set only once. Later updates come from recomposition, which starts because
        // Pantalla reads Llamadas.cambios.
        setContent { TemaVigia { Pantalla() } }
    }

    /** Quién es [num] según el identificador de llamadas (la caché o el servidor). */
    suspend fun identificar(num: String): Identidad? = ConsultaLlamada(this, num)()

    /** Segunda búsqueda, sin caché: para entonces el servidor puede tener ya la opinión de la IA. */
    suspend fun identificarIa(num: String): Identidad? = ConsultaLlamadaActivada(this, num)()

    /** La foto grande del contacto [idContacto] (o su miniatura), o null. */
    fun fotoGrande(idContacto: Long?): ImageBitmap? = idContacto?.let { id ->
        runCatching {
            // The true argument asks for the high-resolution photo. runCatching turns any failure
            // into null, as does a stream or decode that yields null.
            ContactsContract.Contacts.openContactPhotoInputStream(contentResolver,
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id), true)
                ?.use { BitmapFactory.decodeStream(it)?.asImageBitmap() }
        }.getOrNull()
    }

    /** ¿Va la voz por una red 2G (GSM, GPRS, EDGE, CDMA, iDEN)? */
    fun llamadaEn2G(): Boolean = try {
        // A missing TelephonyManager gives null, which is not in the set, so the result is false.
        // The set also holds 1xRTT.
        getSystemService(TelephonyManager::class.java)?.voiceNetworkType in setOf(
            TelephonyManager.NETWORK_TYPE_GSM, TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE,
            TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_1xRTT, TelephonyManager.NETWORK_TYPE_IDEN)
    } catch (_: SecurityException) { false }

    /** Minutos de aquí a las 8 de la mañana siguiente. */
    private fun hastaLas8(): Int {
        // At 22:30 the 08:00 of the same day is not after now, so a day is added, giving 570
        // minutes. At 07:00 it gives 60. At exactly 08:00:00 it gives 1440.
        val ahora = Calendar.getInstance()
        // Only hour, minute and second are set, so the clone keeps the milliseconds of ahora, and
        // the difference is whole seconds.
        val ocho = (ahora.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, 8); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0)
            if (!after(ahora)) add(Calendar.DAY_OF_YEAR, 1)
        }
        // Integer division truncates, so 59 minutes 30 seconds becomes 59.
        return ((ocho.timeInMillis - ahora.timeInMillis) / 60_000).toInt()
    }

    @Composable
    private fun Pantalla() {
        // Compose no ve por dentro los Call: cada cambio sube este contador y la pantalla los vuelve a leer.
        Llamadas.cambios
        val c = Llamadas.principal()
        // The key is c, so the effect restarts whenever the main call changes. A null call starts
        // the 900 ms wait before closing.
        LaunchedEffect(c) { cerrarSinLlamada(c, this@LlamadaActivity) }
        // When there is no call, nothing is drawn while that wait runs.
        if (c != null) LlamadaEnCurso(c)
    }

    @Composable
    private fun LlamadaEnCurso(c: Call) {
        val num = Llamadas.numero(c)
        val estado = Llamadas.estado(c)
        val conferencia = Llamadas.esConferencia(c)
        // Keyed on num, so the contact, the identity and the searching flag all reset when the
        // number shown changes, for example after swapping calls.
        val quien = remember(num) { Agenda.quien(this, num) }
        // Starts from the cached identity. If the cache already has one, identificarLlamada skips
        // its first lookup.
        val identidad = remember(num) { mutableStateOf(Identificador.enCache(this, num)) }
        val buscando = remember(num) { mutableStateOf(false) }
        // Conferences are never identified.
        LaunchedEffect(num) { if (!conferencia) identificarLlamada(quien, num, this@LlamadaActivity, identidad, buscando) }
        // The photo reloads only when the contact id changes. A null id yields null without any
        // IO.
        val foto by produceState<ImageBitmap?>(null, quien.idContacto) { cargarFoto(quien.idContacto, this@LlamadaActivity) }
        // Keyed on identidad.value as well, so the logo loads once a lookup brings an identity
        // with logo set.
        val logo by produceState<ImageBitmap?>(null, num, identidad.value) {
            cargarLogo(quien.idContacto, num, identidad, this@LlamadaActivity)
        }
        val esContacto = quien.idContacto != null
        // The risk is evaluated again when the number or the identity changes. It combines the
        // number's own verdict and the block list with the identity.
        val riesgo = remember(num, identidad.value) {
            Identificador.ajustar(Numeros.evaluar(num, esContacto, Bloqueados.estaBloqueado(this, num)), identidad.value, esContacto)
        }
        // There is no key, so this is worked out once while this composable stays in composition
        // and does not follow later network changes.
        val en2G = remember { llamadaVaPor2G(this) }
        // This holds the current time for the call timer. cronometroLoop updates it and is
        // launched once for the life of this composable.
        val ahora = remember { mutableLongStateOf(System.currentTimeMillis()) }
        LaunchedEffect(Unit) { cronometroLoop(ahora) }
        // null means no dialog. "mensaje", "silenciar" and "spam" pick the dialog in the when
        // below.
        var hoja by remember { mutableStateOf<String?>(null) }
        val otra = Llamadas.otra(c)
        val id = identidad.value
        // Order of preference: the conference label, then the contact's name, then the
        // identifier's name, then the number, and "Número oculto" when the number is blank.
        val nombre = if (conferencia) "Conferencia" else quien.visible ?: id?.nombre ?: num.ifBlank { "Número oculto" }

        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // For example, 125 400 ms since connecting gives 125 s, shown as "2:05". The coerce
            // keeps the timer from going negative when ahora is older than the connect time.
            val segundos = ((ahora.longValue - c.details.connectTimeMillis) / 1000).coerceAtLeast(0)
            Text(when (estado) {
                Call.STATE_RINGING -> "Llamada entrante"
                Call.STATE_DIALING, Call.STATE_CONNECTING, Call.STATE_SELECT_PHONE_ACCOUNT -> "Llamando…"
                Call.STATE_HOLDING -> "En espera"
                Call.STATE_ACTIVE -> "%d:%02d".format(segundos / 60, segundos % 60)
                else -> "Llamada terminada"
            }, color = suave, fontSize = 16.sp)
            // The contact photo comes before the logo. The Avatar appears only when neither
            // exists, and it is drawn strongly for identities marked as scams.
            val imagen = foto ?: logo
            if (imagen != null) Image(imagen, nombre, Modifier.size(120.dp).clip(CircleShape))
            else Avatar(nombre, quien.foto, 120.dp, fuertemente = id?.esEstafa == true)
            // The name turns red only for a scam identity that is not a contact.
            Text(nombre, fontSize = 28.sp, fontWeight = FontWeight.Bold, color = if (id?.esEstafa == true && !esContacto) rojo else texto)
            if (conferencia) Llamadas.participantes(c).forEach { p ->
                Text(Llamadas.numero(p).let { Agenda.nombre(this@LlamadaActivity, it) ?: it }, color = suave, fontSize = 16.sp)
            } else {
                // The number gets its own line only when the name shown is something else.
                if (nombre != num && num.isNotBlank()) Text(num, color = suave, fontSize = 16.sp)
                // What the identifier found is shown only for non-contacts, so a contact's own
                // data is never mixed with lookup results.
                if (!esContacto && id != null) {
                    id.fuente?.let { Text(it, color = suave, fontSize = 14.sp) }
                    if (id.esEstafa) Text("⚠ ${id.avisosEstafa} avisos de estafa", color = rojo, fontSize = 15.sp)
                    id.opinionIA?.let { Text(it, color = ambar, fontSize = 14.sp) }
                }
                Spam.etiqueta(this@LlamadaActivity, num)?.let { Text(it, color = ambar, fontSize = 14.sp) }
                if (buscando.value) Text("Buscando quién es…", color = suave, fontSize = 14.sp)
                // Contacts never see the risk notice.
                if (!esContacto) AvisoRiesgo(riesgo)
            }
            if (en2G) Text("⚠ Esta llamada va por 2G: se puede escuchar y el número se falsifica con facilidad. No des datos personales.",
                color = ambar, fontSize = 14.sp)
            otra?.let { o -> Text("En espera: " + Llamadas.numero(o).let { Agenda.nombre(this@LlamadaActivity, it) ?: it.ifBlank { "Número oculto" } },
                color = suave, fontSize = 14.sp) }
            Spacer(Modifier.height(12.dp))

            // A ringing call offers only reject and answer. Every other state gets the in-call
            // controls and hang up.
            if (estado == Call.STATE_RINGING) {
                Row(horizontalArrangement = Arrangement.spacedBy(48.dp)) {
                    BotonLlamada(true, "Rechazar") { Llamadas.rechazar(c) }
                    BotonLlamada(false, "Contestar", latido = true) { Llamadas.contestar(c) }
                }
                // Rejecting with a message needs a visible number to reply to.
                if (num.isNotBlank()) TextButton(onClick = { hoja = "mensaje" }, content = { LlamadaActivityLambdas.textoRechazarConMensaje() })
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    // Each button is lit according to the state Llamadas reports, read again on
                    // each recomposition.
                    Accion(Icons.Rounded.MicOff, "Silenciar micro", Llamadas.audio?.isMuted == true) { Llamadas.silencio() }
                    Accion(Icons.Rounded.VolumeUp, "Altavoz", Llamadas.enAltavoz()) { Llamadas.altavoz() }
                    if (Llamadas.puedeEspera(c)) Accion(Icons.Rounded.Pause, "Espera", estado == Call.STATE_HOLDING) { Llamadas.espera(c) }
                }
                // The swap and merge row appears only while there is a second call.
                if (otra != null) Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    Accion(Icons.Rounded.SwapCalls, "Cambiar", false) { Llamadas.cambiar() }
                    if (Llamadas.puedeUnir(c, otra)) Accion(Icons.Rounded.CallMerge, "Unir", false) { Llamadas.unir(c, otra) }
                }
                BotonLlamada(true, "Colgar") { Llamadas.colgar(c) }
            }
            // Silencing and spam marking are offered only for a visible number that is not a
            // conference and not a contact.
            if (num.isNotBlank() && !conferencia && !esContacto) Row {
                TextButton(onClick = { hoja = "silenciar" }, content = { LlamadaActivityLambdas.textoSilenciarLlamadas() })
                TextButton(onClick = { hoja = "spam" }, content = { LlamadaActivityLambdas.textoQueEsLlamada() })
            }
        }

        // Each dialog action calls cerrar before acting, so the dialog closes even if the call
        // changes right after.
        val cerrar = { hoja = null }
        when (hoja) {
            "mensaje" -> {
                // This is remembered inside the branch, so the typed text is dropped when the
                // dialog closes and starts empty the next time.
                val propio = remember { mutableStateOf("") }
                AlertDialog(onDismissRequest = cerrar, confirmButton = LlamadaActivityLambdas.sinConfirmarMensaje,
                    dismissButton = { HojaMensajeBotonCerrar(cerrar) }, title = LlamadaActivityLambdas.textoRechazarConMensaje,
                    text = { HojaMensajeContenido({ t -> cerrar(); Llamadas.rechazarConMensaje(c, t) }, propio) })
            }
            "silenciar" -> AlertDialog(onDismissRequest = cerrar, confirmButton = LlamadaActivityLambdas.sinConfirmarSilenciar,
                dismissButton = { HojaSilenciarBotonCerrar(cerrar) }, title = LlamadaActivityLambdas.textoSilenciarLlamadas,
                text = {
                    HojaSilenciar(hastaLas8()) { min ->
                        cerrar()
                        // min is 60, 180, 10080 or the minutes until 8 the next morning, and it is
                        // computed when the dialog is composed.
                        Molestos.silenciar(this, num, min)
                        // La llamada que suena deja de sonar ya; las próximas las calla FiltroLlamadas.
                        if (estado == Call.STATE_RINGING) runCatching { getSystemService(TelecomManager::class.java)?.silenceRinger() }
                    }
                })
            "spam" -> AlertDialog(onDismissRequest = cerrar, confirmButton = LlamadaActivityLambdas.sinConfirmarSpam,
                dismissButton = { HojaSpamBotonCerrar(cerrar) }, title = LlamadaActivityLambdas.textoQueEsLlamada,
                text = { HojaSpam(elegir = { tipo -> cerrar(); Spam.marcar(this, num, tipo); Llamadas.colgar(c) }) })
        }
    }

    /** Un botón de la llamada en curso, con su nombre debajo; [activo] lo pinta encendido. */
    @Composable
    private fun Accion(icono: ImageVector, textoBoton: String, activo: Boolean, onClick: () -> Unit) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // Active buttons use turquesa with the matching tint. Inactive ones use the panel
            // background and text colours.
            BotonRedondo(icono, textoBoton, 64.dp, fondo = if (activo) turquesa else panel, tinte = if (activo) sobreTurquesa else texto, onClick = onClick)
            Text(textoBoton, color = suave, fontSize = 13.sp)
        }
    }
}
