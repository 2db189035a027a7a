// Stand-in for the media side of the WebRTC Android library (org.webrtc): its native library cannot load on the JVM.
// Tracks are plain objects: a video track hands the frames of its source to its sinks; the camera is a device and
// is not rebuilt: its capturer makes a plain test picture (a bright oval, "the person", on a dark background) a few
// times a second; renderers draw nothing and only count the frames they get. Only the members the app calls.
package org.webrtc

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.view.SurfaceView
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList

abstract class MediaStreamTrack internal constructor(private val id: String) {
    enum class MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }

    @Volatile private var activa = true
    @Volatile var desechada = false
        private set

    fun id() = id
    fun enabled() = activa
    fun setEnabled(si: Boolean): Boolean { activa = si; return true }
    open fun dispose() { desechada = true }
}

class AudioSource internal constructor() {
    /**
     * Does nothing here, while the library's dispose frees the native audio source.
     */
    fun dispose() {}
}

class AudioTrack internal constructor(id: String) : MediaStreamTrack(id)

class VideoTrack internal constructor(id: String) : MediaStreamTrack(id) {
    private val sumideros = CopyOnWriteArrayList<VideoSink>()
    /** Alto del último fotograma que pasó (las estadísticas lo leen). */
    @Volatile var alto = 0
        private set

    fun addSink(s: VideoSink) { sumideros.addIfAbsent(s) }
    fun removeSink(s: VideoSink) { sumideros.remove(s) }

    internal fun entregar(f: VideoFrame) {
        if (!enabled() || desechada) return
        alto = f.buffer.height
        sumideros.forEach { it.onFrame(f) }
    }

    override fun dispose() { sumideros.clear(); super.dispose() }
}

fun interface VideoSink {
    fun onFrame(frame: VideoFrame)
}

interface CapturerObserver {
    fun onCapturerStarted(success: Boolean)
    fun onCapturerStopped()
    fun onFrameCaptured(frame: VideoFrame)
}

interface VideoProcessor : CapturerObserver {
    fun setSink(sink: VideoSink?)
}

class VideoSource internal constructor() {
    internal val pistas = CopyOnWriteArrayList<VideoTrack>()
    @Volatile private var procesador: VideoProcessor? = null
    private val salida = VideoSink { f -> pistas.forEach { it.entregar(f) } }

    val capturerObserver: CapturerObserver = object : CapturerObserver {
        override fun onCapturerStarted(success: Boolean) { procesador?.onCapturerStarted(success) }
        override fun onCapturerStopped() { procesador?.onCapturerStopped() }
        override fun onFrameCaptured(frame: VideoFrame) {
            val p = procesador
            if (p != null) p.onFrameCaptured(frame) else salida.onFrame(frame)
        }
    }

    fun setVideoProcessor(p: VideoProcessor?) {
        procesador?.setSink(null)
        procesador = p
        p?.setSink(salida)
    }

    fun dispose() { setVideoProcessor(null); pistas.clear() }
}

class VideoFrame(val buffer: Buffer, val rotation: Int, val timestampNs: Long) {
    interface Buffer {
        val width: Int
        val height: Int
        fun toI420(): I420Buffer?
        fun retain()
        fun release()
    }

    interface I420Buffer : Buffer {
        val dataY: ByteBuffer
        val dataU: ByteBuffer
        val dataV: ByteBuffer
        val strideY: Int
        val strideU: Int
        val strideV: Int
    }

    fun retain() = buffer.retain()
    fun release() = buffer.release()
}

class JavaI420Buffer private constructor(
    override val width: Int, override val height: Int,
    override val dataY: ByteBuffer, override val dataU: ByteBuffer, override val dataV: ByteBuffer,
) : VideoFrame.I420Buffer {
    override val strideY get() = width
    override val strideU get() = (width + 1) / 2
    override val strideV get() = (width + 1) / 2
    override fun toI420() = this
    /**
     * Retain and release do nothing here, while the library's buffer counts references and frees
     * its memory when the count reaches zero.
     */
    override fun retain() {}
    override fun release() {}

    companion object {
        @JvmStatic
        fun allocate(width: Int, height: Int): JavaI420Buffer {
            val c = ((width + 1) / 2) * ((height + 1) / 2)
            return JavaI420Buffer(width, height, ByteBuffer.allocateDirect(width * height),
                ByteBuffer.allocateDirect(c), ByteBuffer.allocateDirect(c))
        }
    }
}

interface EglBase {
    interface Context

    val eglBaseContext: Context

    companion object {
        @JvmStatic
        fun create(): EglBase = object : EglBase {
            override val eglBaseContext = object : Context {}
        }
    }
}

class SurfaceTextureHelper private constructor(val nombre: String) {
    fun dispose() {}

    companion object {
        @JvmStatic
        fun create(nombre: String, compartido: EglBase.Context?): SurfaceTextureHelper? = SurfaceTextureHelper(nombre)
    }
}

class CameraEnumerationAndroid {
    class CaptureFormat(val width: Int, val height: Int, val framerate: Int)
}

interface VideoCapturer {
    fun initialize(ayudante: SurfaceTextureHelper?, ctx: Context, observador: CapturerObserver)
    fun startCapture(ancho: Int, alto: Int, fps: Int)
    fun stopCapture()
    fun dispose()
}

interface CameraVideoCapturer : VideoCapturer {
    interface CameraSwitchHandler {
        fun onCameraSwitchDone(isFrontCamera: Boolean)
        fun onCameraSwitchError(error: String?)
    }

