/*
 * A keyed signal with regex list, point weight, reason and optional advice.
 */
package com.talvevex.vigia.comun.estafas

internal class Senal(
    val clave: String,
    val todas: List<Regex>,
    val puntos: Int,
    val motivo: String,
    val consejo: String = ""
)
