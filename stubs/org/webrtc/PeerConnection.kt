// Stand-in for the connections of the WebRTC Android library (org.webrtc): its native library cannot load on the
// JVM. Two peers in one process really negotiate: each offer and answer is an SDP text with one m-line per
// transceiver, its direction and this connection's DTLS fingerprint; the ICE candidate names the connection.
// Once both sides have set both descriptions and received the other's candidate (all of it carried by the app's
// own signalling), they connect: state CONNECTED, onTrack for each video the other side sends, whose frames then
// reach the remote track. Disposing one side leaves the other DISCONNECTED. Only the members the app calls.
package org.webrtc

import android.content.Context
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.Executors
import org.webrtc.audio.AudioDeviceModule

class MediaConstraints {
    class KeyValuePair(val key: String, val value: String)

    val mandatory = ArrayList<KeyValuePair>()
    val optional = ArrayList<KeyValuePair>()
}

class MediaStream internal constructor(val id: String)

class DataChannel internal constructor()

class IceCandidate(@JvmField val sdpMid: String, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type {
        OFFER, PRANSWER, ANSWER, ROLLBACK;

        fun canonicalForm() = name.lowercase()

        companion object {
            @JvmStatic
            fun fromCanonicalForm(texto: String) = valueOf(texto.uppercase())
        }
    }
}

interface SdpObserver {
    fun onCreateSuccess(d: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(m: String)
    fun onSetFailure(m: String)
}

class RTCStats(val timestampUs: Double, val type: String, val id: String, val members: Map<String, Any>)

class RTCStatsReport(val timestampUs: Double, val statsMap: Map<String, RTCStats>)

fun interface RTCStatsCollectorCallback {
    fun onStatsDelivered(report: RTCStatsReport)
}

class RtpParameters internal constructor(val encodings: List<Encoding>) {
    enum class DegradationPreference { DISABLED, MAINTAIN_FRAMERATE, MAINTAIN_RESOLUTION, BALANCED }

    class Encoding internal constructor() {
        var maxBitrateBps: Int? = null
        var minBitrateBps: Int? = null
        var maxFramerate: Int? = null
        var scaleResolutionDownBy: Double? = null
    }

    var degradationPreference: DegradationPreference? = null
}

class RtpSender internal constructor() {
    @Volatile internal var pista: MediaStreamTrack? = null
    private var parametros = RtpParameters(listOf(RtpParameters.Encoding()))

    val parameters: RtpParameters get() = parametros
    /**
     * Always keeps the parameters as given and answers true, while the library can refuse them and
     * return false.
     */
    fun setParameters(p: RtpParameters): Boolean { parametros = p; return true }
    /**
     * takeOwnership is ignored here; in the library an owned track is disposed together with the
     * sender.
     */
    fun setTrack(t: MediaStreamTrack?, takeOwnership: Boolean): Boolean { pista = t; return true }
    fun track() = pista
}

class RtpReceiver internal constructor(private val pista: MediaStreamTrack) {
    fun track(): MediaStreamTrack? = pista
}

class RtpTransceiver internal constructor(val mediaType: MediaStreamTrack.MediaType, @Volatile var direction: RtpTransceiverDirection) {
    enum class RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE }

    class RtpTransceiverInit(val direction: RtpTransceiverDirection = RtpTransceiverDirection.SEND_RECV)

    val sender = RtpSender()
    val receiver = RtpReceiver(
        if (mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) VideoTrack(UUID.randomUUID().toString())
        else AudioTrack(UUID.randomUUID().toString())
    )
    @Volatile internal var mid: String? = null
    @Volatile internal var avisado = false

    fun setDirection(d: RtpTransceiverDirection): Boolean { direction = d; return true }
}

interface VideoEncoderFactory
interface VideoDecoderFactory

class DefaultVideoEncoderFactory(compartido: EglBase.Context?, vp8Intel: Boolean, h264Alto: Boolean) : VideoEncoderFactory
class DefaultVideoDecoderFactory(compartido: EglBase.Context?) : VideoDecoderFactory

