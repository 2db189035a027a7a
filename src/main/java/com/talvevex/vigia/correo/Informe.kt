package com.talvevex.vigia.correo

/**
 * Resultado completo: el nivel, el título, los motivos, los enlaces,
 * los adjuntos, el sello, el consejo y los IBAN localizados.
 */
data class Informe(
    val nivel: Int,
    val titulo: String,
    val motivos: List<Motivo>,
    val enlaces: List<EnlaceVisto>,
    val adjuntos: List<AdjuntoVisto>,
    val sello: Sello,
    val consejo: String,
    val ibans: List<String>,
    val tipo: String,
) {
    // Solo hay aviso en los niveles 1 y 2.
    val aviso: String
        get() = if (nivel == SOSPECHOSO || nivel == PELIGROSO) titulo else ""
}
