// Stand-in for ML Kit selfie segmentation (com.google.mlkit:segmentation-selfie, which no registry here serves):
// only the members the app calls. Instead of the model it marks as "person" each pixel whose brightness stands
// apart from the picture's edges (the background): confidence 1 there, 0 elsewhere, one float per pixel of the
// input (the raw-size mask). It reads NV21 pictures, the only kind the app hands it, and answers with a real
// play-services Task, as the library does.
package com.google.mlkit.vision.segmentation

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Executors
import kotlin.math.abs

class SegmentationMask internal constructor(val buffer: ByteBuffer, val width: Int, val height: Int)

interface Segmenter {
    fun process(imagen: InputImage): Task<SegmentationMask>
    fun close()
}

object Segmentation {
    private val hilo = Executors.newSingleThreadExecutor { r -> Thread(r, "segmentacion").apply { isDaemon = true } }

    fun getClient(opciones: SelfieSegmenterOptions): Segmenter = object : Segmenter {
        override fun process(imagen: InputImage): Task<SegmentationMask> {
            val w = imagen.width
            val h = imagen.height
            val datos = imagen.byteBuffer?.let { b -> ByteArray(w * h).also { b.duplicate().apply { rewind() }.get(it) } }
                ?: return Tasks.forException(IllegalArgumentException("Solo imágenes NV21"))
            return Tasks.call(hilo) { mascara(datos, w, h) }
        }

        override fun close() {}
    }

    private fun mascara(luz: ByteArray, w: Int, h: Int): SegmentationMask {
        fun y(x: Int, f: Int) = luz[f * w + x].toInt() and 0xFF
        var suma = 0L
        var n = 0
        for (x in 0 until w) { suma += y(x, 0) + y(x, h - 1); n += 2 }
        for (f in 0 until h) { suma += y(0, f) + y(w - 1, f); n += 2 }
        val fondo = suma / n
        val b = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder())
        for (f in 0 until h) for (x in 0 until w) b.putFloat(if (abs(y(x, f) - fondo) > 40) 1f else 0f)
        b.rewind()
        return SegmentationMask(b, w, h)
    }
}
