package com.talvevex.vigia.comun.nube

import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Las copias cifradas de cada aplicación: su etiqueta, el modelo y el
 * sufijo de la etiqueta de derivación.
 */
enum class Copia(val etiqueta: String, val modelo: String) {
    AGENDA("vigia-telefono/v1/agenda", "vigia-agenda-1"),
    /**
     * Only CALENDARIO joins with "/", giving "vigia-calendario/v1/clave" against
     * "vigia-correo/v1/cuentas-clave"; changing a label changes every derived value.
     */
    CALENDARIO("vigia-calendario/v1", "vigia-calendario-1"),
    CUENTAS("vigia-correo/v1/cuentas", "vigia-correo-cuentas-1");

    /** Sufijo de las etiquetas de derivación, propio de cada copia. */
    private fun sufijo(que: String) = if (this == CALENDARIO) "$etiqueta/$que" else "$etiqueta-$que"

    /** Código de esta copia, derivado del código de bóveda. */
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun codigo(codigoBoveda: String): String = derivar(codigoBoveda, sufijo("codigo"))

    /** Clave de cifrado de esta copia, derivada del código de bóveda. */
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun clave(codigoBoveda: String): String = derivar(codigoBoveda, sufijo("clave"))

    companion object {
        /**
         * Deriva un valor de la etiqueta a partir del código de bóveda, vía
         * HMAC-SHA256 con el código como clave (Base64 URL sin relleno).
         */
        @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
        fun derivar(codigoBoveda: String, etiqueta: String): String {
            val mac = Mac.getInstance("HmacSHA256")
            // The vault code's UTF-8 bytes are the HMAC key, so the same code and label always
            // give the same result.
            mac.init(SecretKeySpec(codigoBoveda.toByteArray(Charsets.UTF_8), "HmacSHA256"))
            // The 32-byte MAC becomes 43 URL-safe characters, with no "=" padding.
            return Base64.getUrlEncoder().withoutPadding()
                .encodeToString(mac.doFinal(etiqueta.toByteArray(Charsets.UTF_8)))
        }
    }
}
