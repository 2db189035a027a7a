package com.talvevex.vigia.mensajes

import android.net.Uri

/** Datos de un adjunto con su tipo, nombre y tamaño. */
class Preparado(
    val tipo: String,
    val nombre: String,
    val datos: ByteArray,
    val uri: Uri? = null,
    val tam: Long = datos.size.toLong(),
)
