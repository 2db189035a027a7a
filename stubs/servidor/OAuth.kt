/*
 * Servidor de pruebas, mail OAuth family: stand-in for the OAuth 2 + PKCE sign-in of Google and Microsoft that
 * Vigía Correo uses for Gmail and Outlook (correo OAuthCorreo). A sign-in service is not rebuilt: the authorize
 * page signs in, without a form, the account that the run names (the file <carpeta>/<host>/cuenta, or else the
 * login_hint) and sends the browser back to redirect_uri with a one-use code and the state. The token endpoint
 * gives tokens for that code only to the same client and redirect_uri with the PKCE verifier whose S256 hash is
 * the code_challenge, and renews them with the refresh token. userinfo answers for a live access token; the mail
 * server of the tests asks it to accept an XOAUTH2 login.
 */
package servidor

import java.io.File
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Base64

object OAuth {

    private class Pedido(val cliente: String, val vuelta: String, val reto: String, val correo: String)
    private class Acceso(val correo: String, val hasta: Long)

    private val codigos = HashMap<String, Pedido>()
    private val accesos = HashMap<String, Acceso>()
    /** refresh_token → correo. */
    private val renovaciones = HashMap<String, String>()

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
    private fun b64(b: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(b)

    @Synchronized
    fun autorizar(p: Peticion): Respuesta {
        val q = p.consulta
        val vuelta = q["redirect_uri"].orEmpty()
        if (q["client_id"].isNullOrEmpty() || vuelta.isEmpty()) return error(400, "invalid_request")
        fun volver(vararg r: Pair<String, String>) = Respuesta(302, ByteArray(0), "text/plain",
            mapOf("Location" to vuelta + "?" + (r.toList() + ("state" to q["state"].orEmpty())).joinToString("&") { "${enc(it.first)}=${enc(it.second)}" }))
        if (q["response_type"] != "code" || q["code_challenge_method"] != "S256" || q["code_challenge"].isNullOrEmpty())
            return volver("error" to "invalid_request", "error_description" to "Hace falta PKCE con S256.")
        val correo = File(carpeta, p.host + "/cuenta").takeIf { it.isFile }?.readText()?.trim()
            ?: q["login_hint"]?.trim().orEmpty()
        if ('@' !in correo) return volver("error" to "access_denied", "error_description" to "No hay cuenta con la que entrar.")
        val codigo = PlumaOAuth.aleatorio()
        codigos[codigo] = Pedido(q["client_id"]!!, vuelta, q["code_challenge"]!!, correo.lowercase())
        return volver("code" to codigo)
    }

    @Synchronized
    fun token(p: Peticion): Respuesta {
        val f = p.formulario()
        return when (f["grant_type"]) {
            "authorization_code" -> {
                val pedido = codigos.remove(f["code"]) ?: return json(400, "error" to "invalid_grant", "error_description" to "El código no vale o ya se usó.")
                val hash = b64(MessageDigest.getInstance("SHA-256").digest(f["code_verifier"].orEmpty().toByteArray()))
                if (f["client_id"] != pedido.cliente || f["redirect_uri"] != pedido.vuelta || hash != pedido.reto)
                    json(400, "error" to "invalid_grant", "error_description" to "El code_verifier, el cliente o la redirección no corresponden al código.")
                else emitir(pedido.correo, PlumaOAuth.aleatorio().also { renovaciones[it] = pedido.correo })
            }
            "refresh_token" -> {
                val correo = renovaciones[f["refresh_token"]] ?: return json(400, "error" to "invalid_grant", "error_description" to "La sesión ha caducado.")
                emitir(correo, f["refresh_token"]!!)
            }
            else -> json(400, "error" to "unsupported_grant_type")
        }
    }

    private fun emitir(correo: String, renovacion: String): Respuesta {
        val acceso = PlumaOAuth.aleatorio()
        accesos[acceso] = Acceso(correo, System.currentTimeMillis() + 3_600_000L)
        val nombre = correo.substringBefore('@').replaceFirstChar { it.uppercase() }
        val idToken = listOf(mapOf("alg" to "none"), mapOf("email" to correo, "name" to nombre))
            .joinToString(".", postfix = ".") { b64(Json.escribir(it).toByteArray()) }
        return json(200, "access_token" to acceso, "token_type" to "Bearer", "expires_in" to 3600L,
            "refresh_token" to renovacion, "id_token" to idToken)
    }

    @Synchronized
    fun usuario(p: Peticion): Respuesta {
        val a = accesos[p.cabecera("Authorization")?.removePrefix("Bearer ")?.trim()]
            ?.takeIf { it.hasta > System.currentTimeMillis() } ?: return json(401, "error" to "invalid_token")
        return json(200, "email" to a.correo, "name" to a.correo.substringBefore('@').replaceFirstChar { it.uppercase() })
    }
}
