package com.talvevex.vigia.telefono.video

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnectionFactory
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * El micrófono y la cámara del teléfono en una llamada grupal. A los dos se les
 * puede apagar y prender a la mitad.
 */
class MediosLocales(ctx: Context, conVideo: Boolean) {
    private var fuenteAudio: AudioSource? = null
    private var fuenteVideo: VideoSource? = null
    private var capturador: CameraVideoCapturer? = null
    private var ayudante: SurfaceTextureHelper? = null

    var audio: AudioTrack? = null
        private set
    var video: VideoTrack? = null
        private set
    var frontal = true
        private set
    var calidad = Calidad.HD
        private set

    init {
        val fabrica = Motor.fabrica(ctx)

        val restr = MediaConstraints()
        restr.mandatory.add(MediaConstraints.KeyValuePair("googEchoCancellation", "true"))
        restr.mandatory.add(MediaConstraints.KeyValuePair("googNoiseSuppression", "true"))
        restr.mandatory.add(MediaConstraints.KeyValuePair("googAutoGainControl", "true"))
        fuenteAudio = fabrica.createAudioSource(restr)
        audio = fabrica.createAudioTrack("audio0", fuenteAudio)

        // La cámara sólo si se pidió video, hay permiso de cámara y el equipo tiene una;
        // se prefiere la frontal.
        val enum = Camera2Enumerator(ctx)  // la enumeración de cámaras no pide permiso; abrirla, sí.
        val nombre = enum.deviceNames.firstOrNull { enum.isFrontFacing(it) } ?: enum.deviceNames.firstOrNull()
        val conPermisoCam = ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        if (conVideo && conPermisoCam && nombre != null) {
            frontal = enum.isFrontFacing(nombre)
            capturador = enum.createCapturer(nombre, null)
            ayudante = SurfaceTextureHelper.create("vigia-camara-grupo", Motor.egl.eglBaseContext)
            fuenteVideo = fabrica.createVideoSource(false).also { it.setVideoProcessor(Filtros.procesador(ctx)) }
            capturador!!.initialize(ayudante, ctx, fuenteVideo!!.capturerObserver)
            capturador!!.startCapture(960, 540, 24)
            video = fabrica.createVideoTrack("video0", fuenteVideo)
        }
        // Sin permiso de cámara o sin una en el equipo: `video` queda NULL.
    }

    fun microfono(activo: Boolean) { audio?.setEnabled(activo) }
    fun camara(activa: Boolean) { video?.setEnabled(activa) }

    /**
     * Prende la cámara a mitad de la llamada; si ya había video, sólo lo reactiva.
     * Devuelve null si no hay cámara o falta el permiso.
     */
    fun activarVideo(ctx: Context): VideoTrack? {
        video?.let { it.setEnabled(true); return it }
        val fabrica = Motor.fabrica(ctx)
        val enum = Camera2Enumerator(ctx)
        val nombre = enum.deviceNames.firstOrNull { enum.isFrontFacing(it) }
            ?: enum.deviceNames.firstOrNull() ?: return null
        val conPermisoCam = ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        if (!conPermisoCam) return null   // sin permiso de cámara, sólo sonido
        frontal = enum.isFrontFacing(nombre)
        capturador = enum.createCapturer(nombre, null)
        ayudante = SurfaceTextureHelper.create("vigia-camara-grupo", Motor.egl.eglBaseContext)
        fuenteVideo = fabrica.createVideoSource(false).also { it.setVideoProcessor(Filtros.procesador(ctx)) }
        capturador!!.initialize(ayudante, ctx, fuenteVideo!!.capturerObserver)
        capturador!!.startCapture(960, 540, 24)
        video = fabrica.createVideoTrack("video0", fuenteVideo)
        return video
    }

    fun girar(hecho: (esFrontal: Boolean) -> Unit = {}) {
        capturador?.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
            override fun onCameraSwitchDone(esFrontal: Boolean) {
                frontal = esFrontal
                hecho(esFrontal)
            }
            override fun onCameraSwitchError(m: String?) {}
        })
    }

    fun cerrar() {
        try { capturador?.stopCapture() } catch (_: Exception) {}
        video?.dispose(); video = null
        audio?.dispose(); audio = null
        fuenteVideo?.dispose(); fuenteVideo = null
        fuenteAudio?.dispose(); fuenteAudio = null
        capturador?.dispose(); capturador = null
        ayudante?.dispose(); ayudante = null
    }
}
