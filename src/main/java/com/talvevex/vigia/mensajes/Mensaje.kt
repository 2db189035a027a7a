package com.talvevex.vigia.mensajes

/**
 * Un mensaje de un chat, SMS o MMS. [tipo] es el `type` del SMS o la caja (`msg_box`) del MMS:
 * 1 entrada, 2 enviado, 4 saliendo, 5 fallido (los mismos números en las dos tablas).
 */
data class Mensaje(
    val id: Long,
    val hilo: Long,
    val direccion: String,
    val texto: String,
    val fecha: Long,
    val tipo: Int,
    val esMms: Boolean = false,
    val adjuntos: List<Adjunto> = emptyList(),
    val cifrado: Boolean = false,
) {
    /** Lo mandé yo: todo lo que no es de la bandeja de entrada. */
    val esMio: Boolean get() = tipo != 1

    /** El envío no salió. */
    val fallido: Boolean get() = tipo == 5

    /** La fila en las marcas de Extras y ViaVigia: "s<id>" para un SMS, "m<id>" para un MMS. */
    val clave: String get() = (if (esMms) "m" else "s") + id
}
