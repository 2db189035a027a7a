package com.talvevex.vigia.mensajes

data class Conversacion(
    val hilo: Long,
    val direccion: String,
    val fragmento: String,   // última frase
    val fecha: Long,         // última actividad
    val noLeidos: Int,
    /** El último mensaje lo mandaste TÚ. */
    val ultimoEsMio: Boolean
)
