package com.talvevex.vigia.telefono.video

import android.content.Context
import android.util.Log
import androidx.core.content.ContextCompat
import org.json.JSONArray
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpParameters
import org.webrtc.RtpReceiver
import org.webrtc.RtpSender
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSink
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * Motor de la llamada.
 */
class Motor(private val ctx: Context, private val eventos: Eventos) {

    interface Eventos {
        fun candidato(c: IceCandidate)
        fun estado(e: PeerConnection.PeerConnectionState)
        fun videoRemoto(t: VideoTrack)
    }

    private var pc: PeerConnection? = null
    private var fuenteVideo: VideoSource? = null
    private var fuenteAudio: AudioSource? = null
    private var capturador: CameraVideoCapturer? = null
    private var ayudante: SurfaceTextureHelper? = null

    private var audioLocal: AudioTrack? = null
    var frontal: Boolean = true; private set

    /** Calidad activa: Full HD o HD segun la camara y los filtros. */
    var calidad: Calidad = Calidad.HD; private set

    var videoLocal: VideoTrack? = null; private set
    /** The track made from this call's own camera; a shared one belongs to other calls. */
    private var videoPropio: VideoTrack? = null

    private var emisorVideo: RtpSender? = null
    private var compartidos = false
    private val pendientes = ArrayList<IceCandidate>()
    private var remotaPuesta = false

