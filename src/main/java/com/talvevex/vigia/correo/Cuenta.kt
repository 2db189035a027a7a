package com.talvevex.vigia.correo

import java.util.Locale
import java.util.UUID
import org.json.JSONObject

/** Una cuenta de correo (servidor de entrada + SMTP). */
data class Cuenta(
    val id: String = UUID.randomUUID().toString(),
    val nombre: String,       // nombre para mostrar
    val correo: String,       // dirección de correo
    val imap: Servidor,
    val smtp: Servidor,
    val usuario: String,      // login (suele ser = correo)
    val contrasena: String,   // en OAuth puede quedar vacía
    val tipo: String = "imap",
    /** Última vez que esta cuenta cambió (ms epoch). */
    val actualizado: Long = System.currentTimeMillis(),
    /** Marca de "cuenta borrada". */
    val borrada: Boolean = false,
    /** Id del proveedor OAuth, o "" si la cuenta usa usuario+contraseña. */
    val oauthProveedor: String = "",
    /** Refresh token OAuth. "" si no es OAuth. */
    val oauthRefresh: String = "",
    /** Access token OAuth. "" si no es OAuth. */
    val oauthAccess: String = "",
    /** Vencimiento (ms epoch) de `oauthAccess`. 0 si no es OAuth. */
    val oauthExpira: Long = 0L,
) {
    /** JSON completo de la cuenta, con credenciales y, si es OAuth, también los tokens. */
    fun json(): JSONObject = JSONObject()
        .put("id", id).put("nombre", nombre).put("correo", correo)
        .put("imap", imap.json()).put("smtp", smtp.json())
        .put("usuario", usuario).put("contrasena", contrasena)
        .put("tipo", tipo)
        .put("actualizado", actualizado)
        .put("borrada", borrada)
        .apply {
            // Los datos OAuth solo se escriben si la cuenta es de OAuth.
            if (oauthProveedor.isNotEmpty()) {
                put("oauthProveedor", oauthProveedor)
                put("oauthRefresh", oauthRefresh)
                put("oauthAccess", oauthAccess)
                put("oauthExpira", oauthExpira)
            }
        }

    /** JSON para la nube: igual que [json] pero sin los tokens OAuth ni su vencimiento. */
    fun jsonParaNube(): JSONObject = JSONObject()
        .put("id", id).put("nombre", nombre).put("correo", correo)
        .put("imap", imap.json()).put("smtp", smtp.json())
        .put("usuario", usuario).put("contrasena", contrasena)
        .put("tipo", tipo)
        .put("actualizado", actualizado)
        .put("borrada", borrada)
        .apply {
            // Proveedor OAuth (sin tokens); las cuentas comunes no lo mandan.
            if (oauthProveedor.isNotEmpty()) put("oauthProveedor", oauthProveedor)
        }

    /** Dominio (lo que va después del @), o "" si no hay @. */
    val dominio: String
        get() = correo.substringAfterLast('@', "").lowercase(Locale.ROOT)

    /** True si la cuenta tiene un proveedor OAuth conocido (ver `ProveedorOAuth`). */
    val esOAuth: Boolean
        get() = ProveedorOAuth.deId(oauthProveedor) != null

    /** True si ya hay con qué autenticarse: tokens OAuth o contraseña no vacía. */
    val tieneCredencial: Boolean
        get() = if (esOAuth) oauthRefresh.isNotEmpty() || oauthAccess.isNotEmpty() else contrasena.isNotEmpty()

    companion object {
        fun de(o: JSONObject): Cuenta? {
            val correo = o.optString("correo").trim().lowercase(Locale.ROOT)
            if (!correo.contains('@')) return null
            val d = Servidores.para(correo)   // defaults según proveedor, por si faltan datos
            return Cuenta(
                id = o.optString("id").ifEmpty { correo },
                nombre = o.optString("nombre").ifEmpty { correo },
                correo = correo,
                imap = Servidor.de(o.optJSONObject("imap"))?.takeIf { it.host.isNotEmpty() } ?: d.first,
                smtp = Servidor.de(o.optJSONObject("smtp"))?.takeIf { it.host.isNotEmpty() } ?: d.second,
                usuario = o.optString("usuario").ifEmpty { correo },
                contrasena = o.optString("contrasena"),
                tipo = o.optString("tipo", "imap"),
                // Si no viene queda en 0: no se le pone la hora actual.
                actualizado = o.optLong("actualizado", 0L),
                borrada = o.optBoolean("borrada"),
                oauthProveedor = o.optString("oauthProveedor").trim().lowercase(Locale.ROOT),
                oauthRefresh = o.optString("oauthRefresh"),
                oauthAccess = o.optString("oauthAccess"),
                oauthExpira = o.optLong("oauthExpira", 0L),
            )
        }
    }
}
