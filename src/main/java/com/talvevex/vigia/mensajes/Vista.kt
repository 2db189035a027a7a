package com.talvevex.vigia.mensajes

import com.talvevex.vigia.comun.Suceso

/** Vistas de la sección de Mensajes. */
sealed class Vista {
    data object Inicio : Vista()
    data class Chat(val hilo: Long, val direccion: String, val borrador: String = "") : Vista()
    /**
     * The trailing underscore keeps it apart from the imported Suceso.
     */
    data class Suceso_(val s: Suceso) : Vista()
    data object Nuevo : Vista()
    data object NuevoGrupo : Vista()
    /** Análisis de un mensaje dado por texto y remitente. */
    data class Analisis(val texto: String, val de: String) : Vista()
    /** Enlace con su texto y remitente. */
    data class Enlace(val url: String, val texto: String, val de: String) : Vista()
}
