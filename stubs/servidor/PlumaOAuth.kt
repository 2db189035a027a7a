/*
 * Servidor de pruebas, Pluma sign-in family: stand-in for the OAuth 2 + PKCE (S256) sign-in of plumanube.app
 * (telefono video CuentaVigia). A sign-in service is not rebuilt: GET /oauth/authorize shows a form that asks for
 * the e-mail (login_hint) and, with it, sends the browser back to redirect_uri with a one-use code and the state;
 * POST /oauth/token checks the code, client, redirect_uri and code_verifier and gives an id_token, which other
 * families read back with [correoDe].
 */
package servidor

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

object PlumaOAuth {

    private class Pedido(val cliente: String, val vuelta: String, val reto: String, val correo: String)

    private val azar = SecureRandom()
    private val codigos = HashMap<String, Pedido>()
    /** id_token → correo de la cuenta. */
    private val identidades = HashMap<String, String>()

    fun aleatorio(bytes: Int = 16): String = ByteArray(bytes).also { azar.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    @Synchronized
    fun correoDe(idToken: String): String? = identidades[idToken]

    @Synchronized
    fun atender(p: Peticion): Respuesta = when {
        p.metodo == "GET" && p.ruta == "/oauth/authorize" -> autorizar(p.consulta)
        p.metodo == "POST" && p.ruta == "/oauth/token" -> token(p.formulario())
        else -> error(404, "No existe ${p.metodo} ${p.ruta}")
    }

    private fun autorizar(q: Map<String, String>): Respuesta {
        val vuelta = q["redirect_uri"].orEmpty()
        if (q["response_type"] != "code" || q["client_id"].isNullOrEmpty() || vuelta.isEmpty() ||
            q["code_challenge_method"] != "S256" || q["code_challenge"].isNullOrEmpty())
            return error(400, "invalid_request")
        val correo = q["login_hint"]?.trim().orEmpty()
        if ('@' !in correo) {
            val ocultos = q.filterKeys { it != "login_hint" }.entries.joinToString("") { (k, v) ->
                "<input type=\"hidden\" name=\"${html(k)}\" value=\"${html(v)}\">"
            }
            val pagina = "<!doctype html><title>Pluma ID</title><form method=\"get\" action=\"/oauth/authorize\">" +
                "$ocultos<label>Correo <input name=\"login_hint\" type=\"email\"></label><button>Entrar</button></form>"
            return Respuesta(200, pagina.toByteArray(), "text/html; charset=utf-8")
        }
        val codigo = aleatorio()
        codigos[codigo] = Pedido(q.getValue("client_id"), vuelta, q.getValue("code_challenge"), correo)
        val destino = vuelta + (if ('?' in vuelta) "&" else "?") + "code=$codigo" +
            (q["state"]?.let { "&state=" + java.net.URLEncoder.encode(it, "UTF-8") } ?: "")
        return Respuesta(302, ByteArray(0), "text/plain", mapOf("Location" to destino))
    }

    private fun token(f: Map<String, String>): Respuesta {
        if (f["grant_type"] != "authorization_code") return error(400, "unsupported_grant_type")
        val pedido = codigos.remove(f["code"].orEmpty()) ?: return error(400, "invalid_grant")
        val reto = Base64.getUrlEncoder().withoutPadding().encodeToString(
            MessageDigest.getInstance("SHA-256").digest(f["code_verifier"].orEmpty().toByteArray()))
        if (f["client_id"] != pedido.cliente || f["redirect_uri"] != pedido.vuelta || reto != pedido.reto)
            return error(400, "invalid_grant")
        val idToken = aleatorio(32)
        identidades[idToken] = pedido.correo
        return json(200, "access_token" to aleatorio(32), "token_type" to "Bearer", "expires_in" to 3600, "id_token" to idToken)
    }

    private fun html(s: String) = s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")
}
