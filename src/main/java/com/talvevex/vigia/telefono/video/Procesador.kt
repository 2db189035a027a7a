/*
 * Filters live camera frames for a WebRTC pipeline and hands each result to the sink.
 * onFrameCaptured converts each frame to I420 and may start an asynchronous ML Kit selfie
 * segmentation on a half-resolution NV21 copy. It then builds a new I420 frame that blends the
 * person over a blurred copy, a cached photo or a flat colour, and can also smooth or brighten
 * luma. The segmentation callback publishes its mask through volatile fields, and the next
 * composed frame reads them, so a frame may use a mask from an earlier frame. When filters are off
 * or composing throws, the original frame goes out.
 */
package com.talvevex.vigia.telefono.video

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.Segmentation
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.max
import kotlin.math.min
import org.webrtc.JavaI420Buffer
import org.webrtc.VideoFrame
import org.webrtc.VideoProcessor
import org.webrtc.VideoSink

/**
 * Procesa cada fotograma de la cámara en directo: aplica los filtros de
 * fondo (desenfoque o foto) y de cara. Recibe cada frame, produce otro
 * frame (nuevo), y si algo falla transmite el original.
 *
 * Modelo: ML Kit "Selfie Segmentation" en modo STREAM, on-device.
 */
internal class Procesador(private val ctx: Context) : VideoProcessor {

    /**
     * Last mask as row-major floats of mascaraAncho × mascaraAlto. It is written on the ML Kit
     * success callback and read by componer on the capture thread.
     */
    @Volatile private var mascara: FloatArray? = null
    @Volatile private var mascaraAncho = 0
    @Volatile private var mascaraAlto = 0
    /**
     * True from launching a segmentation until its completion listener runs. Frames arriving
     * meanwhile skip segmentation and reuse the previous mask.
     */
    @Volatile private var ocupado = false
    private var salida: VideoSink? = null
    /**
     * Scratch NV21 buffer, reallocated only when the half-resolution size changes.
     */
    private var nv21: ByteArray? = null

    /**
     * With a raw-size mask the result comes at the model's own resolution, not the input's, so
     * alfa rescales it to the image.
     */
    private val segmentador by lazy {
        Segmentation.getClient(
            SelfieSegmenterOptions.Builder()
                .setDetectorMode(SelfieSegmenterOptions.STREAM_MODE)
                .enableRawSizeMask()
                .build()
        )
    }

    override fun setSink(sink: VideoSink?) { salida = sink }
    override fun onCapturerStarted(started: Boolean) {}
    /**
     * Clearing the mask means a restarted capture does not blend with a mask from the previous
     * session.
     */
    override fun onCapturerStopped() { mascara = null }

    override fun onFrameCaptured(frame: VideoFrame) {
        // With no sink set, frames are dropped.
        val sink = salida ?: return
        // Sin filtros: se devuelve EL MISMO frame (cero coste, cero copias).
        if (!Filtros.activos()) { sink.onFrame(frame); return }

        val i420 = frame.buffer.toI420()
        if (i420 == null) { sink.onFrame(frame); return }
        try {
            val ancho = i420.width
            val alto = i420.height
            val conFondo = Filtros.fondo != Fondo.NINGUNO

            // Lanza la segmentacion (asincrona); la mascara llega cuando
            // este lista, el render nunca espera.
            if (conFondo) segmentar(i420, frame.rotation)

            val salidaBuf = JavaI420Buffer.allocate(ancho, alto)
            try {
                componer(i420, salidaBuf, frame.rotation, conFondo)
                sink.onFrame(VideoFrame(salidaBuf, frame.rotation, frame.timestampNs))
            } finally {
                // Releases this method's reference to the output, also when composing or the sink
                // throws; a sink that keeps the frame holds its own reference.
                salidaBuf.release()
            }
        } catch (_: Throwable) {
            // Falla el filtro -> se sirve el original.
            try {
                // If forwarding the original also throws, the I420 copy is released here because
                // the release below is skipped.
                sink.onFrame(frame)
            } catch (e: Throwable) {
                i420.release()
                throw e
            }
        }
        // Reached after both the filtered path and the successful fallback.
        i420.release()
    }

