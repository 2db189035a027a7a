/*
 * Runs the group video call screen: incoming intents start a call, answer one or join through a
 * link, and each of these paths goes through conPermisos before touching LlamadaGrupo. conPermisos
 * always needs the microphone and, for video, also asks for the camera; it then runs the pending
 * action with a flag saying whether video can really be used, while a refused microphone ends the
 * call or closes the screen. The Compose UI reads LlamadaGrupo's observable state (fase, dentro,
 * medios, micro, camara) and picks a header, a tile grid, and either the incoming-call buttons or
 * the in-call controls according to the phase. The shared pendiente field links the permission
 * flow to the UI, because the screen must not close itself while a request is still open.
 */
package com.talvevex.vigia.telefono.video

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Hearing
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.talvevex.vigia.comun.Avatar
import com.talvevex.vigia.comun.TemaVigia
import com.talvevex.vigia.comun.Pildora
import com.talvevex.vigia.comun.BotonRedondo
import com.talvevex.vigia.comun.borde
import com.talvevex.vigia.comun.fondo
import com.talvevex.vigia.comun.panel
import com.talvevex.vigia.comun.panel2
import com.talvevex.vigia.comun.rojoColgar
import com.talvevex.vigia.comun.texto
import com.talvevex.vigia.comun.turquesa
import com.talvevex.vigia.comun.verde
import com.talvevex.vigia.telefono.BotonLlamada
import kotlinx.coroutines.delay

/**
 * Interfaz de la videollamada de grupo. Los permisos de micro y cámara se
 * piden siempre a través de [conPermisos].
 */
class LlamadaGrupoActivity : ComponentActivity() {

    /** State, so the screen sees when a permission request ends. */
    private var pendiente by mutableStateOf<((Boolean) -> Unit)?>(null)
    /**
     * Receives a map from permission to granted flag, holding only the permissions that were
     * actually requested; the callback saved in pendiente is consumed at most once per launch.
     */
    private val permisos =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { r ->
            val p = pendiente ?: return@registerForActivityResult
            // Cleared before the callback runs, so a repeated result cannot reuse it and Pantalla
            // sees the request as finished.
            pendiente = null
            // CAMERA is missing from the map when it was not requested (audio-only, or already
            // granted), so the current grant state is used instead; the same fallback applies to
            // RECORD_AUDIO.
            val video = r[Manifest.permission.CAMERA] ?: tiene(Manifest.permission.CAMERA)
            val audio = r[Manifest.permission.RECORD_AUDIO] ?: tiene(Manifest.permission.RECORD_AUDIO)
            // The microphone decides everything: with audio granted the action runs with the
            // camera result, and without it an active group call is hung up, otherwise the screen
            // just closes.
            if (audio) p(video) else if (LlamadaGrupo.activa()) LlamadaGrupo.colgar(this) else finish()
        }

    /**
     * True only when the permission is currently granted to this app.
     */
    private fun tiene(permiso: String) = ContextCompat.checkSelfPermission(this, permiso) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Builds the list of missing permissions and either runs accion at once or saves it in
     * pendiente and launches the request; the result reaches accion through the permisos callback.
     */
    private fun conPermisos(video: Boolean, accion: (Boolean) -> Unit) {
        val pedir = buildList {
            if (!tiene(Manifest.permission.RECORD_AUDIO)) add(Manifest.permission.RECORD_AUDIO)
            if (video && !tiene(Manifest.permission.CAMERA)) add(Manifest.permission.CAMERA)
        }
        // With nothing to ask for, the flag is true only when video was wanted and the camera is
        // granted, e.g. video=false passes false even if the camera is allowed.
        if (pedir.isEmpty()) accion(video && tiene(Manifest.permission.CAMERA))
        else { pendiente = accion; permisos.launch(pedir.toTypedArray()) }
    }

