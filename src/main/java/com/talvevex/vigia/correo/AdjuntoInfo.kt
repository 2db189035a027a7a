package com.talvevex.vigia.correo

/** Información ligera de un adjunto (sin su contenido). */
data class AdjuntoInfo(val indice: Int, val nombre: String, val tam: Int, val tipo: String)
