package com.talvevex.vigia.correo

/** Lo que el análisis lee de un correo: remitente, asunto, texto, enlaces (href, visible), adjuntos y autenticación. */
data class Entrada(
    val nombre: String,
    val correo: String,
    val asunto: String,
    val texto: String,
    val enlaces: List<Pair<String, String>> = emptyList(),
    val adjuntos: List<AdjuntoInfo> = emptyList(),
    val autenticacion: String = "",
    val responderA: String? = null,
    /** El correo de la cuenta que lo recibe. */
    val miCorreo: String = "",
)
