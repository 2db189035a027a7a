package com.talvevex.vigia.telefono.video

/**
 * Un contacto con Vigía: su equipo (id y clave pública), el número por el que se le conoce, su nombre y si se
 * ha comprobado en persona o con los 4 emojis. [p2p] marca un PC emparejado por QR.
 */
data class Enlace(
    val id: String,
    val pub: String,
    val numero: String,
    val nombre: String,
    val verificado: Boolean = true,
    val p2p: Boolean = false,
)