    interface CameraEventsHandler

    fun switchCamera(handler: CameraSwitchHandler?)
}

/** Las cámaras del móvil, según el CameraManager del sistema. */
class Camera2Enumerator(ctx: Context) {
    private val camaras = ctx.getSystemService(CameraManager::class.java)

    val deviceNames: Array<String> get() = try { camaras?.cameraIdList ?: emptyArray() } catch (_: Exception) { emptyArray() }

    fun isFrontFacing(nombre: String) = try {
        camaras!!.getCameraCharacteristics(nombre).get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT
    } catch (_: Exception) { false }

    /** Los formatos de una cámara de móvil corriente. */
    fun getSupportedFormats(nombre: String): List<CameraEnumerationAndroid.CaptureFormat>? =
        listOf(1920 to 1080, 1280 to 720, 960 to 540, 640 to 480).map { CameraEnumerationAndroid.CaptureFormat(it.first, it.second, 30) }

    /**
     * The events handler is ignored here, so no camera event ever reaches it.
     */
    fun createCapturer(nombre: String, eventos: CameraVideoCapturer.CameraEventsHandler?): CameraVideoCapturer = Camara(this, nombre)

    /** La cámara de pruebas: unos fotogramas por segundo con la figura clara en medio. */
    private class Camara(private val enumerador: Camera2Enumerator, @Volatile var nombre: String) : CameraVideoCapturer {
        private var observador: CapturerObserver? = null
        @Volatile private var hilo: Thread? = null

        override fun initialize(ayudante: SurfaceTextureHelper?, ctx: Context, observador: CapturerObserver) {
            this.observador = observador
        }

        // The requested fps is ignored: a frame comes every INTERVALO_MS, so 500 ms gives about
        // two frames a second whatever fps asks, and without an observer from initialize nothing
        // starts.
        override fun startCapture(ancho: Int, alto: Int, fps: Int) {
            val obs = observador ?: return
            stopCapture()
            obs.onCapturerStarted(true)
            hilo = Thread {
                val inicio = System.nanoTime()
                try {
                    while (hilo === Thread.currentThread()) {
                        obs.onFrameCaptured(VideoFrame(cuadro(ancho, alto), 0, System.nanoTime() - inicio))
                        Thread.sleep(INTERVALO_MS)
                    }
                } catch (_: InterruptedException) {
                }
            }.apply { name = "camara-$nombre"; isDaemon = true }
            // Se arranca ya apuntado: el hilo sigue mientras sea el de la cámara.
            hilo?.start()
        }

        override fun stopCapture() {
            val h = hilo ?: return
            hilo = null
            h.interrupt()
            h.join(2000)
            observador?.onCapturerStopped()
        }

        override fun dispose() { stopCapture() }

        override fun switchCamera(handler: CameraVideoCapturer.CameraSwitchHandler?) {
            // Takes the first camera whose facing differs from the current one and fails through
            // the handler when there is none, while the library moves to the next name in the
            // list; the picture stays the same either way.
            val otra = enumerador.deviceNames.firstOrNull { enumerador.isFrontFacing(it) != enumerador.isFrontFacing(nombre) }
            if (otra == null) { handler?.onCameraSwitchError("No hay otra cámara"); return }
            nombre = otra
            handler?.onCameraSwitchDone(enumerador.isFrontFacing(otra))
        }

        /** Fondo oscuro y un óvalo claro centrado de la mitad del alto. */
        private fun cuadro(ancho: Int, alto: Int): JavaI420Buffer {
            val b = JavaI420Buffer.allocate(ancho, alto)
            val cx = ancho / 2f; val cy = alto / 2f; val rx = alto / 4f; val ry = alto / 3f
            for (y in 0 until alto) for (x in 0 until ancho) {
                val dx = (x - cx) / rx; val dy = (y - cy) / ry
                b.dataY.put(y * b.strideY + x, (if (dx * dx + dy * dy <= 1f) 200 else 40).toByte())
            }
            for (i in 0 until b.dataU.capacity()) { b.dataU.put(i, 128.toByte()); b.dataV.put(i, 128.toByte()) }
            return b
        }
    }

    companion object {
        const val INTERVALO_MS = 500L
    }
}

class RendererCommon {
    enum class ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }

    interface RendererEvents {
        fun onFirstFrameRendered()
        fun onFrameResolutionChanged(ancho: Int, alto: Int, rotacion: Int)
    }
}

/** La vista de un vídeo: no dibuja nada; cuenta los fotogramas que le llegan. */
class SurfaceViewRenderer(ctx: Context) : SurfaceView(ctx), VideoSink {
    @Volatile var fotogramas = 0
        private set
    var espejo = false
        private set
    var escala = RendererCommon.ScalingType.SCALE_ASPECT_FIT
        private set

    /**
     * Does nothing here: onFirstFrameRendered and onFrameResolutionChanged never fire, unlike the
     * library's renderer.
     */
    fun init(compartido: EglBase.Context?, eventos: RendererCommon.RendererEvents?) {}
    fun setEnableHardwareScaler(si: Boolean) {}
    fun setScalingType(t: RendererCommon.ScalingType) { escala = t }
    fun setMirror(si: Boolean) { espejo = si }
    fun release() {}
    override fun onFrame(frame: VideoFrame) { fotogramas++ }
}
