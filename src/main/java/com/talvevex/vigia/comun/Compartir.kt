package com.talvevex.vigia.comun

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

/**
 * Compartir con otras apps y con el sistema: archivos de las carpetas de la caché a través del
 * FileProvider de la suite (autoridad "<paquete>.archivos", res/xml/compartir.xml), y textos.
 */
object Compartir {

    /** Carpeta [nombre] dentro de la caché, creada si hace falta. */
    fun carpeta(ctx: Context, nombre: String): File = File(ctx.cacheDir, nombre).apply { mkdirs() }

    /** URI content:// con la que otra app puede leer (o escribir) [archivo], si se le concede. */
    fun uriDe(ctx: Context, archivo: File): Uri =
        FileProvider.getUriForFile(ctx, ctx.packageName + ".archivos", archivo)

    /** Abre el panel de compartir con un texto. */
    fun texto(ctx: Context, texto: String, titulo: String) {
        abrir(ctx, Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, texto), titulo)
    }

    /** Abre el panel de compartir con un archivo de tipo [tipo] y, si lo hay, un texto. */
    fun archivo(ctx: Context, archivo: File, tipo: String, titulo: String, texto: String? = null) {
        val i = Intent(Intent.ACTION_SEND).setType(tipo.ifEmpty { "application/octet-stream" })
            .putExtra(Intent.EXTRA_STREAM, uriDe(ctx, archivo))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (texto != null) i.putExtra(Intent.EXTRA_TEXT, texto)
        abrir(ctx, i, titulo)
    }

    private fun abrir(ctx: Context, i: Intent, titulo: String) {
        ctx.startActivity(Intent.createChooser(i, titulo).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
