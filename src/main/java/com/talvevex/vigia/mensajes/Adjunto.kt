package com.talvevex.vigia.mensajes

import android.net.Uri

/** Un adjunto de mensaje; tipo es su tipo MIME. */
data class Adjunto(
    /** Id de la fila en content://mms/part, para abrirlo. */
    val id: Long,
    val tipo: String,
    val nombre: String
) {
    /** Uri de la parte MMS con este id. */
    val uri: Uri get() = Uri.parse("content://mms/part/$id")
    /**
     * These are case-sensitive prefix checks on the MIME type, so an uppercase type matches none
     * of them.
     */
    val esImagen get() = tipo.startsWith("image/")
    val esVideo get() = tipo.startsWith("video/")
    val esAudio get() = tipo.startsWith("audio/")
}
