package com.talvevex.vigia.correo

import org.json.JSONObject

/**
 * Una cara de la cuenta (IMAP entrante o SMTP saliente) con su seguridad.
 *
 * `seguridad`: «ssl» = cifrado desde el primer byte (TLS directo);
 * «starttls» = texto plano que sube a cifrado.
 */
data class Servidor(val host: String, val puerto: Int, val seguridad: String) {
    fun json(): JSONObject {
        return JSONObject()
            .put("host", host)
            .put("puerto", puerto)
            .put("seguridad", seguridad)
    }

    companion object {
        /** Cualquier valor distinto de «ssl» (ignorando espacios y mayúsculas)
         *  se trata como starttls. */
        fun normalizarSeguridad(s: String?): String =
            if (s?.trim()?.lowercase() == "ssl") "ssl" else "starttls"

        /**
         * A null object gives null. A missing port becomes 993 and a missing seguridad becomes
         * «ssl», but an empty seguridad becomes starttls.
         */
        fun de(o: JSONObject?): Servidor? = o?.let {
            Servidor(
                it.optString("host").trim(),
                it.optInt("puerto", 993),
                normalizarSeguridad(it.optString("seguridad", "ssl")),
            )
        }
    }
}
