package com.talvevex.vigia.correo

/** Lo visto en un adjunto: su nivel y un texto. */
data class AdjuntoVisto(val indice: Int, val nombre: String, val nivel: Int, val texto: String)
