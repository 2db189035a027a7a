/*
 * Runs a group call as a single shared object. The caller's `llamar` sends "g-llamada" to each
 * target. On the other side, `recibido` passes the packet to `atender`, which sets the phase to
 * ringing. There, `contestar` sends "g-unirse", and whoever receives "g-unirse" creates a `Motor`
 * and replies with "g-oferta". The other side answers with "g-respuesta", and "g-ice" candidates
 * are kept in `antes` until a motor exists. The Compose fields, `sala`, `prueba` and `miembros`
 * are shared by all of these steps. They change on the main `Handler`, while network sends go one
 * at a time through the `salida` executor. `terminar` closes everything and returns the phase to
 * LIBRE after two seconds.
 */
package com.talvevex.vigia.telefono.video

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talvevex.vigia.comun.Agenda
import com.talvevex.vigia.telefono.nube.Cifrado
import java.security.SecureRandom
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection

/**
 * La llamada de grupo o reunión: una conexión ([Motor]) con cada participante, todas con el mismo micrófono y la
 * misma cámara ([MediosLocales]). Quien entra avisa a los que están ("g-unirse") y ellos le hacen la oferta. Una
 * reunión por enlace (https://video.salas.example/r/<sala>#<clave>) se encuentra en el relé: solo quien tiene la
 * clave del enlace entra en la sala. Su estado es de Compose: [LlamadaGrupoActivity] lo pinta.
 */
object LlamadaGrupo {
    private const val TAG = "VigiaGrupo"
    private const val SALAS = "https://video.relay.example/v1/sala"
    private const val REUNION = "https://video.salas.example/r/"
    /**
     * Passed to every `Motor` as it starts and when video is added.
     */
    private const val BITRATE = 1_200_000
    /**
     * `llamar` keeps at most this many targets, and `anadirEnlace` refuses once `dentro` holds 5.
     */
    const val MAXIMO = 5
    /**
     * Used for two things: the outgoing no-answer timeout, and the incoming missed-call timer
     * `perdida`.
     */
    private const val TIMBRE_MS = 45_000L
    /**
     * After a DISCONNECTED event, a participant has 5 seconds to come back before being removed.
     */
    private const val VOLVER_MS = 5_000L

    /**
     * Moves from LIBRE to LLAMANDO, CONECTANDO or SONANDO, then to EN_CURSO and TERMINADA, and
     * back to LIBRE. `activa()` is false only in LIBRE and TERMINADA.
     */
    var fase by mutableStateOf(Fase.LIBRE)
        private set
    var medios by mutableStateOf<MediosLocales?>(null)
        private set
    val dentro = mutableStateListOf<Participante>()
    var quienLlama by mutableStateOf<Enlace?>(null)
        private set
    var motivo by mutableStateOf("")
        private set
    /**
     * Set only at the first CONNECTED event, the one that moves the phase to EN_CURSO.
     */
    var conectadoDesde by mutableLongStateOf(0L)
        private set
    var nombre by mutableStateOf("")
        private set
    var camara by mutableStateOf(true)
        private set
    var micro by mutableStateOf(true)
        private set
    var altavoz by mutableStateOf(true)
        private set
    var conVideo by mutableStateOf(true)
        private set
    var esReunion by mutableStateOf(false)
        private set
    /** Sube cuando cambia mi vídeo (cámara girada o encendida): la vista previa se rehace. */
    var cambiosLocal by mutableIntStateOf(0)
        private set
    var enlaceReunion by mutableStateOf("")
        private set

    /**
     * Handles `atender`, the connection events and every timer, so call state is changed in order
     * on one thread.
     */
    val principal = Handler(Looper.getMainLooper())
    /**
     * A single daemon thread, so sends and room requests run one after another in the order they
     * were queued.
     */
    private val salida = Executors.newSingleThreadExecutor { r -> Thread(r, "vigia-grupo").apply { isDaemon = true } }
    private val http = OkHttpClient.Builder().callTimeout(10, TimeUnit.SECONDS).build()