class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor() {
        class Builder internal constructor() {
            fun createInitializationOptions() = InitializationOptions()
        }

        companion object {
            @JvmStatic
            fun builder(ctx: Context) = Builder()
        }
    }

    class Builder internal constructor() {
        fun setAudioDeviceModule(m: AudioDeviceModule?) = this
        fun setVideoEncoderFactory(f: VideoEncoderFactory?) = this
        fun setVideoDecoderFactory(f: VideoDecoderFactory?) = this
        fun createPeerConnectionFactory() = PeerConnectionFactory()
    }

    fun createAudioSource(c: MediaConstraints?) = AudioSource()
    fun createAudioTrack(id: String, s: AudioSource?) = AudioTrack(id)
    fun createVideoSource(isScreencast: Boolean) = VideoSource()
    fun createVideoTrack(id: String, s: VideoSource?) = VideoTrack(id).also { s?.pistas?.add(it) }
    /**
     * Never gives null here, and the configuration is only stored, never acted on.
     */
    fun createPeerConnection(cfg: PeerConnection.RTCConfiguration, observador: PeerConnection.Observer): PeerConnection? =
        PeerConnection(cfg, observador)

    companion object {
        // Loads nothing here, while the library loads its native code in initialize.
        @JvmStatic
        fun initialize(o: InitializationOptions) {}

        @JvmStatic
        fun builder() = Builder()
    }
}