    /** Convierte el I420 a NV21 a media resolución y lanza la segmentación si no hay una en curso. */
    private fun segmentar(i420: VideoFrame.I420Buffer, rotacion: Int) {
        if (ocupado) return
        // Se segmenta a media resolución y solo con dimensiones pares.
        val ancho = i420.width / 2
        val alto = i420.height / 2
        // Example: 1280×720 gives 640×360, which is even, so tam = 345600. 1280×722 gives 640×361
        // and skips segmentation for that frame.
        if (ancho % 2 != 0 || alto % 2 != 0) return
        val tam = ancho * alto * 3 / 2
        val nv = nv21?.takeIf { it.size == tam } ?: ByteArray(tam).also { nv21 = it }
        val yBuf = i420.dataY
        val yStride = i420.strideY
        var o = 0
        for (y in 0 until alto) {
            val base = y * 2 * yStride
            // Luma is decimated by taking every other pixel of every other row, without averaging.
            for (x in 0 until ancho) nv[o++] = yBuf[base + x * 2]
        }
        val uBuf = i420.dataU
        val vBuf = i420.dataV
        val uStride = i420.strideU
        val vStride = i420.strideV
        // The I420 chroma planes are already half the frame size, so every other sample gives the
        // quarter-size chroma. NV21 stores it interleaved as V then U.
        for (y in 0 until alto / 2) {
            for (x in 0 until ancho / 2) {
                nv[o++] = vBuf[y * 2 * vStride + x * 2]
                nv[o++] = uBuf[y * 2 * uStride + x * 2]
            }
        }
        ocupado = true
        val imagen = InputImage.fromByteArray(nv, ancho, alto, rotacion, InputImage.IMAGE_FORMAT_NV21)
        segmentador.process(imagen)
            .addOnSuccessListener { mask ->
                val fb = mask.buffer.order(ByteOrder.nativeOrder()).asFloatBuffer()
                val m = FloatArray(mask.width * mask.height)
                fb.rewind()
                fb.get(m)
                mascaraAncho = mask.width
                mascaraAlto = mask.height
                mascara = m
            }
            .addOnCompleteListener { ocupado = false }
    }

    /** Opacidad de la persona en el pixel de imagen (bilineal + corona). */
    private fun alfa(px: Int, py: Int, w: Int, h: Int, rot: Int, m: FloatArray, mw: Int, mh: Int): Float {
        // Imagen rotada -> cuadro sin rotar (origen de la segmentación).
        val x: Int
        val y: Int
        val nw: Int
        val nh: Int
        when (rot) {
            // Example: rot 90 with w=640, h=480 maps pixel (0,0) to x=479, y=0 with nw=480,
            // nh=640.
            90 -> { x = h - 1 - py; y = px; nw = h; nh = w }
            180 -> { x = w - 1 - px; y = h - 1 - py; nw = w; nh = h }
            270 -> { x = py; y = w - 1 - px; nw = h; nh = w }
            else -> { x = px; y = py; nw = w; nh = h }
        }
        // This maps 0..nw-1 onto 0..mw-1; for example, nw=640 and mw=256 send x=639 to gx=255. The
        // max(1, …) guard avoids dividing by zero for one-pixel dimensions.
        val gx = x * (mw - 1).toFloat() / (max(1, nw - 1))
        val gy = y * (mh - 1).toFloat() / (max(1, nh - 1))
        val x0 = gx.toInt(); val y0 = gy.toInt()
        val x1 = min(x0 + 1, mw - 1); val y1 = min(y0 + 1, mh - 1)
        val fx = gx - x0; val fy = gy - y0
        // Bilinear weight of the four surrounding mask cells.
        val v = m[y0 * mw + x0] * (1 - fx) * (1 - fy) +
                m[y0 * mw + x1] * fx * (1 - fy) +
                m[y1 * mw + x0] * (1 - fx) * fy +
                m[y1 * mw + x1] * fx * fy
        // Corona estrecha de transicion para que no haya bordes duros.
        return ((v - 0.25f) / 0.5f).coerceIn(0f, 1f)
    }

