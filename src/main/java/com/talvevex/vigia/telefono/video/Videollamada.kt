/*
 * Runs one encrypted one-to-one call at a time through the phases LIBRE, LLAMANDO or SONANDO,
 * CONECTANDO, EN_CURSO and TERMINADA, and returns to LIBRE two seconds after TERMINADA. Outgoing
 * packets are built by mandar and sent in order on the salida thread. Incoming ones reach
 * recibido, which either starts a ringing call or applies answers, candidates and hang-ups to the
 * call with the current cid. Each call owns one Motor, whose events send candidates and move the
 * phase. Starting, answering, ending and applying packets hold this object's lock, and both timers
 * run on the main-thread handler.
 */
package com.talvevex.vigia.telefono.video

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import com.talvevex.vigia.comun.Agenda
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import org.json.JSONObject
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.VideoTrack

/**
 * La videollamada (o llamada de voz) cifrada de Vigía a Vigía: la oferta, la respuesta y los candidatos viajan
 * por [Senal]; la conexión y los medios son de [Motor]. Su estado es de Compose: [VideoActivity] lo pinta.
 */
object Videollamada {
    /** Sin contestar en este tiempo, la llamada se da por perdida. */
    private const val TIMBRE_MS = 45_000L
    /** Una conexión que se cae tiene este rato para volver. */
    private const val VOLVER_MS = 5_000L

    /**
     * ocupada() treats every phase except LIBRE and TERMINADA as busy. That blocks new calls and
     * turns colgar and terminar into no-ops outside a call.
     */
    var fase by mutableStateOf(Fase.LIBRE)
        private set
    var otro by mutableStateOf<Enlace?>(null)
        private set
    var conVideo by mutableStateOf(true)
        private set
    var micro by mutableStateOf(true)
        private set
    var camara by mutableStateOf(true)
        private set
    var altavoz by mutableStateOf(true)
        private set
    /** Los 4 emojis que los dos ven iguales si nadie se ha metido en medio. */
    var codigo by mutableStateOf("")
        private set
    var motivo by mutableStateOf("")
        private set
    var conectadoDesde by mutableLongStateOf(0L)
        private set
    var remoto by mutableStateOf<VideoTrack?>(null)
        private set
    var frontal by mutableStateOf(true)
        private set
    /** Mi vídeo, para verme en la esquina. */
    var local by mutableStateOf<VideoTrack?>(null)
        private set

    internal val principal = Handler(Looper.getMainLooper())
    /** Lo que se manda sale en orden, por un solo hilo. */
    private val salida = Executors.newSingleThreadExecutor { r -> Thread(r, "vigia-llamada").apply { isDaemon = true } }

    private var app: Context? = null
    private var motor: Motor? = null
    /**
     * The current call id. Incoming packets and the offer and answer callbacks are checked against
     * it, and terminar empties it.
     */
    private var cid = ""
    private var oferta = ""
    private var sdpLocal = ""
    private var sdpRemoto = ""
    /**
     * Candidates that arrive while ringing, before a Motor exists. contestar drains them into the
     * new Motor.
     */
    private val antes = ArrayList<IceCandidate>()

    /**
     * Armed for TIMBRE_MS in empezar. If the call is still LLAMANDO or SONANDO 45 s later, colgar
     * ends it and sends colgar or rechazar to the other side.
     */
    private val perdida = Runnable { app?.let { if (fase == Fase.LLAMANDO || fase == Fase.SONANDO) colgar(it, "No contesta") } }
    /**
     * Armed for VOLVER_MS on DISCONNECTED and removed on CONNECTED. If the phase is still
     * CONECTANDO after 5 s, the call ends without sending anything.
     */
    private val cortada = Runnable { app?.let { if (fase == Fase.CONECTANDO) terminar(it, "Se ha cortado la llamada") } }

    fun ocupada(): Boolean = fase != Fase.LIBRE && fase != Fase.TERMINADA

    /**
     * Uses the address-book name when the number is not blank, else the link's name, else its
     * number.
     */
    fun nombreDe(ctx: Context, e: Enlace): String =
        e.numero.takeIf { it.isNotBlank() }?.let { Agenda.nombre(ctx, it) } ?: e.nombre.ifBlank { e.numero }