    fun iniciarCompartido(ice: JSONArray, medios: MediosLocales, bitrate: Int) {
        crearPc(ice)
        // This marks the tracks as belonging to MediosLocales, so cerrar closes the connection
        // (and any camera of its own that activarVideo turned on) and leaves them alive.
        compartidos = true
        val a = medios.audio
        if (a != null) { pc?.addTrack(a, listOf("vigia")) }
        audioLocal = a
        val v = medios.video
        if (v != null) {
            videoLocal = v
            calidad = medios.calidad
            emisorVideo = pc?.addTrack(v, listOf("vigia"))
            ajustarCodificador(bitrate)
        } else {
            // Sin video que compartir: solo se recibe.
            pc?.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
                RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY))
        }
    }

    private fun crearPc(ice: JSONArray) {
        val f = fabrica(ctx)
        val servidores = (0 until ice.length()).map { ice.getJSONObject(it) }
        val servidoresIce = servidores.map { o ->
            val urls = o.get("urls").let { u ->
                if (u is JSONArray) (0 until u.length()).map { u.getString(it) } else listOf(u.toString())
            }
            val conf = PeerConnection.IceServer.builder(urls)
            val user = o.optString("username", "")
            val clave = o.optString("credential", "")
            // Empty username or credential values are left unset rather than sent as empty
            // strings.
            if (user.isNotEmpty()) conf.setUsername(user)
            if (clave.isNotEmpty()) conf.setPassword(clave)
            conf.createIceServer()
        }
        val cfg = PeerConnection.RTCConfiguration(servidoresIce).apply {
            // Unified plan is what makes addTrack, addTransceiver and per-transceiver setTrack
            // behave as used here.
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            // Gathering continues after the first round, so new candidates keep reaching candidato
            // when the network changes.
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
            bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
            rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
        }
        pc = f.createPeerConnection(cfg, object : PeerConnection.Observer {
            override fun onIceCandidate(c: IceCandidate) = eventos.candidato(c)
            override fun onConnectionChange(e: PeerConnection.PeerConnectionState) = eventos.estado(e)
            // Only remote video tracks are reported; audio tracks are not passed to eventos.
            override fun onTrack(t: RtpTransceiver) {
                val tk = t.receiver.track()
                if (tk is VideoTrack) eventos.videoRemoto(tk)
            }
            override fun onAddStream(s: MediaStream?) {}
            override fun onAddTrack(r: RtpReceiver?, s: Array<out MediaStream>?) {}
            override fun onDataChannel(d: DataChannel?) {}
            override fun onIceCandidatesRemoved(c: Array<out IceCandidate>?) {}
            override fun onIceConnectionChange(s: PeerConnection.IceConnectionState?) {}
            override fun onSignalingChange(s: PeerConnection.SignalingState?) {}
            override fun onRenegotiationNeeded() {}
            override fun onRemoveStream(s: MediaStream?) {}
            override fun onIceGatheringChange(s: PeerConnection.IceGatheringState?) {}
            override fun onIceConnectionReceivingChange(b: Boolean) {}
        })
    }

    /**
     * Crea la conexion y agrega los medios.
     */
    fun iniciar(ice: JSONArray, quiereFullHd: Boolean, conVideo: Boolean, esOferta: Boolean = true) {
        val f = fabrica(ctx)
        crearPc(ice)

        // Audio
        val cons = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("googEchoCancellation", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("googNoiseSuppression", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("googAutoGainControl", "true"))
        }
        fuenteAudio = f.createAudioSource(cons)
        val at = f.createAudioTrack("audio0", fuenteAudio)
        pc?.addTrack(at, listOf("vigia"))
        audioLocal = at

        if (!conVideo) {
            // Only the offering side adds a receive-only video transceiver. The answering side
            // gets its video transceiver from the remote offer.
            if (esOferta) {
                pc?.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
                    RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY))
            }
        }

        val enum = Camera2Enumerator(ctx)
        // The front camera is preferred, then the first camera listed. With no cameras, dev is
        // null and no video is created.
        val dev = enum.deviceNames.firstOrNull { enum.isFrontFacing(it) } ?: enum.deviceNames.firstOrNull()
        val permitido = ContextCompat.checkSelfPermission(
            ctx, android.Manifest.permission.CAMERA) == android.content.pm.PackageManager.PERMISSION_GRANTED
        if (conVideo && permitido && dev != null) {
            frontal = enum.isFrontFacing(dev)
            // A null format list counts as empty, which forces HD.
            val formatos = enum.getSupportedFormats(dev) ?: emptyList()
            Filtros.cargar(ctx)
            // Con filtros activos la camara se queda en HD.
            calidad = if (quiereFullHd && !Filtros.activos() &&
                formatos.any { it.width >= 1920 && it.height >= 1080 }) Calidad.FULL_HD else Calidad.HD
            capturador = enum.createCapturer(dev, null)
            ayudante = SurfaceTextureHelper.create("vigia-camara", egl.eglBaseContext)
            fuenteVideo = f.createVideoSource(false)
            // El procesador de frames aplica los filtros.
            fuenteVideo!!.setVideoProcessor(Filtros.procesador(ctx))
            capturador!!.initialize(ayudante, ctx, fuenteVideo!!.capturerObserver)
            capturador!!.startCapture(calidad.ancho, calidad.alto, calidad.fps)
            videoLocal = f.createVideoTrack("video0", fuenteVideo).also { videoPropio = it }
            emisorVideo = pc?.addTrack(videoLocal, listOf("vigia"))
            ajustarCodificador()
        } else if (conVideo && esOferta) {
            // Without a camera or its permission the offer still carries video, receive-only, so
            // the other side's video can arrive.
            pc?.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
                RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY))
        }
    }

    /**
     * Ajusta bitrate, cuadros por segundo y preferencia de degradacion del emisor de video.
     */
    private fun ajustarCodificador(bitrate: Int = calidad.bitrate) {
        // Without a video sender nothing is adjusted.
        val emisor = emisorVideo ?: return
        val params = emisor.parameters
        // BALANCED lets the encoder trade frame rate against resolution under load. A scale of 1.0
        // starts sending at the full capture size.
        params.degradationPreference = RtpParameters.DegradationPreference.BALANCED
        params.encodings.forEach {
            it.maxBitrateBps = bitrate
            // The floor is fixed at 300 kbps whatever bitrate is requested.
            it.minBitrateBps = 300_000
            it.maxFramerate = calidad.fps
            it.scaleResolutionDownBy = 1.0
        }
        emisor.setParameters(params)
    }

    /** Observador que fija la descripcion local creada y luego la entrega. */
    private fun sdp(alHacer: (SessionDescription) -> Unit) = object : SdpObserver {
        override fun onCreateSuccess(d: SessionDescription) {
            // The caller's callback runs only after the local description is set. If creating or
            // setting it fails, the failure is only logged and the callback is never called.
            pc?.setLocalDescription(object : SdpObserver {
                override fun onSetSuccess() = alHacer(d)
                override fun onSetFailure(m: String) { Log.w(TAG, "local: $m") }
                override fun onCreateSuccess(x: SessionDescription) {}
                override fun onCreateFailure(m: String) {}
            }, d)
        }
        override fun onCreateFailure(m: String) { Log.w(TAG, "sdp: $m") }
        override fun onSetFailure(m: String) { Log.w(TAG, "sdp: $m") }
        override fun onSetSuccess() {}
    }

    /**
     * Without a connection this returns null and the callback never runs.
     */
    fun crearOferta(listo: (SessionDescription) -> Unit) = pc?.createOffer(sdp(listo), MediaConstraints())
    fun crearRespuesta(listo: (SessionDescription) -> Unit) = pc?.createAnswer(sdp(listo), MediaConstraints())

    /** Fija la descripcion remota y agrega los candidatos que esperaban. */
    fun ponerRemota(tipo: String, texto: String, listo: () -> Unit = {}) {
        val d = SessionDescription(SessionDescription.Type.fromCanonicalForm(tipo), texto)
        pc?.setRemoteDescription(object : SdpObserver {
            override fun onSetSuccess() {
                // The flag is set and the queue drained under the same lock as anadirCandidato. A
                // candidate arriving at the same time is either queued before the drain or added
                // directly, never lost.
                synchronized(pendientes) {
                    remotaPuesta = true
                    pendientes.forEach { pc?.addIceCandidate(it) }
                    pendientes.clear()
                }
                listo()
            }
            override fun onSetFailure(m: String) { Log.w(TAG, "remota: $m") }
            override fun onCreateSuccess(x: SessionDescription) {}
            override fun onCreateFailure(m: String) {}
        }, d)
    }

    /**
     * Candidates that arrive before the remote description is set are queued, because the
     * connection cannot take them yet. The check and the queueing share the lock with the drain in
     * ponerRemota, so no candidate is left in the list after it is emptied.
     */
    fun anadirCandidato(c: IceCandidate) =
        synchronized(pendientes) { if (remotaPuesta) pc?.addIceCandidate(c) else pendientes.add(c) }

    /** Altura del video que sale y del que entra. */
    fun alturas(listo: (subida: Int, bajada: Int) -> Unit) {
        // The reported heights are the largest frameHeight among outbound and inbound video
        // streams. A direction with no video stats reports 0.
        pc?.getStats { reporte ->
            var subida = 0; var bajada = 0
            for (s in reporte.statsMap.values) {
                if (s.members["kind"] != "video") continue
                val alto = (s.members["frameHeight"] as? Number)?.toInt() ?: continue
                when (s.type) {
                    "outbound-rtp" -> subida = maxOf(subida, alto)
                    "inbound-rtp" -> bajada = maxOf(bajada, alto)
                }
            }
            listo(subida, bajada)
        }
    }

    fun cerrar() {
        // Medios compartidos: se cierra la conexion y la camara propia que encendio activarVideo;
        // los tracks compartidos no se destruyen aqui.
        if (compartidos) {
            try { capturador?.stopCapture() } catch (_: Exception) {}
            pc?.dispose(); pc = null
            videoPropio?.dispose(); videoPropio = null
            videoLocal = null; audioLocal = null
            fuenteVideo?.dispose(); fuenteVideo = null
            capturador?.dispose(); capturador = null
            ayudante?.dispose(); ayudante = null
            return
        }
        // Capture stops first, so no frames reach a source being disposed. Tracks are released
        // before their sources, and the texture helper last. A failing stopCapture must not stop
        // the rest of the cleanup. Only this call's own video track is disposed, not a shared one
        // attached with adjuntarVideoCompartido.
        try { capturador?.stopCapture() } catch (_: Exception) {}
        pc?.dispose(); pc = null
        videoPropio?.dispose(); videoPropio = null; videoLocal = null
        audioLocal?.dispose(); audioLocal = null
        fuenteVideo?.dispose(); fuenteVideo = null
        fuenteAudio?.dispose(); fuenteAudio = null
        capturador?.dispose(); capturador = null
        ayudante?.dispose(); ayudante = null
    }

    /**
     * Disabling only mutes the track. The sender and the negotiation stay as they are.
     */
    fun camara(activa: Boolean) { videoLocal?.setEnabled(activa) }
    fun microfono(activo: Boolean) { audioLocal?.setEnabled(activo) }

    /**
     * Si la camara arrancó desactivada, la prende: crea el video y lo publica renegociando.
     * Devuelve si hubo renegociacion (quien llama debe crear y mandar una nueva oferta).
     */
    fun activarVideo(quiereFullHd: Boolean): Boolean {
        // If video already exists it is only re-enabled, and no renegotiation is needed.
        if (videoLocal != null) { videoLocal?.setEnabled(true); return false }
        val f = fabrica(ctx)
        val enum = Camera2Enumerator(ctx)
        val dev = enum.deviceNames.firstOrNull { enum.isFrontFacing(it) } ?: enum.deviceNames.firstOrNull()
            ?: return false
        val permitido = ContextCompat.checkSelfPermission(
            ctx, android.Manifest.permission.CAMERA) == android.content.pm.PackageManager.PERMISSION_GRANTED
        if (!permitido) return false
        frontal = enum.isFrontFacing(dev)
        val formatos = enum.getSupportedFormats(dev) ?: emptyList()
        Filtros.cargar(ctx)
        calidad = if (quiereFullHd && !Filtros.activos() &&
            formatos.any { it.width >= 1920 && it.height >= 1080 }) Calidad.FULL_HD else Calidad.HD
        capturador = enum.createCapturer(dev, null)
        ayudante = SurfaceTextureHelper.create("vigia-camara", egl.eglBaseContext)
        fuenteVideo = f.createVideoSource(false)
        // El procesador de frames aplica los filtros.
        fuenteVideo!!.setVideoProcessor(Filtros.procesador(ctx))
        capturador!!.initialize(ayudante, ctx, fuenteVideo!!.capturerObserver)
        capturador!!.startCapture(calidad.ancho, calidad.alto, calidad.fps)
        videoLocal = f.createVideoTrack("video0", fuenteVideo).also { videoPropio = it }
        // Si ya habia un transceptor de video (iniciado en recibo o con camara off),
        // se adjunta el track en vez de agregar uno nuevo.
        val transc = pc?.transceivers?.firstOrNull { it.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO }
        if (transc != null) {
            transc.sender.setTrack(videoLocal, false)
            transc.setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_RECV)
            emisorVideo = transc.sender
        } else {
            emisorVideo = pc?.addTrack(videoLocal, listOf("vigia"))
        }
        ajustarCodificador()
        return true
    }

    /**
     * Adjunta el video COMPARTIDO a esta llamada (sin camara propia).
     * Devuelve si hubo renegociacion (quien llama manda una nueva oferta).
     */
    fun adjuntarVideoCompartido(v: VideoTrack, bitrate: Int): Boolean {
        // Attaching the same track again does nothing and reports no renegotiation.
        if (videoLocal === v) return false
        videoLocal = v
        val transc = pc?.transceivers?.firstOrNull { it.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO }
        if (transc != null) {
            transc.sender.setTrack(v, false)
            transc.setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_RECV)
            emisorVideo = transc.sender
        } else {
            emisorVideo = pc?.addTrack(v, listOf("vigia"))
        }
        ajustarCodificador(bitrate)
        return true
    }

    /** Cambia entre camara frontal y trasera. */
    fun girarCamara(hecho: (frontal: Boolean) -> Unit = {}) {
        capturador?.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
            // frontal changes only when the switch succeeds. On error, hecho is not called.
            override fun onCameraSwitchDone(esFrontal: Boolean) { frontal = esFrontal; hecho(esFrontal) }
            override fun onCameraSwitchError(m: String?) {}
        })
    }

    fun verLocal(s: VideoSink) { videoLocal?.addSink(s) }
    fun dejarDeVerLocal(s: VideoSink) { videoLocal?.removeSink(s) }

    companion object {
        private const val TAG = "VigiaVideo"
        /**
         * There is one factory per process. It is created under the lock, so
         * PeerConnectionFactory.initialize runs only once.
         */
        @Volatile private var fabrica: PeerConnectionFactory? = null
        /** Contexto GL COMPARTIDO (lazy = se crea al primer uso, no al de cargar la clase). */
        val egl: EglBase by lazy { EglBase.create() }

        /** Fabrica unica de conexiones; se crea la primera vez que se pide. */
        @Synchronized
        fun fabrica(ctx: Context): PeerConnectionFactory {
            fabrica?.let { return it }
            // The application context is used so the factory does not hold on to an Activity.
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(ctx.applicationContext)
                    .createInitializationOptions())
            val modulo = JavaAudioDeviceModule.builder(ctx.applicationContext)
                .setUseHardwareAcousticEchoCanceler(true)
                .setUseHardwareNoiseSuppressor(true)
                .createAudioDeviceModule()
            val nueva = PeerConnectionFactory.builder()
                .setAudioDeviceModule(modulo)
                .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl.eglBaseContext, true, true))
                .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
                .createPeerConnectionFactory()
            fabrica = nueva
            return nueva
        }
    }
}