    private fun componer(
        i420: VideoFrame.I420Buffer, dst: JavaI420Buffer, rot: Int, conFondo: Boolean
    ) {
        val w = i420.width
        val h = i420.height
        val yA = i420.dataY; val uA = i420.dataU; val vA = i420.dataV
        val yAS = i420.strideY; val uAS = i420.strideU; val vAS = i420.strideV
        val yB = dst.dataY; val uB = dst.dataU; val vB = dst.dataV
        val yBS = dst.strideY; val uBS = dst.strideU; val vBS = dst.strideV
        // Reading the mask once gives every pixel of this frame the same mask array.
        val m = if (conFondo) mascara else null  // sin fondo se sirve la imagen ENTERA
        val mw = mascaraAncho; val mh = mascaraAlto
        val fondo = Filtros.fondo
        val cara = Filtros.cara
        val suavizar = cara == Cara.SUAVIZAR || cara == Cara.LOS_DOS
        val luz = cara == Cara.LUZ || cara == Cara.LOS_DOS

        // Planos reducidos (desenfocados) para el fondo difuminado.
        val desenfocado = if (m != null && fondo == Fondo.DESENFOCAR) reducir(yA, yAS, w, h, 16) else null
        val desenfocadoU = desenfocado?.let { reducir(uA, uAS, w / 2, h / 2, 8) }
        val desenfocadoV = desenfocado?.let { reducir(vA, vAS, w / 2, h / 2, 8) }
        // Face smoothing uses a finer 4×4 average of the whole luma plane.
        val borroso = if (suavizar) reducir(yA, yAS, w, h, 4) else null  // suavizado de cara
        // Stays null if the photo cannot be decoded, and blending then falls back to the flat
        // colour below.
        val foto = if (m != null && fondo == Fondo.FOTO) fotoPlanos(w, h, rot) else null

        // Each iteration covers one 2×2 luma block and its single U/V sample. Alpha is computed
        // once at the block's top-left pixel and applied to all four luma pixels and the chroma.
        for (cy in 0 until h / 2) {
            for (cx in 0 until w / 2) {
                val px0 = cx * 2; val py0 = cy * 2
                // Opacidad de la persona; 1 si no hay mascara.
                val a = if (m != null && mw > 0 && fondo != Fondo.NINGUNO) alfa(px0, py0, w, h, rot, m, mw, mh) else 1f
                for (sy in 0..1) for (sx in 0..1) {
                    val x = px0 + sx; val y = py0 + sy
                    var pixel = (yA.get(y * yAS + x).toInt() and 0xFF).toFloat()
                    // Cara: suavizado (mezcla con su propio desenfoque) y luz.
                    if (borroso != null) pixel = pixel * 0.55f + sampleBilinear(borroso, x, y, 4) * 0.45f
                    // Example: 100 becomes 122, while 230 becomes 265 and is capped at 255.
                    if (luz) pixel = min(255f, pixel * 1.10f + 12f)
                    if (a < 1f) {
                        val fv = if (desenfocado != null) sampleBilinear(desenfocado, x, y, 16).toFloat()
                                 else if (foto != null) (foto.first[y * w + x].toInt() and 0xFF).toFloat()
                                 else 0x24.toFloat()
                        // Example: a=0.5, pixel 200 and background 100 give 150.
                        pixel = pixel * a + fv * (1 - a)
                    }
                    yB.put(y * yBS + x, pixel.toInt().coerceIn(0, 255).toByte())
                }
                var u = (uA.get(cy * uAS + cx).toInt() and 0xFF).toFloat()
                var v = (vA.get(cy * vAS + cx).toInt() and 0xFF).toFloat()
                if (a < 1f) {
                    val fu: Float; val fvv: Float
                    if (desenfocadoU != null && desenfocadoV != null) {
                        fu = sampleBilinear(desenfocadoU, cx, cy, 8).toFloat()
                        fvv = sampleBilinear(desenfocadoV, cx, cy, 8).toFloat()
                    } else if (foto != null) {
                        // The photo's chroma planes are packed with row width w/2 and have no
                        // stride padding.
                        val idx = cy * (w / 2) + cx
                        fu = (foto.second[idx].toInt() and 0xFF).toFloat()
                        fvv = (foto.third[idx].toInt() and 0xFF).toFloat()
                    } else { fu = 0x91.toFloat(); fvv = 0x79.toFloat() }
                    u = u * a + fu * (1 - a)
                    v = v * a + fvv * (1 - a)
                }
                uB.put(cy * uBS + cx, u.toInt().coerceIn(0, 255).toByte())
                vB.put(cy * vBS + cx, v.toInt().coerceIn(0, 255).toByte())
            }
        }
    }

    /**
     * Returns each block's mean with the grid width and height. Each bloque×bloque tile is
     * averaged over every other pixel in both directions. For example, w=1280 and bloque=16 give
     * an 80-cell-wide grid. max(1, …) keeps at least one cell for planes smaller than a block.
     */
    private fun reducir(plano: ByteBuffer, stride: Int, w: Int, h: Int, bloque: Int): Triple<IntArray, Int, Int> {
        val ow = max(1, w / bloque)
        val oh = max(1, h / bloque)
        val out = IntArray(ow * oh)
        for (by in 0 until oh) for (bx in 0 until ow) {
            var sum = 0
            var n = 0
            var y = by * bloque
            while (y < min(h, by * bloque + bloque)) {
                var x = bx * bloque
                while (x < min(w, bx * bloque + bloque)) { sum += plano.get(y * stride + x).toInt() and 0xFF; n++; x += 2 }
                y += 2
            }
            // The n == 0 guard avoids dividing by zero.
            out[by * ow + bx] = if (n == 0) 0 else sum / n
        }
        return Triple(out, ow, oh)
    }

