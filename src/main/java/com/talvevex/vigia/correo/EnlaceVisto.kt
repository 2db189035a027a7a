package com.talvevex.vigia.correo

/** Un enlace que apareció en el cuerpo de un correo, con su nivel. */
data class EnlaceVisto(
    val url: String,        // el href real
    val dominio: String,    // dominio de destino
    val nivel: Int,
    val titulo: String,     // titulo corto
    val detalle: String,    // explicacion legible
    val visible: String,    // texto visible del enlace
)
