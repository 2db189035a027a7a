package com.talvevex.vigia.mensajes

/**
 * Una conversacion grupal.
 */
data class Grupo(
    val id: String,
    val nombre: String,
    val miembros: List<String>,
    val hilo: Long
)