class PeerConnection internal constructor(val configuracion: RTCConfiguration, private val observador: Observer) {
    enum class SdpSemantics { PLAN_B, UNIFIED_PLAN }
    enum class ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
    enum class BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }
    enum class RtcpMuxPolicy { NEGOTIATE, REQUIRE }
    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    class IceServer private constructor(val urls: List<String>, val username: String, val password: String) {
        class Builder internal constructor(private val urls: List<String>) {
            private var usuario = ""
            private var clave = ""
            fun setUsername(u: String) = apply { usuario = u }
            fun setPassword(c: String) = apply { clave = c }
            fun createIceServer() = IceServer(urls, usuario, clave)
        }

        companion object {
            @JvmStatic
            fun builder(urls: List<String>) = Builder(urls)
        }
    }

    class RTCConfiguration(val iceServers: List<IceServer>) {
        var sdpSemantics = SdpSemantics.PLAN_B
        var continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE
        var bundlePolicy = BundlePolicy.BALANCED
        var rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE
    }

    interface Observer {
        fun onSignalingChange(s: SignalingState?)
        fun onIceConnectionChange(s: IceConnectionState?)
        fun onIceConnectionReceivingChange(b: Boolean)
        fun onIceGatheringChange(s: IceGatheringState?)
        fun onIceCandidate(c: IceCandidate)
        fun onIceCandidatesRemoved(c: Array<out IceCandidate>?)
        fun onAddStream(s: MediaStream?)
        fun onRemoveStream(s: MediaStream?)
        fun onDataChannel(d: DataChannel?)
        fun onRenegotiationNeeded()
        fun onAddTrack(r: RtpReceiver?, s: Array<out MediaStream>?)
        fun onConnectionChange(e: PeerConnectionState) {}
        fun onTrack(t: RtpTransceiver) {}
    }

    /** Lo que cuenta una descripción: quién la hizo y, por m-line, tipo y dirección. */
    private class Sdp(val pc: String, val lineas: List<Pair<MediaStreamTrack.MediaType, RtpTransceiver.RtpTransceiverDirection>>)

    private val id = UUID.randomUUID().toString().replace("-", "")
    private val huella = ByteArray(32).also { SecureRandom().nextBytes(it) }.joinToString(":") { "%02X".format(it) }
    private val lista = ArrayList<RtpTransceiver>()
    private var local: Sdp? = null
    private var remota: Sdp? = null
    private var candidatoRemoto = false
    private var version = 1
    @Volatile private var estado = PeerConnectionState.NEW
    private var cerrada = false

    val transceivers: List<RtpTransceiver> get() = synchronized(registro) { lista.toList() }

    /**
     * onRenegotiationNeeded never fires here, unlike the library after addTrack.
     */
    fun addTrack(t: MediaStreamTrack?, streams: List<String>): RtpSender = synchronized(registro) {
        val tipo = if (t is VideoTrack) MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO else MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO
        val libre = lista.firstOrNull { it.mediaType == tipo && it.sender.pista == null && it.direction == RtpTransceiver.RtpTransceiverDirection.RECV_ONLY && it.mid != null }
        val tr = libre?.apply { direction = RtpTransceiver.RtpTransceiverDirection.SEND_RECV }
            ?: RtpTransceiver(tipo, RtpTransceiver.RtpTransceiverDirection.SEND_RECV).also { lista.add(it) }
        tr.sender.pista = t
        tr.sender
    }

    fun addTransceiver(tipo: MediaStreamTrack.MediaType, init: RtpTransceiver.RtpTransceiverInit): RtpTransceiver =
        synchronized(registro) { RtpTransceiver(tipo, init.direction).also { lista.add(it) } }

    private fun texto(tipo: SessionDescription.Type): String = synchronized(registro) {
        val sb = StringBuilder("v=0\r\no=- ${id.hashCode().toLong() and 0xffffffffL} ${version++} IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
        sb.append("a=group:BUNDLE ${lista.indices.joinToString(" ")}\r\na=x-vigia-pc:$id\r\n")
        lista.forEachIndexed { i, tr ->
            if (tr.mid == null) tr.mid = "$i"
            val clase = if (tr.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) "video 9 UDP/TLS/RTP/SAVPF 96" else "audio 9 UDP/TLS/RTP/SAVPF 111"
            sb.append("m=$clase\r\nc=IN IP4 0.0.0.0\r\na=mid:${tr.mid}\r\na=${direccion(tr.direction)}\r\n")
            sb.append("a=fingerprint:sha-256 $huella\r\na=setup:${if (tipo == SessionDescription.Type.OFFER) "actpass" else "active"}\r\na=rtcp-mux\r\n")
        }
        sb.toString()
    }

    private fun direccion(d: RtpTransceiver.RtpTransceiverDirection) = when (d) {
        RtpTransceiver.RtpTransceiverDirection.SEND_RECV -> "sendrecv"
        RtpTransceiver.RtpTransceiverDirection.SEND_ONLY -> "sendonly"
        RtpTransceiver.RtpTransceiverDirection.RECV_ONLY -> "recvonly"
        RtpTransceiver.RtpTransceiverDirection.INACTIVE -> "inactive"
    }

    private fun leer(texto: String): Sdp? {
        val pc = texto.lineSequence().firstOrNull { it.startsWith("a=x-vigia-pc:") }?.substringAfter(':')?.trim() ?: return null
        val lineas = ArrayList<Pair<MediaStreamTrack.MediaType, RtpTransceiver.RtpTransceiverDirection>>()
        for (l in texto.lineSequence().map { it.trim() }) {
            if (l.startsWith("m=")) lineas.add((if (l.startsWith("m=video")) MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO
                else MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO) to RtpTransceiver.RtpTransceiverDirection.SEND_RECV)
            else if (lineas.isNotEmpty()) when (l) {
                "a=sendonly" -> lineas[lineas.size - 1] = lineas.last().first to RtpTransceiver.RtpTransceiverDirection.SEND_ONLY
                "a=recvonly" -> lineas[lineas.size - 1] = lineas.last().first to RtpTransceiver.RtpTransceiverDirection.RECV_ONLY
                "a=inactive" -> lineas[lineas.size - 1] = lineas.last().first to RtpTransceiver.RtpTransceiverDirection.INACTIVE
            }
        }
        return Sdp(pc, lineas)
    }

    /**
     * The constraints are ignored here.
     */
    fun createOffer(obs: SdpObserver, c: MediaConstraints) = crear(obs, SessionDescription.Type.OFFER)

    fun createAnswer(obs: SdpObserver, c: MediaConstraints) {
        if (remota == null) { hilo.execute { obs.onCreateFailure("Sin oferta remota") }; return }
        crear(obs, SessionDescription.Type.ANSWER)
    }

    private fun crear(obs: SdpObserver, tipo: SessionDescription.Type) {
        if (cerrada) { hilo.execute { obs.onCreateFailure("Cerrada") }; return }
        val d = SessionDescription(tipo, texto(tipo))
        hilo.execute { obs.onCreateSuccess(d) }
    }

    /**
     * Only checks that the SDP names this connection, not the signalling state, and
     * onSignalingChange never fires; the first local description yields one fixed loopback
     * candidate instead of ones gathered from the network.
     */
    fun setLocalDescription(obs: SdpObserver, d: SessionDescription) {
        val sdp = leer(d.description)
        if (sdp == null || sdp.pc != id) { hilo.execute { obs.onSetFailure("SDP local ajeno") }; return }
        val primera = synchronized(registro) { (local == null).also { local = sdp } }
        hilo.execute {
            obs.onSetSuccess()
            if (primera) {
                observador.onIceGatheringChange(IceGatheringState.GATHERING)
                observador.onIceCandidate(IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host ufrag $id"))
                observador.onIceGatheringChange(IceGatheringState.COMPLETE)
            }
            intentar()
        }
    }

    fun setRemoteDescription(obs: SdpObserver, d: SessionDescription) {
        val sdp = leer(d.description)
        if (sdp == null) { hilo.execute { obs.onSetFailure("SDP no válido") }; return }
        synchronized(registro) {
            remota = sdp
            // En una oferta, cada m-line sin transceptor se queda con uno del mismo tipo añadido con addTrack, o con
            // uno nuevo que solo recibe.
            if (d.type == SessionDescription.Type.OFFER) sdp.lineas.forEachIndexed { i, (tipo, _) ->
                if (lista.none { it.mid == "$i" }) {
                    val tr = lista.firstOrNull { it.mid == null && it.mediaType == tipo }
                        ?: RtpTransceiver(tipo, RtpTransceiver.RtpTransceiverDirection.RECV_ONLY).also { lista.add(it) }
                    tr.mid = "$i"
                }
            }
            lista.sortBy { it.mid?.toIntOrNull() ?: Int.MAX_VALUE }
        }
        hilo.execute { obs.onSetSuccess(); intentar() }
    }

    /**
     * Any candidate whose text starts with candidate: only marks that the other side sent one,
     * whatever connection it names or whether it parses.
     */
    fun addIceCandidate(c: IceCandidate): Boolean {
        if (!c.sdp.startsWith("candidate:")) return false
        synchronized(registro) { candidatoRemoto = true }
        hilo.execute { intentar() }
        return true
    }

    /** Conecta con el otro lado cuando los dos están listos, y reparte los vídeos. */
    private fun intentar() {
        // Only video flows here: audio transceivers are matched by mid but carry nothing, and
        // onIceConnectionChange never fires. CONNECTING and CONNECTED are reported one after the
        // other once both sides are ready. For example, the answerer's RECV_ONLY transceiver with
        // mid 0 gets the frames of the offerer's mid-0 sender track through a forwarding sink.
        val avisos = ArrayList<() -> Unit>()
        synchronized(registro) {
            val otro = remota?.pc?.let { registro[it] } ?: return
            if (cerrada || local == null || !candidatoRemoto || otro.remota?.pc != id || otro.local == null || !otro.candidatoRemoto) return
            for (pc in listOf(this, otro)) {
                val par = if (pc === this) otro else this
                if (pc.estado != PeerConnectionState.CONNECTED) {
                    pc.estado = PeerConnectionState.CONNECTED
                    avisos.add { pc.observador.onConnectionChange(PeerConnectionState.CONNECTING) }
                    avisos.add { pc.observador.onConnectionChange(PeerConnectionState.CONNECTED) }
                }
                for (tr in pc.lista) {
                    val suyo = par.lista.firstOrNull { it.mid == tr.mid } ?: continue
                    val recibe = tr.direction.let { it == RtpTransceiver.RtpTransceiverDirection.SEND_RECV || it == RtpTransceiver.RtpTransceiverDirection.RECV_ONLY }
                    val mio = tr.receiver.track()
                    val envia = suyo.sender.pista
                    if (recibe && envia is VideoTrack && mio is VideoTrack) {
                        envia.addSink(reenvio(mio))
                        if (!tr.avisado) { tr.avisado = true; avisos.add { pc.observador.onTrack(tr) } }
                    }
                }
            }
        }
        avisos.forEach { it() }
    }

    private val reenvios = HashMap<VideoTrack, VideoSink>()
    private fun reenvio(t: VideoTrack) = reenvios.getOrPut(t) { VideoSink { f -> t.entregar(f) } }

    /**
     * Reports only video, unlike the library's full report. Each video transceiver adds at most
     * one outbound-rtp and one inbound-rtp entry, holding just kind and frameHeight, the height of
     * the last frame passed. A sender that is disabled or has passed no frame yet is left out. The
     * timestamp is wall-clock milliseconds times 1000.
     */
    fun getStats(cb: RTCStatsCollectorCallback) {
        hilo.execute {
            val m = LinkedHashMap<String, RTCStats>()
            val ahora = System.currentTimeMillis() * 1000.0
            synchronized(registro) {
                lista.forEachIndexed { i, tr ->
                    if (tr.mediaType != MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) return@forEachIndexed
                    (tr.sender.pista as? VideoTrack)?.takeIf { it.enabled() && it.alto > 0 }?.let {
                        m["out$i"] = RTCStats(ahora, "outbound-rtp", "out$i", mapOf("kind" to "video", "frameHeight" to it.alto))
                    }
                    (tr.receiver.track() as? VideoTrack)?.takeIf { it.alto > 0 }?.let {
                        m["in$i"] = RTCStats(ahora, "inbound-rtp", "in$i", mapOf("kind" to "video", "frameHeight" to it.alto))
                    }
                }
            }
            cb.onStatsDelivered(RTCStatsReport(ahora, m))
        }
    }

    fun dispose() {
        val otro = synchronized(registro) {
            if (cerrada) return
            cerrada = true
            estado = PeerConnectionState.CLOSED
            registro.remove(id)
            // El vídeo que mandaba deja de llegar al otro lado.
            val o = remota?.pc?.let { registro[it] }?.takeIf { it.remota?.pc == id }
            if (o != null) {
                for (tr in lista) o.reenvios.values.forEach { (tr.sender.pista as? VideoTrack)?.removeSink(it) }
                for (tr in o.lista) reenvios.values.forEach { (tr.sender.pista as? VideoTrack)?.removeSink(it) }
            }
            o?.takeIf { it.estado == PeerConnectionState.CONNECTED }?.also { it.estado = PeerConnectionState.DISCONNECTED }
        }
        otro?.let { o -> hilo.execute { o.observador.onConnectionChange(PeerConnectionState.DISCONNECTED) } }
    }

    init {
        synchronized(registro) { registro[id] = this }
    }

    companion object {
        /** Las conexiones vivas de este proceso, por id. */
        private val registro = HashMap<String, PeerConnection>()
        /** El hilo de señalización: los avisos llegan en él, en orden. */
        private val hilo = Executors.newSingleThreadExecutor { r -> Thread(r, "webrtc-senal").apply { isDaemon = true } }
    }
}
