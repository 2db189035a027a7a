package com.talvevex.vigia.correo

/**
 * Almacén de los IBAN habituales por dominio de remitente.
 */
interface AlmacenIbans {
    /** IBAN conocidos de este dominio (los aprendidos). */
    fun de(dominio: String): List<String>
    /** Aprende estos IBAN para el dominio. */
    fun aprender(dominio: String, ibans: List<String>)
}