    fun abrirPantalla(ctx: Context) {
        ctx.startActivity(Intent(ctx, VideoActivity::class.java)
            .let { if (ctx is Activity) it else it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
    }

    private fun tiene(ctx: Context, p: String) = ContextCompat.checkSelfPermission(ctx, p) == PackageManager.PERMISSION_GRANTED

    private fun aviso(ctx: Context, texto: String) =
        principal.post { Toast.makeText(ctx, texto, Toast.LENGTH_LONG).show() }

    @Synchronized
    private fun empezar(ctx: Context, e: Enlace, video: Boolean, f: Fase, id: String) {
        app = ctx.applicationContext
        otro = e; conVideo = video; camara = video; micro = true; altavoz = video
        codigo = ""; motivo = ""; remoto = null; sdpLocal = ""; sdpRemoto = ""; oferta = ""
        antes.clear(); cid = id; fase = f
        // Raises Senal's call count so the relay listener stays up for the whole call.
        // Senal.cerrar in terminar lowers it again.
        Senal.abrir(ctx)
        principal.postDelayed(perdida, TIMBRE_MS)
    }

    /** Llama a [e] por internet, cifrado; [video] con cámara. */
    fun llamar(ctx: Context, e: Enlace, video: Boolean) {
        if (ocupada() || LlamadaGrupo.activa()) { aviso(ctx, "Ya estás en una llamada"); return }
        val app = ctx.applicationContext
        empezar(app, e, video, Fase.LLAMANDO, UUID.randomUUID().toString())
        sonido(app)
        ServicioVideo.enLlamada(app, video)
        abrirPantalla(ctx)
        // Captured so that an offer finishing after the call ended or was replaced is discarded by
        // the cid check.
        val id = cid
        salida.execute {
            val m = nuevoMotor(app)
            // Runs on salida because Senal.ice can make a blocking HTTP request when its cached
            // servers have expired.
            m.iniciar(Senal.ice(app), AjustesVideo.fullHd(app), video)
            local = m.videoLocal
            m.crearOferta { d ->
                if (cid != id) return@crearOferta
                sdpLocal = d.description
                // The offer carries the caller's number, account number and name, which the
                // receiver's quien uses to work out who is calling.
                mandar(app, "llamada") {
                    put("sdp", d.description).put("video", video).put("n", Directorio.miNumero(app))
                        .put("v", CuentaVigia.numero(app)).put("m", Enlaces.miNombre(app))
                }
            }
        }
    }

    /** Llama a una cuenta de Vigía por su correo, su @usuario o su número 555. */
    fun llamarUsuario(ctx: Context, q: String, video: Boolean, noEncontrado: () -> Unit) {
        val app = ctx.applicationContext
        thread(name = "vigia-buscar") {
            // Whitespace is removed first, so a query typed as "555 12 34" is looked up as
            // "5551234".
            val e = Directorio.quien(app, q.filterNot { it.isWhitespace() })
            principal.post { if (e == null) noEncontrado() else llamar(ctx, e, video) }
        }
    }

    /** Acepta una invitación por SMS: agenda a quien invitó, le devuelve su código de un uso y le llama. */
    fun aceptarInvitacion(ctx: Activity, inv: JSONObject, numero: String, nombre: String) {
        val e = Enlace(inv.getString("i"), inv.getString("p"), numero.trim(), nombre.trim(), verificado = false)
        Enlaces.anadir(ctx, e)
        val app = ctx.applicationContext
        salida.execute {
            // Sends back the invitation's one-use token t, so the inviter's recibido can spend it
            // with gastarInvitacion and save this device.
            Senal.enviarConectando(app, e.id, JSONObject().put("tipo", "invitacion").put("t", inv.getString("t"))
                .put("n", Directorio.miNumero(app)).put("m", Enlaces.miNombre(app)))
        }
        // The call needs microphone permission, and it uses video only if camera permission is
        // granted too. Without the microphone the link is still saved and the token still sent,
        // but no call starts.
        if (tiene(ctx, Manifest.permission.RECORD_AUDIO)) llamar(ctx, e, tiene(ctx, Manifest.permission.CAMERA))
    }

    fun contestar(ctx: Context, video: Boolean) {
        val app = ctx.applicationContext
        synchronized(this) {
            // Only from SONANDO, checked and switched to CONECTANDO under the lock, so a repeated
            // call to contestar returns here.
            if (fase != Fase.SONANDO) return
            principal.removeCallbacks(perdida)
            conVideo = video; camara = video; altavoz = video
            fase = Fase.CONECTANDO
        }
        Timbre.callar(app, false)
        sonido(app)
        ServicioVideo.enLlamada(app, video)
        val id = cid
        salida.execute {
            val m = nuevoMotor(app)
            m.iniciar(Senal.ice(app), AjustesVideo.fullHd(app), video, esOferta = false)
            local = m.videoLocal
            // Candidates received while ringing are moved under the same lock that recibido uses,
            // so none slip between the buffer and the Motor.
            synchronized(this) { antes.forEach(m::anadirCandidato); antes.clear() }
            m.ponerRemota("offer", oferta) {
                m.crearRespuesta { d ->
                    if (cid != id) return@crearRespuesta
                    sdpLocal = d.description
                    // The callee computes the code here, once its own answer SDP exists. The
                    // caller computes it when the respuesta packet arrives.
                    calcularCodigo(app)
                    mandar(app, "respuesta") { put("sdp", d.description) }
                }
            }
        }
    }

    /** "Rechazar": desde la pantalla o desde el aviso. */
    fun rechazar(ctx: Context) {
        if (fase != Fase.SONANDO) return
        // Sent before terminar, which empties the cid that mandar puts into the packet.
        mandar(ctx.applicationContext, "rechazar") {}
        terminar(ctx.applicationContext, "Llamada rechazada")
    }

    fun colgar(ctx: Context, motivo: String = "Llamada terminada") {
        if (!ocupada()) return
        // While ringing, the callee sends rechazar, and otherwise colgar. The receiver shows
        // rechazar as "Ha rechazado la llamada" unless it is itself still ringing.
        mandar(ctx.applicationContext, if (fase == Fase.SONANDO) "rechazar" else "colgar") {}
        terminar(ctx.applicationContext, motivo)
    }

    fun cambiarMicro() { micro = !micro; motor?.microfono(micro) }
    fun cambiarCamara() { camara = !camara; motor?.camara(camara) }
    fun girar() { motor?.girarCamara { frontal = it } }

    fun cambiarAltavoz(ctx: Context) {
        altavoz = !altavoz
        sonido(ctx)
    }

    /** El sonido sale por donde dice [altavoz]. */
    private fun sonido(ctx: Context) {
        ctx.getSystemService(AudioManager::class.java)?.isSpeakerphoneOn = altavoz
    }

    @Synchronized
    private fun terminar(ctx: Context, motivo: String) {
        if (!ocupada()) return
        principal.removeCallbacks(perdida)
        principal.removeCallbacks(cortada)
        motor?.cerrar(); motor = null
        remoto = null
        local = null
        cid = ""
        this.motivo = motivo
        fase = Fase.TERMINADA
        Timbre.callar(ctx, false)
        ServicioVideo.finLlamada(ctx)
        Senal.cerrar(ctx)
        // The 2 s return to LIBRE checks the phase first, so a call started in the meantime keeps
        // its phase.
        principal.postDelayed({ if (fase == Fase.TERMINADA) fase = Fase.LIBRE }, 2_000L)
    }

    private fun mandar(ctx: Context, tipo: String, datos: JSONObject.() -> Unit) {
        val e = otro ?: return
        // The packet, including the current cid, is built on the caller's thread and sent later on
        // salida, in the order the packets were made. Without otro nothing is sent.
        val paquete = JSONObject().put("tipo", tipo).put("cid", cid).apply(datos)
        salida.execute { Senal.enviarConectando(ctx, e.id, paquete) }
    }

    private fun calcularCodigo(ctx: Context) {
        val e = otro ?: return
        // Needs both SDPs, so it only takes effect on the second call, whichever side makes it.
        if (sdpLocal.isNotEmpty() && sdpRemoto.isNotEmpty())
            codigo = CodigoSeguridad.calcular(Identidad.pub(ctx), e.pub, sdpLocal, sdpRemoto)
    }

    /**
     * The new Motor is stored under the lock so recibido starts handing it candidates directly,
     * and frontal takes its starting camera from it.
     */
    private fun nuevoMotor(ctx: Context): Motor = Motor(ctx, object : Motor.Eventos {
        override fun candidato(c: IceCandidate) =
            mandar(ctx, "ice") { put("mid", c.sdpMid).put("linea", c.sdpMLineIndex).put("cand", c.sdp) }

        override fun estado(e: PeerConnection.PeerConnectionState) {
            when (e) {
                PeerConnection.PeerConnectionState.CONNECTED -> synchronized(this@Videollamada) {
                    principal.removeCallbacks(cortada)
                    // cortada is cleared first either way. CONNECTED counts only from CONECTANDO
                    // or LLAMANDO, so it is ignored after an end.
                    if (fase != Fase.CONECTANDO && fase != Fase.LLAMANDO) return
                    fase = Fase.EN_CURSO
                    conectadoDesde = System.currentTimeMillis()
                    // Alguien nuevo con quien ya se ha hablado queda en la libreta, sin verificar.
                    otro?.takeIf { it.numero.isNotBlank() && Enlaces.porId(ctx, it.id) == null }
                        ?.let { Enlaces.anadirDetectado(ctx, it) }
                }
                // A drop in EN_CURSO falls back to CONECTANDO and arms cortada. Reconnecting
                // within 5 s cancels it and returns to EN_CURSO; otherwise the call ends.
                PeerConnection.PeerConnectionState.DISCONNECTED -> synchronized(this@Videollamada) {
                    if (fase == Fase.EN_CURSO) { fase = Fase.CONECTANDO; principal.postDelayed(cortada, VOLVER_MS) }
                }
                PeerConnection.PeerConnectionState.FAILED -> terminar(ctx, "Se ha cortado la llamada")
                else -> {}
            }
        }

        override fun videoRemoto(t: VideoTrack) { remoto = t }
    }).also { synchronized(this) { motor = it }; frontal = it.frontal }

    /** Un paquete de llamada que trae [Senal]. */
    internal fun recibido(ctx: Context, de: String, pub: String, p: JSONObject) {
        val id = p.optString("cid")
        when (p.optString("tipo")) {
            "invitacion" -> {
                // Quien aceptó mi invitación: vale una vez, y solo si la mandé yo.
                val numero = Enlaces.gastarInvitacion(ctx, p.optString("t")) ?: return
                Enlaces.anadir(ctx, Enlace(de, pub, numero, Agenda.nombre(ctx, numero) ?: p.optString("m"), verificado = false))
            }
            "llamada" -> {
                if (ocupada() || LlamadaGrupo.activa()) {
                    // The busy reply goes straight through Senal, because mandar would address the
                    // current call's peer and cid.
                    salida.execute { Senal.enviarConectando(ctx, de, JSONObject().put("tipo", "ocupado").put("cid", id)) }
                    return
                }
                val e = quien(ctx, de, pub, p)
                val video = p.optBoolean("video", true)
                empezar(ctx, e, video, Fase.SONANDO, id)
                // Set after empezar, which clears both. sdpRemoto lets contestar compute the code.
                oferta = p.optString("sdp")
                sdpRemoto = oferta
                Timbre.entrante(ctx, nombreDe(ctx, e), video, false, Intent(ctx, VideoActivity::class.java))
            }
            else -> synchronized(this) {
                // Only packets carrying the current cid from the current peer are applied. A
                // respuesta counts only while LLAMANDO, so a repeated one is ignored.
                if (id != cid || de != otro?.id) return
                when (p.optString("tipo")) {
                    "respuesta" -> if (fase == Fase.LLAMANDO) {
                        principal.removeCallbacks(perdida)
                        sdpRemoto = p.optString("sdp")
                        fase = Fase.CONECTANDO
                        calcularCodigo(ctx)
                        motor?.ponerRemota("answer", sdpRemoto)
                    }
                    "ice" -> {
                        val c = IceCandidate(p.optString("mid"), p.optInt("linea"), p.optString("cand"))
                        val m = motor
                        if (m != null) m.anadirCandidato(c) else antes.add(c)
                    }
                    "colgar" -> terminar(ctx, "Ha colgado")
                    "rechazar" -> terminar(ctx, if (fase == Fase.SONANDO) "Ha colgado" else "Ha rechazado la llamada")
                    "ocupado" -> terminar(ctx, "Está en otra llamada")
                }
            }
        }
    }

    /** Quién llama: un contacto conocido con esa clave, uno de sus equipos o, según el directorio, el número que dice. */
    private fun quien(ctx: Context, de: String, pub: String, p: JSONObject): Enlace {
        // A known link counts only if its stored key equals the sender's.
        Enlaces.porId(ctx, de)?.takeIf { it.pub == pub }?.let { return it }
        Equipos.comoContacto(ctx, de, pub)?.let { return it }
        val n = p.optString("n")
        val v = p.optString("v")
        // The number n is looked up only if it has at least nine digits: "+34 612 345 678" has 11
        // and is queried, "12345" is not. Either directory hit must carry the sender's id and key.
        val visto = (if (n.count { it.isDigit() } >= 9) Directorio.consultar(ctx, n) else null)
            ?.takeIf { it.id == de && it.pub == pub }
            ?: (if (CuentaVigia.esNumeroVigia(v)) Directorio.quien(ctx, v) else null)?.takeIf { it.id == de && it.pub == pub }
        // Un número que el directorio no confirma no se busca en la agenda: sale lo que dice, sin número.
        return visto ?: Enlace(de, pub, "", p.optString("m").ifBlank { n.ifBlank { v } }, verificado = false)
    }
}