    /**
     * Lets the screen appear over the lock screen, wake the display and stay on for the whole
     * call.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setShowWhenLocked(true); setTurnScreenOn(true)
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The intent is acted on only on first creation, so a recreated activity (for example
        // after rotation) does not start, answer or join a second time.
        if (savedInstanceState == null) accion(intent)
        setContent { TemaVigia { Pantalla() } }
    }

    /**
     * An intent delivered to the running instance is dispatched the same way as the one in
     * onCreate.
     */
    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); accion(intent) }

    /**
     * Dispatches on the intent action; an intent with no action, or an unknown action, does
     * nothing.
     */
    private fun accion(i: Intent?) {
        val accion = i?.action ?: return
        when {
            accion == LLAMAR -> {
                // A start request is accepted only when the intent names a component whose class
                // ends in ".video.LlamarGrupo"; any other sender closes the screen.
                if (i.component?.className?.endsWith(".video.LlamarGrupo") != true) { finish(); return }
                // A missing number list becomes empty, video defaults to on and the group name
                // defaults to "Grupo".
                val numeros = i.getStringArrayListExtra("numeros") ?: arrayListOf()
                val video = i.getBooleanExtra("video", true)
                val nombre = i.getStringExtra("nombre") ?: "Grupo"
                conPermisos(video) { v -> LlamadaGrupo.llamar(this, nombre, numeros, v) }
            }
            // Answering from the intent uses the media type the incoming call was offered with.
            accion == CONTESTAR -> contestar(LlamadaGrupo.conVideo)
            accion == Intent.ACTION_VIEW -> {
                val texto = i.dataString ?: ""
                // Text that LlamadaGrupo cannot read as a link closes the screen straight away.
                if (LlamadaGrupo.leerEnlace(texto) == null) { finish(); return }
                // Joining is refused while either a group call or a one-to-one video call is in
                // progress.
                if (LlamadaGrupo.activa() || Videollamada.ocupada())
                    Toast.makeText(this, "Ya estás en una llamada", Toast.LENGTH_SHORT).show()
                else conPermisos(true) { v -> LlamadaGrupo.unirse(this, texto, v) }
            }
            else -> {}
        }
    }

    /**
     * Runs after permissions, with v saying whether the camera is usable, so an answer for video
     * with the camera denied goes ahead as audio only.
     */
    private fun contestar(video: Boolean) {
        conPermisos(video) { v ->
            ServicioVideo.enLlamada(this, v)
            LlamadaGrupo.contestar(this, v)
        }
    }

    /**
     * Asks the system photo picker for images only; the result goes to elegirFoto.
     */
    private fun pedirFoto() = elegirFoto.launch(
        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
    )

    /**
     * A cancelled pick gives a null uri and is ignored; a chosen image is saved by Filtros on a
     * separate thread, off the main thread.
     */
    private val elegirFoto = registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) Thread { Filtros.guardarFoto(this, uri) }.start()
    }

    /**
     * Intent actions handled by accion; LLAMAR also requires the component check above.
     */
    companion object {
        const val LLAMAR = "com.talvevex.vigia.telefono.LLAMAR_GRUPO"
        const val CONTESTAR = "com.talvevex.vigia.telefono.video.CONTESTAR_GRUPO"
    }

    // -------------------------------------------------------------------------

    @Composable
    fun Pantalla() {
        // Reading these state values inside the composable makes the whole screen recompose when
        // the phase or permission state changes.
        val fase = LlamadaGrupo.fase
        // Runs on each phase change and when a permission request ends; once the call is back to
        // LIBRE, with no permission request still waiting to start it, the screen closes itself.
        val pidiendo = pendiente != null
        LaunchedEffect(fase, pidiendo) { if (fase == Fase.LIBRE && !pidiendo) finish() }

        Column(
            Modifier.fillMaxSize().systemBarsPadding().padding(12.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            // Top to bottom: header, the tile grid taking all remaining height, an optional
            // effects panel, then the controls for the current phase.
            Cabecera()
            Spacer(Modifier.height(10.dp))
            Box(Modifier.weight(1f).fillMaxWidth()) {
                Mosaico()
            }
            Spacer(Modifier.height(10.dp))

            // The effects panel appears only when it is toggled on, the call is not ringing and a
            // local video track exists.
            if (verEfectos && fase != Fase.SONANDO && LlamadaGrupo.medios?.video != null) {
                PanelEfectos({ pedirFoto() }, { verEfectos = false })
            }

            // A ringing call shows accept/reject buttons, an ended call shows no controls, and
            // every other phase shows the in-call bar.
            when (fase) {
                Fase.SONANDO -> Entrante()
                Fase.TERMINADA -> {}
                else -> Botones()
            }
        }
    }

    /**
     * Screen-level flags held as Compose state, so the effects panel and the add-person dialog
     * appear and disappear on recomposition.
     */
    private var verEfectos by mutableStateOf(false)
    private var verAnadir by mutableStateOf(false)

    // -------------------- Cabecera --------------------

    @Composable
    private fun Cabecera() {
        val fase = LlamadaGrupo.fase
        // Current time, refreshed once a second only while the call is in progress; the effect
        // restarts on each phase change, so the loop stops once the phase leaves EN_CURSO.
        var ahora by remember { mutableLongStateOf(System.currentTimeMillis()) }
        LaunchedEffect(fase) {
            while (fase == Fase.EN_CURSO) { ahora = System.currentTimeMillis(); delay(1000) }
        }
        // The +1 counts the local user, so two connected remote participants show "3 personas".
        val activos = LlamadaGrupo.dentro.count { it.conectado } + 1
        val estado = when (fase) {
            Fase.LLAMANDO -> "Llamando al grupo…"
            // The caller's name is resolved through Videollamada; with no known caller the text
            // starts empty.
            Fase.SONANDO -> "${LlamadaGrupo.quienLlama?.let { Videollamada.nombreDe(this, it) } ?: ""} te llama"
            Fase.CONECTANDO -> LlamadaGrupo.motivo.ifBlank { "Conectando…" }
            Fase.EN_CURSO -> {
                // Seconds since connection, shown as minutes:seconds; for example 125 seconds
                // gives "2:05".
                val s = (ahora - LlamadaGrupo.conectadoDesde) / 1000
                "${s / 60}:${"%02d".format(s % 60)} · $activos personas"
            }
            Fase.TERMINADA -> LlamadaGrupo.motivo
            Fase.LIBRE -> ""
        }
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                LlamadaGrupo.nombre,
                color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The status pill is skipped when the text is empty, as in LIBRE or an ended call
                // with a blank reason.
                if (estado.isNotEmpty()) Pildora(estado, texto, null, Color(0x59000000))
                Pildora("Cifrada", verde, Icons.Filled.Lock, Color(0x59000000))
            }
        }
    }

    // -------------------- Mosaico --------------------

    @Composable
    private fun Mosaico() {
        val ctx = LocalContext.current
        // A list snapshot, so the layout works on a fixed copy during this composition.
        val participantes = LlamadaGrupo.dentro.toList()
        if (participantes.isEmpty()) {
            Column(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally) {
                Avatar(LlamadaGrupo.nombre.ifBlank { "?" }, null, 120.dp)
            }
        } else {
            // Hasta 2 personas, una columna; con más, dos columnas.
            val columnas = if (participantes.size <= 2) 1 else 2
            // Rows of at most columnas tiles; five people in two columns give rows of 2, 2 and 1.
            val filas = participantes.chunked(columnas)
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                filas.forEach { fila ->
                    Row(
                        Modifier.weight(1f).fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        fila.forEach { p ->
                            Box(
                                Modifier
                                    .weight(1f).fillMaxHeight()
                                    .clip(RoundedCornerShape(18.dp))
                                    .background(panel),
                            ) {
                                // Remote video is drawn only for a connected participant with a
                                // track; any other case shows an avatar.
                                val track = p.video
                                if (track != null && p.conectado) {
                                    // Keyed on participant id and track, so a new track gets a
                                    // fresh renderer instead of reusing the old sink.
                                    key(p.enlace.id, track) {
                                        // Attaches the renderer as a sink of the remote track and
                                        // returns a function that removes that same sink.
                                        Renderizador(Modifier.fillMaxSize(), false, true) { r ->
                                            track.addSink(r)
                                            val quitar = { track.removeSink(r) }
                                            quitar
                                        }
                                    }
                                } else {
                                    Box(Modifier.fillMaxSize(), Alignment.Center) {
                                        Avatar(LlamadaGrupo.nombreDe(ctx, p), null, 72.dp)
                                    }
                                }
                                // Nombre de cada participante; ⏳ si aún no está conectado.
                                Text(
                                    (if (p.conectado) "" else "⏳ ") + LlamadaGrupo.nombreDe(ctx, p),
                                    color = Color.White, fontSize = 13.sp, maxLines = 1,
                                    modifier = Modifier
                                        .align(Alignment.BottomStart).padding(8.dp)
                                        .background(Color(0x80000000), RoundedCornerShape(8.dp))
                                        .padding(horizontal = 6.dp, vertical = 2.dp),
                                )
                            }
                        }
                        // Huecos vacíos en la última fila.
                        repeat(columnas - fila.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        }
        // Mi imagen, pequeña, en la esquina.
        LlamadaGrupo.medios?.video?.let { local ->
            if (LlamadaGrupo.camara && LlamadaGrupo.fase != Fase.SONANDO) {
                Box(Modifier.fillMaxSize().padding(8.dp), Alignment.BottomEnd) {
                    // Keyed on cambiosLocal, so the preview is rebuilt whenever that counter
                    // changes.
                    key(LlamadaGrupo.cambiosLocal) {
                        Renderizador(
                            Modifier.width(92.dp).height(130.dp)
                                .clip(RoundedCornerShape(18.dp))
                                .border(2.dp, Color(0x99FFFFFF), RoundedCornerShape(18.dp)),
                            LlamadaGrupo.medios?.frontal ?: true, true, true,
                        ) { r ->
                            local.addSink(r)
                            val quitar = { local.removeSink(r) }
                            quitar
                        }
                    }
                }
            }
        }
    }

    // -------------------- Entrante --------------------

    @Composable
    private fun Entrante() {
        // Three buttons for a ringing call: reject, voice-only (offered only when the call came
        // with video) and answer.
        Row(
            Modifier.fillMaxWidth().padding(bottom = 24.dp),
            horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Bottom,
        ) {
            BotonLlamada(true, "Rechazar") { LlamadaGrupo.rechazar(this@LlamadaGrupoActivity) }
            if (LlamadaGrupo.conVideo)
                BotonLlamada(false, "Solo voz") { contestar(false) }
            // The main button answers with the offered media and is labelled "Con vídeo" only for
            // a video call.
            BotonLlamada(
                false, if (LlamadaGrupo.conVideo) "Con vídeo" else "Contestar",
                latido = true,
            ) { contestar(LlamadaGrupo.conVideo) }
        }
    }

    // -------------------- Botones en marcha --------------------

    @Composable
    private fun Botones() {
        val ctx = LocalContext.current
        // Effects and camera switching need the camera to be on and a local video track to exist.
        val puedeGirar = LlamadaGrupo.camara && LlamadaGrupo.medios?.video != null
        Row(
            Modifier.fillMaxWidth()
                .padding(bottom = 10.dp)
                .clip(CircleShape).background(panel.copy(alpha = 0.85f)).border(1.dp, borde, CircleShape)
                .padding(10.dp),
            horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically,
        ) {
            if (puedeGirar) {
                BotonRedondo(
                    Icons.Filled.AutoAwesome, "Efectos", 44.dp,
                    if (Filtros.activos()) turquesa else panel2,
                    if (Filtros.activos()) fondo else texto,
                    null,
                ) { verEfectos = !verEfectos }
            }
            // Switches between cameras without any new permission check.
            if (puedeGirar) BotonRedondo(Icons.Filled.Cameraswitch, "Girar", 44.dp, panel2) { LlamadaGrupo.girar() }
            BotonRedondo(
                if (LlamadaGrupo.micro) Icons.Filled.Mic else Icons.Filled.MicOff,
                if (LlamadaGrupo.micro) "Silenciar" else "Activar micro", 44.dp,
                if (LlamadaGrupo.micro) panel2 else texto,
                if (LlamadaGrupo.micro) texto else fondo,
                null,
            ) { LlamadaGrupo.cambiarMicro() }
            BotonRedondo(
                if (LlamadaGrupo.camara) Icons.Filled.Videocam else Icons.Filled.VideocamOff,
                if (LlamadaGrupo.camara) "Pasar a audio" else "Pasar a vídeo", 44.dp,
                if (LlamadaGrupo.camara) turquesa else panel2,
                if (LlamadaGrupo.camara) fondo else texto,
                null,
            ) {
                // Turning video off needs no permission; turning it on goes through conPermisos
                // and does nothing if the camera is refused.
                if (LlamadaGrupo.camara) LlamadaGrupo.cambiarCamara(this@LlamadaGrupoActivity)
                else conPermisos(true) { v -> if (v) LlamadaGrupo.activarVideo(this@LlamadaGrupoActivity) }
            }
            BotonRedondo(
                if (LlamadaGrupo.altavoz) Icons.AutoMirrored.Filled.VolumeUp else Icons.Filled.Hearing,
                if (LlamadaGrupo.altavoz) "Altavoz" else "Auricular", 44.dp, panel2,
            ) { LlamadaGrupo.cambiarAltavoz(ctx) }
            // En una reunión se comparte el enlace en vez de añadir personas una a una.
            if (LlamadaGrupo.esReunion) {
                BotonRedondo(Icons.Filled.Share, "Invitar", 44.dp, panel2) {
                    // The shared text is a fixed sentence followed by the meeting link, sent
                    // through the system share chooser.
                    val enlace = "Únete a la videollamada cifrada de Vigía: ${LlamadaGrupo.enlaceReunion}"
                    startActivity(
                        Intent.createChooser(
                            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, enlace),
                            "Invitar a la reunión",
                        ),
                    )
                }
            } else if (LlamadaGrupo.dentro.size < LlamadaGrupo.MAXIMO) {
                BotonRedondo(Icons.Filled.PersonAdd, "Añadir", 44.dp, panel2) { verAnadir = true }
            }
            BotonRedondo(Icons.Filled.CallEnd, "Salir", 52.dp, rojoColgar, Color.White, null) {
                LlamadaGrupo.colgar(this@LlamadaGrupoActivity)
            }
        }

        if (verAnadir) {
            // Los que ya están en la llamada.
            val ya = LlamadaGrupo.dentro.map { it.enlace.id }.toSet()
            DialogoAnadirLlamante(
                ya,
                { verAnadir = false },
                { enlace ->
                    LlamadaGrupo.anadirEnlace(this@LlamadaGrupoActivity, enlace)?.let { err ->
                        Toast.makeText(this@LlamadaGrupoActivity, err, Toast.LENGTH_SHORT).show()
                    } ?: Toast.makeText(
                        this@LlamadaGrupoActivity,
                        "Llamando a ${Videollamada.nombreDe(ctx, enlace)}…",
                        Toast.LENGTH_SHORT,
                    ).show().also { verAnadir = false }
                },
                // Añadir por texto: `hecho` recibe el error, o null si fue bien.
                { texto, hecho ->
                    LlamadaGrupo.anadirPorTexto(this@LlamadaGrupoActivity, texto) { error ->
                        hecho(error)
                        // The dialog closes only when the invitation succeeded; on error it stays
                        // open and hecho has already passed the message back.
                        if (error == null) {
                            Toast.makeText(this@LlamadaGrupoActivity, "Invitación enviada", Toast.LENGTH_SHORT).show()
                            verAnadir = false
                        }
                    }
                },
            )
        }
    }

}
