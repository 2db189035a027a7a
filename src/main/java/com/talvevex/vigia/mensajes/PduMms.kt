package com.talvevex.vigia.mensajes

/** Cabecera y partes de un PDU MMS ya leído. */
class PduMms(
    val tipoMensaje: Int,
    val transaccion: String? = null,
    val ubicacion: String? = null,
    val de: String? = null,
    val para: List<String> = emptyList(),
    val asunto: String? = null,
    val fecha: Long = 0L,
    val tamano: Long = 0L,
    val idMensaje: String? = null,
    val tipoContenido: String? = null,
    val partes: List<ParteMms> = emptyList(),
    val estadoRespuesta: Int = 0
)
