package com.talvevex.vigia.correo

/** Un motivo con su nivel y su texto. */
data class Motivo(val nivel: Int, val texto: String)
