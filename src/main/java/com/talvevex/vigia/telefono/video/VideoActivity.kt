/*
 * Shows the screen of an encrypted call, plus a dialog for adding another person to it, reading
 * all call state from Videollamada and sending user actions back to it. VideoActivity sets its
 * Compose content once. Pantalla then picks what to draw from Videollamada.fase: remote video or
 * an avatar behind a header, and either the incoming-call buttons or the in-call controls.
 * Renderizador wraps a WebRTC SurfaceViewRenderer built on Motor's shared EGL context and hands it
 * to a callback that attaches it to a track and returns the matching detach step. Answering goes
 * through contestar, which first requests any missing microphone or camera permission and resumes
 * through the callback held in pendiente. When the phase returns to LIBRE the activity finishes
 * itself.
 */
package com.talvevex.vigia.telefono.video

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Hearing
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.ui.graphics.Color
import androidx.core.content.ContextCompat
import com.talvevex.vigia.comun.BotonRedondo
import com.talvevex.vigia.comun.Pildora
import com.talvevex.vigia.comun.TemaVigia
import com.talvevex.vigia.comun.fondo
import com.talvevex.vigia.comun.verde
import com.talvevex.vigia.telefono.BotonLlamada
import kotlinx.coroutines.delay

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

import com.talvevex.vigia.comun.Avatar
import com.talvevex.vigia.comun.panel
import com.talvevex.vigia.comun.panel2
import com.talvevex.vigia.comun.rojoColgar
import com.talvevex.vigia.comun.suave
import com.talvevex.vigia.comun.texto
import com.talvevex.vigia.comun.turquesa

import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer

/** Diálogo para añadir a otra persona a la llamada: por texto libre o eligiendo
 *  uno de los contactos con Vigía que aún no están en ella. */
@Composable
fun DialogoAnadirLlamante(
    excluirIds: Set<String>,
    alCerrar: () -> Unit,
    alElegirEnlace: (Enlace) -> Unit,
    alBuscarTexto: (String, (String?) -> Unit) -> Unit,
) {
    val ctx = LocalContext.current
    val disponibles = remember(excluirIds) {
        Enlaces.todos(ctx).filter { it.id !in excluirIds }
    }
    var entrada by remember { mutableStateOf("") }
    var buscando by remember { mutableStateOf(false) }
    // Holds the message returned by the last search; null means nothing to show.
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        // Mientras se busca no se deja cerrar el diálogo.
        onDismissRequest = { if (!buscando) alCerrar() },
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = alCerrar, enabled = !buscando) { Text("Cancelar") }
        },
        title = { Text("A\u00f1adir a la llamada") },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(
                    "Invita a otra persona con Vig\u00eda (cifrado de extremo a extremo).",
                    color = suave,
                    fontSize = 13.sp,
                )
                // Typing clears any earlier error so an old message never sits beside new text,
                // and the field is locked while a search is running.
                OutlinedTextField(
                    value = entrada,
                    onValueChange = { entrada = it; error = null },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !buscando,
                    label = { Text("N\u00famero de tel\u00e9fono") },
                    singleLine = true,
                )
                // Enabled only when idle and the entry has non-whitespace text, so an input of
                // just spaces keeps it disabled; the raw text is passed untouched.
                Button(
                    onClick = {
                        buscando = true
                        error = null
                        // La búsqueda avisa al acabar con el error a mostrar (o null).
                        alBuscarTexto(entrada) { e ->
                            buscando = false
                            error = e
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !buscando && entrada.isNotBlank(),
                ) {
                    Text(if (buscando) "Buscando\u2026" else "Invitar")
                }
                error?.let {
                    Text(it, color = rojoColgar, fontSize = 13.sp)
                }
                // The heading and list appear only when at least one contact remains after the
                // exclusions.
                if (disponibles.isNotEmpty()) {
                    Text(
                        "Contactos con Vig\u00eda",
                        color = suave,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    for (e in disponibles) {
                        // A contact with a blank name is shown by its number instead.
                        val nombre = Videollamada.nombreDe(ctx, e).ifBlank { e.numero }
                        // Rows ignore taps while a search is running, matching the locked field
                        // and buttons.
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(12.dp))
                                .background(panel2)
                                .clickable(enabled = !buscando) { alElegirEnlace(e) }
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Avatar(nombre, null, 34.dp)
                            Spacer(Modifier.width(10.dp))
                            Column(Modifier.weight(1f)) {
                                Text(
                                    nombre,
                                    color = texto,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                                // The number line is skipped when it is blank or when it is
                                // already shown as the name, so a contact named only by its number
                                // is not listed twice.
                                if (e.numero.isNotBlank() && e.numero != nombre) {
                                    Text(e.numero, color = suave, fontSize = 12.sp)
                                }
                            }
                            Icon(Icons.Filled.PersonAdd, null, tint = turquesa)
                        }
                    }
                }
            }
        },
        containerColor = panel,
        titleContentColor = texto,
        textContentColor = texto,
    )
}

/** Vista WebRTC de un vídeo. [enganchar] la conecta a su pista y devuelve
 *  con qué soltarla; al dejar de componerse se suelta y se libera la vista. */
