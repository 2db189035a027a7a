package com.talvevex.vigia.mensajes

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.effect.Presentation
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Videos en MMS: reduce el video a un MP4 H.264 chiquito que quepa en el tope del mensaje.
 * Media3 Transformer hace el encoding.
 */
object VideoMms {

    /** Resultado de una reducción: el MP4 final, sus segundos y si se cortó. */
    class Hecho(val datos: ByteArray, val segundos: Int, val recortado: Boolean)

    private fun duracionMs(ctx: Context, uri: Uri): Long = try {
        MediaMetadataRetriever().run {
            // Released also when the source cannot be read.
            try {
                setDataSource(ctx, uri)
                extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: -1L
            } finally { release() }
        }
    } catch (e: Exception) { -1L }

    /**
     * Reduce [uri] a un MP4 H.264 de como mucho [max] bytes. Bloquea: llamar desde un hilo de fondo.
     * null si no se pudo hacer (el video es ilegible, o no cabe ni recortado). Reintenta una vez con
     * menos bitrate si se pasó del tope.
     */
    fun reducir(ctx: Context, uri: Uri, max: Int): Hecho? {
        val duracionTotalMs = duracionMs(ctx, uri)
        if (duracionTotalMs <= 0L) return null

        // This is 88% of the cap in bits. For example, max 300_000 gives 2_112_000 bits.
        val topeBits = (max.toLong() * 8 * 88 / 100) // 88% del tope, en bits
        var segundos = duracionTotalMs / 1000.0
        val audioBps = 24_000L // AAC mono chico
        // Bits per second left for video once audio is taken out. For example, 2_112_000 bits over
        // 30 s is 70_400, minus 24_000 leaves 46_400.
        var videoBps = (topeBits / segundos - audioBps).toLong()
        val recortado = videoBps < 120_000L
        if (recortado) {
            // 144_000 is the 120 kbps video floor plus the audio. For example, 2_112_000 / 144_000
            // keeps about 14.6 s, and never less than 2 s.
            segundos = (topeBits / 144_000.0).coerceAtLeast(2.0)
            videoBps = 120_000L
        }
        videoBps = videoBps.coerceAtMost(800_000L)

        // Smaller frames as the bitrate drops. The height stays fixed across both attempts.
        val heightPx = if (videoBps >= 500_000L) 480 else if (videoBps >= 250_000L) 360 else 240
        val destino = File(ctx.cacheDir, "video-mms-${System.currentTimeMillis()}.mp4")

        // The second attempt only lowers the bitrate to 70%. The cut length and height stay the
        // same.
        repeat(2) { intento ->
            if (intento == 1) videoBps = (videoBps * 0.7).toLong()
            destino.delete()
            val okEnc = exportar(ctx, uri, destino, videoBps.toInt(), heightPx,
                if (recortado) (segundos * 1000).toLong() else -1L)
            // A failed encode returns null without retrying.
            if (!okEnc) return null
            val tam = destino.length()
            // An empty file counts as a miss, just like one over the cap.
            if (tam in 1..max.toLong()) {
                val datos = destino.readBytes()
                destino.delete()
                return Hecho(datos, segundos.toInt(), recortado)
            }
        }
        destino.delete()
        return null
    }

    /** Corre Media3 Transformer y espera a que termine (se llama desde un hilo de fondo). */
    private fun exportar(ctx: Context, uri: Uri, destino: File, videoBps: Int, height: Int, recortarHastaMs: Long): Boolean {
        // Blocks on the latch while the export runs on the main looper. Calling this from the main
        // thread would stall until the timeout.
        val terminado = CountDownLatch(1)
        var ok = false
        var exportacion: Transformer? = null
        Handler(Looper.getMainLooper()).post {
            try {
                val medio = MediaItem.Builder().setUri(uri).apply {
                    // Only clip when a positive end is given. -1 means the whole video.
                    if (recortarHastaMs > 0) setClippingConfiguration(
                        MediaItem.ClippingConfiguration.Builder().setEndPositionMs(recortarHastaMs).build())
                }.build()

                val editado = EditedMediaItem.Builder(medio)
                    .setEffects(Effects(emptyList(), listOf(Presentation.createForHeight(height))))
                    .build()

                // Fallback lets the encoder adjust settings it can't support.
                val encoders = DefaultEncoderFactory.Builder(ctx)
                    .setRequestedVideoEncoderSettings(
                        VideoEncoderSettings.Builder().setBitrate(videoBps).build())
                    .setEnableFallback(true)
                    .build()

                Transformer.Builder(ctx)
                    .setVideoMimeType(MimeTypes.VIDEO_H264)
                    .setAudioMimeType(MimeTypes.AUDIO_AAC)
                    .setEncoderFactory(encoders)
                    .addListener(object : Transformer.Listener {
                        override fun onCompleted(composition: Composition, res: ExportResult) { ok = true; terminado.countDown() }
                        override fun onError(composition: Composition, res: ExportResult, ex: ExportException) { terminado.countDown() }
                    })
                    .build()
                    .also { exportacion = it }
                    .start(editado, destino.absolutePath)
            } catch (e: Exception) {
                terminado.countDown()
            }
        }
        // On timeout this returns false unless onCompleted already ran, and the export still running
        // is cancelled on its looper, so the encoder stops writing the file the caller deletes.
        if (!terminado.await(3, TimeUnit.MINUTES)) Handler(Looper.getMainLooper()).post { exportacion?.cancel() }
        return ok
    }
}