    /**
     * Set by `empezar`. Until then, `cambioConexion` ignores events.
     */
    private var app: Context? = null
    /**
     * Stamped on every packet, and `atender` drops packets with any other value. `llamar` uses 8
     * random bytes, which gives 16 hex digits. A meeting uses the 16-hex room taken from its link.
     */
    private var sala = ""
    /**
     * Empty outside meetings. In a meeting, it is sent with each "g-unirse" through `datosMios`
     * and checked when one arrives.
     */
    private var prueba = ""
    /** Los que estaban en la llamada cuando me llamaron: al contestar, les aviso. */
    private val miembros = ArrayList<Enlace>()

    /**
     * Ends the call only if it is still ringing when the timer fires. Both `contestar` and
     * `terminar` cancel it.
     */
    private val perdida = Runnable { app?.let { if (fase == Fase.SONANDO) terminar(it, "Llamada perdida") } }

    fun activa(): Boolean = fase != Fase.LIBRE && fase != Fase.TERMINADA

    /**
     * The order is: the contacts name for the number, then the stored name, then the number, then
     * "Invitado". For example, an `Enlace` from `sala` has an empty number and name, so it shows
     * "Invitado".
     */
    fun nombreDe(ctx: Context, p: Participante): String =
        p.enlace.numero.takeIf { it.isNotBlank() }?.let { Agenda.nombre(ctx, it) }
            ?: p.enlace.nombre.ifBlank { p.enlace.numero.ifBlank { "Invitado" } }

    /** Sala y clave de un enlace de reunión, o null si no lo es. */
    fun leerEnlace(texto: String): Pair<String, String>? {
        val t = texto.trim()
        if (!t.startsWith(REUNION)) return null
        val s = t.removePrefix(REUNION).substringBefore('#')
        // Without a '#', the key becomes "", which fails the 22-character pattern below.
        val clave = t.substringAfter('#', "")
        // Uppercase hex in the room, or a key of any length other than 22, makes the link invalid.
        if (!s.matches(Regex("[0-9a-f]{16}")) || !clave.matches(Regex("[A-Za-z0-9_-]{22}"))) return null
        return s to clave
    }