@Composable
fun Renderizador(
    modifier: Modifier,
    mirror: Boolean,
    aspectFill: Boolean,
    zOrderMediaOverlay: Boolean = false,
    enganchar: (SurfaceViewRenderer) -> (() -> Unit),
) {
    val ctx = LocalContext.current
    // Remembered without keys, so aspectFill and zOrderMediaOverlay take effect only when the
    // renderer is first built; callers wrap this in key() to get a fresh renderer when they need
    // one.
    val renderer = remember {
        SurfaceViewRenderer(ctx).apply {
            // Rendering shares Motor's EGL context; the null argument means no renderer event
            // callbacks are registered.
            init(Motor.egl.eglBaseContext, null)
            setEnableHardwareScaler(true)
            setScalingType(
                if (aspectFill) RendererCommon.ScalingType.SCALE_ASPECT_FILL
                else RendererCommon.ScalingType.SCALE_ASPECT_FIT
            )
            // Puts this surface above another SurfaceView in the window, which lets the small
            // local preview sit over the full-screen remote video.
            if (zOrderMediaOverlay) setZOrderMediaOverlay(true)
        }
    }
    // Unlike scaling, mirroring is reapplied on every composition, so it always follows the
    // current argument.
    renderer.setMirror(mirror)
    // enganchar runs once per renderer; on disposal the sink is detached first, so the track stops
    // feeding frames before the renderer is released.
    DisposableEffect(renderer) {
        val quitar = enganchar(renderer)
        onDispose { quitar(); renderer.release() }
    }
    // The factory returns the remembered instance, so the view on screen is the same one the
    // effect attached.
    AndroidView(factory = { renderer }, modifier = modifier)
}

/** La pantalla de la llamada cifrada 1:1: el vídeo del otro, el mío en una esquina, el código y los botones. */
class VideoActivity : ComponentActivity() {

    /**
     * Holds the answer action while the permission dialog is open; it is cleared before use so a
     * repeated result cannot run it twice.
     */
    private var pendiente: ((Boolean) -> Unit)? = null
    private val permisos = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { r ->
        val p = pendiente ?: return@registerForActivityResult
        pendiente = null
        // Sin micrófono no se contesta.
        if (r[Manifest.permission.RECORD_AUDIO] ?: tiene(Manifest.permission.RECORD_AUDIO))
            p(r[Manifest.permission.CAMERA] ?: tiene(Manifest.permission.CAMERA))
    }

    private fun tiene(permiso: String) = ContextCompat.checkSelfPermission(this, permiso) == PackageManager.PERMISSION_GRANTED

