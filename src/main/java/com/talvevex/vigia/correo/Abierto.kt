package com.talvevex.vigia.correo

/** El mensaje abierto, con todo lo leído. */
data class Abierto(
    val resumen: Resumen,
    val para: List<String>,
    val cc: List<String>,
    val responderA: String?,
    val texto: String,
    val enlaces: List<Pair<String, String>>,
    val adjuntos: List<AdjuntoInfo>,
    val autenticacion: String,
    val ics: List<String>,      // invitaciones de calendario (iCalendar)
    /** Id del mensaje. */
    val idMensaje: String?,
    /** Texto para el análisis; por defecto, [texto]. */
    val textoAnalisis: String = texto,
)