    fun abrirPantalla(ctx: Context) {
        ctx.startActivity(Intent(ctx, LlamadaGrupoActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * Resets every per-call field before setting the phase. Because of this, callers such as
     * `unirse` must set `esReunion` and `prueba` only after calling it.
     */
    @Synchronized
    private fun empezar(ctx: Context, nombre: String, video: Boolean, f: Fase, sala: String) {
        app = ctx.applicationContext
        this.nombre = nombre; conVideo = video; camara = video; micro = true; altavoz = true
        this.sala = sala; prueba = ""; esReunion = false; enlaceReunion = ""
        motivo = ""; quienLlama = null; miembros.clear(); dentro.clear()
        fase = f
        Senal.abrir(ctx)
    }

    private fun ponerMedios(ctx: Context, video: Boolean) {
        val m = MediosLocales(ctx.applicationContext, video)
        medios = m
        // The camera flag follows whether a video track was actually obtained, so it can be false
        // even when video was asked for.
        camara = m.video != null
        ctx.getSystemService(AudioManager::class.java)?.isSpeakerphoneOn = altavoz
    }

    /** Llama a un grupo de números: a cada uno que tenga Vigía le suena. */
    fun llamar(ctx: Context, nombre: String, numeros: List<String>, video: Boolean) {
        // Refuses while a group call or a one-to-one `Videollamada` is already busy.
        if (activa() || Videollamada.ocupada()) return
        val app = ctx.applicationContext
        empezar(app, nombre, video, Fase.LLAMANDO, aleatorio(8))
        ServicioVideo.enLlamada(app, video)
        ponerMedios(app, video)
        thread(name = "vigia-grupo-llamar") {
            val yo = Identidad.id(app)
            // Keeps the dialed number on each `Enlace`, drops my own id and duplicates, then takes
            // the first 5. For example, 7 numbers of which 6 have Vigía give 5 targets.
            val es = numeros.mapNotNull { n -> MensajeCifrado.destino(app, n)?.let { it.copy(numero = n) } }
                .filter { it.id != yo }.distinctBy { it.id }.take(MAXIMO)
            principal.post {
                if (es.isEmpty()) { terminar(app, "Nadie del grupo tiene Vigía"); return@post }
                // Everyone is added before anyone is told, so each "g-llamada" carries the full
                // member list.
                es.forEach { anadir(it) }
                es.forEach { e -> avisarLlamada(app, e) }
                // Ends the call only if no one has connected yet. The first CONNECTED event
                // already moved the phase to EN_CURSO.
                principal.postDelayed({ if (fase == Fase.LLAMANDO) terminar(app, "No contesta nadie") }, TIMBRE_MS)
            }
        }
    }

    /** Entra en una reunión por su enlace. */
    fun unirse(ctx: Context, texto: String, video: Boolean) {
        // An invalid link returns without any feedback.
        val (s, clave) = leerEnlace(texto) ?: return
        if (activa() || Videollamada.ocupada()) return
        val app = ctx.applicationContext
        empezar(app, "Reunión", video, Fase.CONECTANDO, s)
        esReunion = true
        enlaceReunion = texto.trim()
        // The proof is the HMAC, keyed with the link's key, of "vigia-sala|" plus the room,
        // written as hex. Only holders of the link's key can produce it.
        prueba = Cifrado.hmac(clave.toByteArray(), "vigia-sala|$s").joinToString("") { "%02x".format(it) }
        motivo = "Entrando en la reunión…"
        ServicioVideo.enLlamada(app, video)
        ponerMedios(app, video)
        salida.execute {
            val otros = sala(app, false)
            principal.post {
                // Null covers both a network error and a non-success reply from the relay.
                if (otros == null) { terminar(app, "No se ha podido entrar en la reunión"); return@post }
                motivo = if (otros.isEmpty()) "Esperando a que entre alguien…" else ""
                for (e in otros) { anadir(e); enviar(app, e, "g-unirse") { datosMios(app, this) } }
            }
        }
    }

    /** Entra o sale de la sala del relé; da quién más está, o null sin red o sin la clave. */
    private fun sala(ctx: Context, salir: Boolean): List<Enlace>? = try {
        val cuerpo = JSONObject().put("sala", sala).put("prueba", prueba).put("salir", salir).toString()
            .toRequestBody("application/json".toMediaType())
        http.newCall(Request.Builder().url("$SALAS?${Senal.autenticacion(ctx, "sala")}").post(cuerpo).build()).execute().use { r ->
            if (!r.isSuccessful) return null
            // Members whose id does not match the hash of their public key are dropped. The rest
            // get an empty number and name.
            val a = JSONObject(r.body!!.string()).optJSONArray("miembros") ?: JSONArray()
            (0 until a.length()).map { a.getJSONObject(it) }
                .filter { Identidad.idDe(it.optString("pub")) == it.optString("id") }
                .map { Enlace(it.getString("id"), it.getString("pub"), "", "") }
        }
    } catch (e: Exception) {
        Log.w(TAG, "sala: ${e.message}")
        null
    }

    private fun datosMios(ctx: Context, o: JSONObject) {
        o.put("n", Directorio.miNumero(ctx)).put("m", Enlaces.miNombre(ctx))
        if (prueba.isNotEmpty()) o.put("prueba", prueba)
    }

    /**
     * The list includes everyone in `dentro`, even `e` itself. The receiver skips its own id and
     * the sender's id.
     */
    private fun avisarLlamada(ctx: Context, e: Enlace) {
        val lista = JSONArray()
        for (p in dentro) lista.put(JSONObject().put("id", p.enlace.id).put("pub", p.enlace.pub).put("numero", p.enlace.numero))
        enviar(ctx, e, "g-llamada") { put("nombre", nombre).put("video", conVideo).put("miembros", lista); datosMios(ctx, this) }
    }

    fun contestar(ctx: Context, video: Boolean) {
        val app = ctx.applicationContext
        if (fase != Fase.SONANDO) return
        principal.removeCallbacks(perdida)
        Timbre.callar(app, true)
        conVideo = video
        fase = Fase.CONECTANDO
        ponerMedios(app, video)
        val todos = listOfNotNull(quienLlama) + miembros
        // Members who are still ringing ignore this "g-unirse" and send their own when they
        // answer.
        for (e in todos) { anadir(e); enviar(app, e, "g-unirse") { datosMios(app, this) } }
    }

    fun rechazar(ctx: Context) {
        if (fase != Fase.SONANDO) return
        // Only the person who called is told about the rejection.
        quienLlama?.let { enviar(ctx.applicationContext, it, "g-rechazar") {} }
        terminar(ctx.applicationContext, "Llamada rechazada")
    }

    fun colgar(ctx: Context) {
        if (!activa()) return
        val app = ctx.applicationContext
        // Iterates over a copy of `dentro`, and the sends are queued before `terminar` clears the
        // list.
        for (p in dentro.toList()) enviar(app, p.enlace, "g-salir") {}
        if (esReunion) salida.execute { sala(app, true) }
        terminar(app, "Has salido")
    }

    private fun terminar(ctx: Context, motivo: String) {
        // The guard makes repeated calls do nothing once the call has ended.
        if (!activa()) return
        principal.removeCallbacks(perdida)
        for (p in dentro) cerrar(p)
        dentro.clear()
        medios?.cerrar(); medios = null
        this.motivo = motivo
        fase = Fase.TERMINADA
        Timbre.callar(ctx, true)
        ServicioVideo.finLlamada(ctx)
        Senal.cerrar(ctx)
        // The TERMINADA phase stays visible for 2 seconds, unless a new call has started in the
        // meantime.
        principal.postDelayed({ if (fase == Fase.TERMINADA) fase = Fase.LIBRE }, 2_000L)
    }

    /**
     * Leaves the participant in `dentro`. Only `quitar` removes it.
     */
    private fun cerrar(p: Participante) {
        p.perdida?.let { principal.removeCallbacks(it) }
        p.motor?.cerrar(); p.motor = null
        p.video = null
        p.conectado = false
    }

    private fun quitar(ctx: Context, p: Participante) {
        cerrar(p)
        dentro.remove(p)
        if (dentro.isEmpty() && !esReunion && fase != Fase.SONANDO) terminar(ctx, "Se han ido todos")
    }

    /**
     * Returns the existing participant when the id is already present, so no id appears twice.
     */
    private fun anadir(e: Enlace): Participante =
        dentro.firstOrNull { it.enlace.id == e.id } ?: Participante(e).also { dentro.add(it) }

    fun girar() { medios?.girar { cambiosLocal++ } }
    fun cambiarMicro() { micro = !micro; medios?.microfono(micro) }
    fun cambiarCamara(ctx: Context) { camara = !camara; medios?.camara(camara) }

    fun cambiarAltavoz(ctx: Context) {
        altavoz = !altavoz
        ctx.getSystemService(AudioManager::class.java)?.isSpeakerphoneOn = altavoz
    }

    /** Enciende la cámara a mitad de la llamada y la manda a todos (con una oferta nueva donde haga falta). */
    fun activarVideo(ctx: Context) {
        val app = ctx.applicationContext
        // Does nothing when there are no local media or no video could be started.
        val v = medios?.activarVideo(app) ?: return
        camara = true; conVideo = true; cambiosLocal++
        for (p in dentro) {
            val m = p.motor ?: continue
            // Only connections where `adjuntarVideoCompartido` returns true get a new offer.
            if (m.adjuntarVideoCompartido(v, BITRATE)) m.crearOferta { d -> enviar(app, p.enlace, "g-oferta") { put("sdp", d.description) } }
        }
    }

    /** Añade a un contacto con Vigía a la llamada; el error para el usuario, o null si le suena. */
    fun anadirEnlace(ctx: Context, e: Enlace): String? {
        if (!activa()) return "No estás en una llamada"
        if (dentro.any { it.enlace.id == e.id }) return "Ya está en la llamada"
        if (dentro.size >= MAXIMO) return "Caben $MAXIMO personas más, como mucho"
        anadir(e)
        avisarLlamada(ctx.applicationContext, e)
        return null
    }

    /** Añade por número: busca si tiene Vigía; [hecho] recibe el error, o null. */
    fun anadirPorTexto(ctx: Context, texto: String, hecho: (String?) -> Unit) {
        val app = ctx.applicationContext
        thread(name = "vigia-grupo-anadir") {
            // The lookup runs off the main thread, and `hecho` is always called back on the main
            // thread.
            val e = MensajeCifrado.destino(app, texto.trim())?.copy(numero = texto.trim())
            principal.post { hecho(if (e == null) "Ese número no tiene Vigía" else anadirEnlace(app, e)) }
        }
    }

    fun enviar(ctx: Context, e: Enlace, tipo: String, datos: JSONObject.() -> Unit) {
        // `datos` fills the packet right away on the caller's thread, with the current `sala`.
        // Only the send waits on `salida`.
        val paquete = JSONObject().put("tipo", tipo).put("sala", sala).apply(datos)
        salida.execute { Senal.enviarConectando(ctx, e.id, paquete) }
    }

    private fun motor(ctx: Context, p: Participante): Motor {
        p.motor?.let { return it }
        val m = Motor(ctx, ParticipanteEventos(ctx, p.enlace, p))
        // Without shared media, the connection gets an audio-only set, which is then kept for the
        // whole call.
        m.iniciarCompartido(Senal.ice(ctx), medios ?: MediosLocales(ctx, false).also { medios = it }, BITRATE)
        p.motor = m
        return m
    }

    fun cambioConexion(p: Participante, s: PeerConnection.PeerConnectionState) {
        val ctx = app ?: return
        // Ignores late events for a participant that has already been removed.
        if (p !in dentro) return
        when (s) {
            PeerConnection.PeerConnectionState.CONNECTED -> {
                p.perdida?.let { principal.removeCallbacks(it) }
                p.conectado = true
                if (fase == Fase.LLAMANDO || fase == Fase.CONECTANDO) {
                    fase = Fase.EN_CURSO
                    motivo = ""
                    conectadoDesde = System.currentTimeMillis()
                }
            }
            PeerConnection.PeerConnectionState.DISCONNECTED -> {
                p.conectado = false
                // Checks `conectado` when the timer fires, so a reconnection within 5 seconds
                // keeps the participant.
                val r = Runnable { if (!p.conectado) quitar(ctx, p) }
                p.perdida = r
                principal.postDelayed(r, VOLVER_MS)
            }
            // FAILED removes the participant at once, with no grace period.
            PeerConnection.PeerConnectionState.FAILED -> quitar(ctx, p)
            else -> {}
        }
    }

    /** Un paquete de grupo que trae [Senal]; se atiende en el hilo principal, en orden. */
    internal fun recibido(ctx: Context, de: String, pub: String, p: JSONObject) {
        principal.post { atender(ctx, de, pub, p) }
    }

    private fun atender(ctx: Context, de: String, pub: String, p: JSONObject) {
        val tipo = p.optString("tipo")
        if (tipo == "g-llamada") {
            if (activa() || Videollamada.ocupada()) {
                // A repeated invitation for the current room is ignored instead of rejected.
                if (p.optString("sala") != sala) enviarA(ctx, de, pub, p.optString("sala"), "g-rechazar")
                return
            }
            // Quien no es un enlace conocido sale con lo que dice, sin número que buscar en la agenda.
            val quien = Enlaces.porId(ctx, de)?.takeIf { it.pub == pub }
                ?: Enlace(de, pub, "", p.optString("m").ifBlank { p.optString("n") }, verificado = false)
            // Adopts the caller's room, so the packets that follow match `sala`.
            empezar(ctx, p.optString("nombre").ifBlank { "Grupo" }, p.optBoolean("video", true), Fase.SONANDO, p.optString("sala"))
            quienLlama = quien
            val yo = Identidad.id(ctx)
            val lista = p.optJSONArray("miembros") ?: JSONArray()
            for (i in 0 until lista.length()) {
                val o = lista.optJSONObject(i) ?: continue
                val id = o.optString("id")
                // Skips me, the caller, and any entry whose public key does not hash to its id.
                if (id == yo || id == de || Identidad.idDe(o.optString("pub")) != id) continue
                miembros.add(Enlaces.porId(ctx, id) ?: Enlace(id, o.optString("pub"), o.optString("numero"), ""))
            }
            principal.postDelayed(perdida, TIMBRE_MS)
            Timbre.entrante(ctx, Videollamada.nombreDe(ctx, quien), conVideo, true,
                Intent(ctx, LlamadaGrupoActivity::class.java).setAction(LlamadaGrupoActivity.CONTESTAR))
            return
        }
        // Drops every packet except "g-llamada" when no call is active or when the room differs.
        if (!activa() || p.optString("sala") != sala) return
        // In a meeting, a "g-unirse" without the matching proof is ignored.
        if (esReunion && tipo == "g-unirse" && p.optString("prueba") != prueba) return
        // A sender counts as a participant only if both its id and its public key match.
        val part = dentro.firstOrNull { it.enlace.id == de && it.enlace.pub == pub }
        when (tipo) {
            "g-unirse" -> {
                if (fase == Fase.SONANDO) return
                val q = part ?: anadir(Enlaces.porId(ctx, de)?.takeIf { it.pub == pub }
                    ?: Enlace(de, pub, p.optString("n"), p.optString("m"), verificado = false))
                // A repeated "g-unirse" is ignored once a connection exists.
                if (q.motor != null) return
                val m = motor(ctx, q)
                q.ofreci = true
                m.crearOferta { d -> enviar(ctx, q.enlace, "g-oferta") { put("sdp", d.description) } }
            }
            "g-oferta" -> {
                val q = part ?: return
                // Los dos ofrecieron a la vez: gana la oferta del id menor.
                if (q.motor != null && q.ofreci && !q.conectado) {
                    if (Identidad.id(ctx) < de) return
                    cerrar(q)
                }
                q.ofreci = false
                val m = motor(ctx, q)
                // Candidates that arrived before the connection existed are passed to it now.
                q.antes.forEach(m::anadirCandidato); q.antes.clear()
                m.ponerRemota("offer", p.optString("sdp")) {
                    m.crearRespuesta { d -> enviar(ctx, q.enlace, "g-respuesta") { put("sdp", d.description) } }
                }
            }
            "g-respuesta" -> part?.motor?.ponerRemota("answer", p.optString("sdp"))
            "g-ice" -> {
                val q = part ?: return
                val c = IceCandidate(p.optString("mid"), p.optInt("linea"), p.optString("cand"))
                val m = q.motor
                // Without a connection, the candidate waits in `antes` until "g-oferta" creates
                // one.
                if (m != null) m.anadirCandidato(c) else q.antes.add(c)
            }
            "g-salir", "g-rechazar" -> part?.let { quitar(ctx, it) }
        }
    }

    private fun enviarA(ctx: Context, de: String, pub: String, s: String, tipo: String) {
        // Replies in the sender's room, not mine, so the sender can match it to their own call.
        val paquete = JSONObject().put("tipo", tipo).put("sala", s)
        salida.execute { Senal.enviarConectando(ctx, de, paquete) }
    }

    /**
     * Each byte gives 2 hex digits, so 8 bytes give 16.
     */
    private fun aleatorio(bytes: Int) = ByteArray(bytes).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
}