    private fun contestar(video: Boolean) {
        // The camera is requested only when video is wanted, and the microphone only when it is
        // not yet granted.
        val pedir = listOfNotNull(Manifest.permission.RECORD_AUDIO.takeIf { !tiene(it) },
            Manifest.permission.CAMERA.takeIf { video && !tiene(it) })
        val accion = { v: Boolean -> Videollamada.contestar(this, v) }
        // With nothing to ask, the call is answered at once, with video only if it was wanted and
        // the camera is granted.
        if (pedir.isEmpty()) accion(video && tiene(Manifest.permission.CAMERA))
        else { pendiente = accion; permisos.launch(pedir.toTypedArray()) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets the call screen appear over the lock screen and wake the display; the flag below
        // keeps the screen on for as long as this window is shown.
        setShowWhenLocked(true); setTurnScreenOn(true)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContent { TemaVigia { Pantalla() } }
    }

    @Composable
    private fun Pantalla() {
        val fase = Videollamada.fase
        // Runs each time the phase changes; reaching LIBRE closes the screen.
        LaunchedEffect(fase) { if (fase == Fase.LIBRE) finish() }
        val e = Videollamada.otro
        val nombre = e?.let { Videollamada.nombreDe(this, it) } ?: ""
        Box(Modifier.fillMaxSize().background(fondo)) {
            val remoto = Videollamada.remoto
            // Remote video is drawn only when a track exists, the call has video and the call is
            // EN_CURSO; in every other case an avatar is shown, using "?" when there is no name.
            if (remoto != null && Videollamada.conVideo && fase == Fase.EN_CURSO) {
                // A new remote track gives a new Renderizador, whose disposal removes the sink
                // from the old track.
                key(remoto) {
                    Renderizador(Modifier.fillMaxSize(), false, true) { r -> remoto.addSink(r); { remoto.removeSink(r) } }
                }
            } else {
                Box(Modifier.fillMaxSize(), Alignment.Center) { Avatar(nombre.ifBlank { "?" }, null, 120.dp) }
            }
            Column(
                Modifier.fillMaxSize().systemBarsPadding().padding(16.dp),
                verticalArrangement = Arrangement.SpaceBetween,
            ) {
                Cabecera(fase, nombre)
                // SONANDO shows answer and reject, TERMINADA shows no buttons, and every other
                // phase shows the in-call controls.
                if (fase == Fase.SONANDO) Entrante() else if (fase != Fase.TERMINADA) Botones()
            }
        }
    }

    @Composable
    private fun Cabecera(fase: Fase, nombre: String) {
        var ahora by remember { mutableLongStateOf(System.currentTimeMillis()) }
        // fase is fixed for each run of the effect, so the loop ticks once a second until a phase
        // change cancels it; each update to ahora redraws the elapsed time.
        LaunchedEffect(fase) { while (fase == Fase.EN_CURSO) { ahora = System.currentTimeMillis(); delay(1000) } }
        val estado = when (fase) {
            Fase.LLAMANDO -> "Llamando…"
            Fase.SONANDO -> if (Videollamada.conVideo) "Videollamada cifrada" else "Llamada cifrada"
            Fase.CONECTANDO -> "Conectando…"
            // Whole seconds since connecting as minutes and zero-padded seconds, for example
            // 125400 ms gives s = 125 and "2:05".
            Fase.EN_CURSO -> ((ahora - Videollamada.conectadoDesde) / 1000).let { s -> "${s / 60}:${"%02d".format(s % 60)}" }
            Fase.TERMINADA -> Videollamada.motivo
            Fase.LIBRE -> ""
        }
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(nombre, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Text(estado, color = texto, fontSize = 15.sp)
            Pildora("Cifrada de extremo a extremo", verde, Icons.Filled.Lock, Color(0x59000000))
            // The safety code and its explanation appear only once Videollamada.codigo is
            // non-empty.
            if (Videollamada.codigo.isNotEmpty()) {
                Text("Código de seguridad: ${Videollamada.codigo}", color = Color.White, fontSize = 18.sp)
                Text("Si los dos veis los mismos 4 emojis, nadie se ha metido en medio.", color = suave, fontSize = 12.sp)
            }
        }
    }

    @Composable
    private fun Entrante() {
        Row(Modifier.fillMaxWidth().padding(bottom = 24.dp), Arrangement.SpaceEvenly, Alignment.Bottom) {
            BotonLlamada(true, "Rechazar") { Videollamada.rechazar(this@VideoActivity) }
            // A voice-only choice is offered only for video calls; contestar may still fall back
            // to voice if the camera is not granted.
            if (Videollamada.conVideo) BotonLlamada(false, "Solo voz") { contestar(false) }
            BotonLlamada(false, if (Videollamada.conVideo) "Con vídeo" else "Contestar", latido = true) {
                contestar(Videollamada.conVideo)
            }
        }
    }

    @Composable
    private fun Botones() {
        Column(horizontalAlignment = Alignment.End) {
            // Mi imagen, pequeña, en la esquina.
            val local = Videollamada.local
            // The preview is keyed on frontal so switching cameras builds a new renderer. It is
            // mirrored only for the front camera, filled to its box, and layered over the remote
            // surface.
            if (local != null && Videollamada.camara) {
                key(local, Videollamada.frontal) {
                    Renderizador(
                        Modifier.width(92.dp).height(130.dp).clip(RoundedCornerShape(18.dp))
                            .border(2.dp, Color(0x99FFFFFF), RoundedCornerShape(18.dp)),
                        Videollamada.frontal, true, true,
                    ) { r -> local.addSink(r); { local.removeSink(r) } }
                }
                Spacer(Modifier.height(10.dp))
            }
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(40.dp)).background(panel.copy(alpha = 0.85f)).padding(10.dp),
                Arrangement.SpaceBetween, Alignment.CenterVertically,
            ) {
                // When muted, the colors swap so the off state stands out.
                BotonRedondo(
                    if (Videollamada.micro) Icons.Filled.Mic else Icons.Filled.MicOff,
                    if (Videollamada.micro) "Silenciar" else "Activar micro", 44.dp,
                    if (Videollamada.micro) panel2 else texto, if (Videollamada.micro) texto else fondo,
                ) { Videollamada.cambiarMicro() }
                // The camera toggle and the camera switch exist only on video calls.
                if (Videollamada.conVideo) {
                    BotonRedondo(
                        if (Videollamada.camara) Icons.Filled.Videocam else Icons.Filled.VideocamOff,
                        if (Videollamada.camara) "Apagar cámara" else "Encender cámara", 44.dp,
                        if (Videollamada.camara) turquesa else panel2, if (Videollamada.camara) fondo else texto,
                    ) { Videollamada.cambiarCamara() }
                    BotonRedondo(Icons.Filled.Cameraswitch, "Girar", 44.dp, panel2) { Videollamada.girar() }
                }
                BotonRedondo(
                    if (Videollamada.altavoz) Icons.AutoMirrored.Filled.VolumeUp else Icons.Filled.Hearing,
                    if (Videollamada.altavoz) "Altavoz" else "Auricular", 44.dp, panel2,
                ) { Videollamada.cambiarAltavoz(this@VideoActivity) }
                // Hang up is the largest button and the only one in the hang-up red.
                BotonRedondo(Icons.Filled.CallEnd, "Colgar", 52.dp, rojoColgar, Color.White) {
                    Videollamada.colgar(this@VideoActivity)
                }
            }
        }
    }
}
