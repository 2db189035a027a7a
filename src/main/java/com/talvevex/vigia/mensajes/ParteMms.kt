package com.talvevex.vigia.mensajes

/**
 * Una parte de un MMS: su tipo MIME, su nombre y sus bytes. [charset] es el número IANA (MIBenum)
 * del texto, 0 si no se dio (se lee como UTF-8).
 */
class ParteMms(val tipo: String, val nombre: String, val datos: ByteArray, val charset: Int = 0) {

    /** Texto del mensaje: como en [Mms.adjuntos], solo text/plain. */
    val esTexto: Boolean get() = tipo.lowercase().startsWith("text/plain")

    /** El guion SMIL, que no se muestra. */
    val esSmil: Boolean get() = tipo.equals("application/smil", ignoreCase = true)

    fun texto(): String = String(datos, charsetDe(charset))
}
