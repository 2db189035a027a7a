/*
 * Immutable value holding a list of ids, one number's details and a count.
 */
package com.talvevex.vigia.telefono

data class Entrada(
    val ids: List<Long>,
    val numero: String,
    val nombre: String?,
    val tipo: Int,
    val fecha: Long,
    val duracion: Long,
    val veces: Int
)