    private fun sampleBilinear(reducido: Triple<IntArray, Int, Int>, px: Int, py: Int, bloque: Int): Int {
        val (nivel, ow, oh) = reducido
        // Subtracting 0.5 centres samples on cells; for example, px=24 with bloque 16 gives 1.0,
        // exactly cell 1. The coercion clamps edge pixels to the outer cells.
        val gx = (px / bloque.toFloat() - 0.5f).coerceIn(0f, (ow - 1).toFloat())
        val gy = (py / bloque.toFloat() - 0.5f).coerceIn(0f, (oh - 1).toFloat())
        val x0 = gx.toInt(); val y0 = gy.toInt()
        val x1 = min(x0 + 1, ow - 1); val y1 = min(y0 + 1, oh - 1)
        val fx = gx - x0; val fy = gy - y0
        val top = nivel[y0 * ow + x0] * (1 - fx) + nivel[y0 * ow + x1] * fx
        val bot = nivel[y1 * ow + x0] * (1 - fx) + nivel[y1 * ow + x1] * fx
        return (top * (1 - fy) + bot * fy).toInt()
    }

    // --- fondo-foto: la foto elegida como cuadro fijo ----------------------
    private var foto: Triple<ByteArray, ByteArray, ByteArray>? = null
    private var fotoClave = ""

    /** Planos Y/U/V de la foto, reescalada a la imagen, para rellenar el fondo.
     *  Se prepara una vez por formato/rotación/cambio de foto y se cachea. */
    private fun fotoPlanos(w: Int, h: Int, rot: Int): Triple<ByteArray, ByteArray, ByteArray>? {
        // Including fotoCambiada in the key means a newly chosen photo invalidates the cache, just
        // as a size or rotation change does.
        val clave = "$w.$h.$rot.${Filtros.fotoCambiada}"
        if (clave == fotoClave) return foto
        fotoClave = clave
        // Reset before decoding, so a failed decode stays cached as null until the key changes,
        // and the file is not re-read every frame.
        foto = null
        val bmp = BitmapFactory.decodeFile(Filtros.archivoFoto(ctx).path) ?: return null
        // Tamaño visible tras la rotación (la imagen se recibe girada).
        val (vw, vh) = if (rot == 90 || rot == 270) h to w else w to h
        // This is a cover scale: the photo fills the visible area and the overflow is cropped.
        // Example: a 1000×1000 photo in 480×640 gives escala 0.64, a 640×640 image and an x offset
        // of −80.
        val escala = maxOf(vw.toFloat() / bmp.width, vh.toFloat() / bmp.height)
        val lienzo = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val m = Matrix()
        m.postScale(escala, escala)
        m.postTranslate((vw - bmp.width * escala) / 2, (vh - bmp.height * escala) / 2)
        // Rotating by −rot around the visible centre and then shifting to the buffer centre stores
        // the photo so it looks upright once the frame's rotation is applied. With rot 90, w=640
        // and h=480, the final shift is (80, −80).
        m.postRotate(-rot.toFloat(), vw / 2f, vh / 2f)
        m.postTranslate((w - vw) / 2f, (h - vh) / 2f)
        Canvas(lienzo).drawBitmap(bmp, m, Paint(Paint.FILTER_BITMAP_FLAG))
        val px = IntArray(w * h)
        lienzo.getPixels(px, 0, w, 0, 0, w, h)
        val y = ByteArray(w * h)
        val u = ByteArray((w / 2) * (h / 2))
        val v = ByteArray((w / 2) * (h / 2))
        for (i in px.indices) {
            val c = px[i]
            val r = (c shr 16) and 0xFF; val g = (c shr 8) and 0xFF; val b = c and 0xFF
            // Fixed-point RGB to luma, clamped to a byte. Chroma below takes the top-left pixel of
            // each 2×2 block.
            y[i] = (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).coerceIn(0, 255).toByte()
        }
        for (cy in 0 until h / 2) for (cx in 0 until w / 2) {
            val c = px[(cy * 2) * w + cx * 2]
            val r = (c shr 16) and 0xFF; val g = (c shr 8) and 0xFF; val b = c and 0xFF
            u[cy * (w / 2) + cx] = (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).coerceIn(0, 255).toByte()
            v[cy * (w / 2) + cx] = (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).coerceIn(0, 255).toByte()
        }
        foto = Triple(y, u, v)
        return foto
    }
}
