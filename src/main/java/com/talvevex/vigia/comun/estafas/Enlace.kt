/*
 * Holds one link together with its domain, a state and a detail text.
 */
package com.talvevex.vigia.comun.estafas

data class Enlace(
    val url: String,
    val dominio: String,
    val estado: String,
    val detalle: String
)
