package com.talvevex.vigia.comun

/**
 * Identidad de un número para la burbuja: nombre, fuente, lo que
 * sabe la comunidad (estafa/spam) y si hay logo.
 */
data class Identidad(
    val nombre: String?,
    val fuente: String?,
    val tipo: String,
    val avisosEstafa: Int,
    val avisosSpam: Int = 0,
    val avisosComercial: Int = 0,
    val logo: Boolean = false,
    val iaClase: String? = null,  // clasificación de la IA
    val iaMotivo: String? = null
) {
    /**
     * Only the tipo decides this: "estafa" and "avisado" both count as scam, and the avisosEstafa
     * count never changes the result, even when tipo is "spam" or "empresa".
     */
    val esEstafa: Boolean get() = tipo == "estafa" || tipo == "avisado"

    /** ¿Es SPAM? */
    val esSpam: Boolean get() = tipo == "spam"

    /** ¿Es publicidad/telemarketing? */
    val esComercial: Boolean get() = tipo == "comercial" || (tipo == "empresa" && avisosComercial >= 3)

    /** La opinión de la IA, solo cuando NO hay nombre identificado. */
    val opinionIA: String? get() = if (nombre == null && !iaMotivo.isNullOrBlank()) iaMotivo else null

    /** ¿La IA lo clasifica como posible estafa? */
    val iaDiceEstafa: Boolean get() = iaClase == "posible_estafa"
}
