package com.talvevex.vigia.correo

/**
 * Sello de un mensaje: un nivel numérico y el texto que lo acompaña.
 */
data class Sello(val nivel: Int, val texto: String)
