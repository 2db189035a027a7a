package com.talvevex.vigia.telefono.video

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.webrtc.VideoProcessor
import java.io.File
import java.io.FileOutputStream

// Los ajustes del vídeo: qué fondo se pone detrás y la máscara sobre la
// cara. Viven en sus propias preferencias y en un archivo de imagen propio.
object Filtros {
    var fondo by mutableStateOf(Fondo.NINGUNO)
        private set
    var cara by mutableStateOf(Cara.NINGUNO)
        private set

    private var app: Context? = null

    @Volatile
    internal var fotoCambiada = 0 // cuenta los cambios de fondo

    private fun preferencias(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("video_ajustes", Context.MODE_PRIVATE)

    fun cargar(ctx: Context) {
        app = ctx.applicationContext
        // A missing or unknown stored name falls back to NINGUNO.
        fondo = runCatching { Fondo.valueOf(preferencias(ctx).getString("fondo", Fondo.NINGUNO.name)!!) }
            .getOrDefault(Fondo.NINGUNO)
        cara = runCatching { Cara.valueOf(preferencias(ctx).getString("cara", Cara.NINGUNO.name)!!) }
            .getOrDefault(Cara.NINGUNO)
        // Si quedó marcado "Mi foto" pero el archivo ya no está, se vuelve
        // a "Sin efecto".
        if (fondo == Fondo.FOTO && !archivoFoto(ctx).exists()) fondo = Fondo.NINGUNO
    }

    fun ponerFondo(ctx: Context, f: Fondo) {
        fondo = f
        preferencias(ctx).edit().putString("fondo", f.name).apply()
        // Bumped on every change, even FOTO to FOTO, so a new photo is noticed while fondo stays
        // the same.
        fotoCambiada++
    }

    fun ponerCara(ctx: Context, c: Cara) {
        cara = c
        preferencias(ctx).edit().putString("cara", c.name).apply()
    }

    fun activos(): Boolean = fondo != Fondo.NINGUNO || cara != Cara.NINGUNO

    internal fun archivoFoto(ctx: Context): File = File(ctx.filesDir, "fondo_video.jpg")

    // La foto se reduce hasta no pasar de 2000 píxeles por lado y se
    // guarda como JPEG; después queda puesta como fondo.
    fun guardarFoto(ctx: Context, uri: Uri): Boolean = try {
        val opciones = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opciones) }
        var muestreo = 1
        // Halves until the longer side fits. A 4032 px side gives 4032 → 2016 → 1008, so muestreo
        // is 4. If bounds could not be read, outWidth is -1 and muestreo stays 1.
        while (maxOf(opciones.outWidth, opciones.outHeight) / muestreo > 2000) muestreo *= 2
        val bmp = ctx.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = muestreo })
        } ?: return false
        // Always overwrites the single file returned by archivoFoto.
        FileOutputStream(archivoFoto(ctx)).use { bmp.compress(Bitmap.CompressFormat.JPEG, 88, it) }
        ponerFondo(ctx, Fondo.FOTO)
        true
    } catch (e: Exception) {
        false
    }

    // El procesador de vídeo que aplica los filtros.
    fun procesador(ctx: Context): VideoProcessor {
        app = ctx.applicationContext
        // Re-reads the saved choices, replacing fondo and cara with the stored values.
        cargar(ctx) // por si aún no se habían cargado los ajustes
        return Procesador(ctx.applicationContext)
    }
}
