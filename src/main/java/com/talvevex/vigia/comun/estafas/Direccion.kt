package com.talvevex.vigia.comun.estafas

/** Dirección de destino dentro de un link, prescindiendo del puerto. */
data class Direccion(
    val esquema: String,
    val usuario: String?,
    val host: String
)
