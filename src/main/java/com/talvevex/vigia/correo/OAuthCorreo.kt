package com.talvevex.vigia.correo

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject

/**
 * Conexión de cuentas de correo con inicio de sesión OAuth 2.0 (PKCE).
 *
 * Se usa el navegador del sistema y, para recibir el código, un esquema propio o un servidor
 * local de un solo uso.
 */
object OAuthCorreo {

    /** Servidor local que recibe el redirect OAuth en un puerto libre. */
    class SesionLoopback : SesionOAuth {
        val socket = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
        @Volatile var cancelada = false
            private set
        val puerto: Int get() = socket.localPort
        override fun cancelar() {
            cancelada = true
            try { socket.close() } catch (_: Exception) {}
        }
        override fun close() {
            try { socket.close() } catch (_: Exception) {}
        }
    }

    private val random = SecureRandom()

    /** Locks por id de cuenta, para no renovar los tokens de una misma cuenta a la vez. */
    private val locks = ConcurrentHashMap<String, Any>()

    fun entregarCallback(uri: Uri?): Boolean {
        if (uri == null) return false
        val scheme = uri.scheme ?: return false
        val sesion = sesionEsquemaActiva.get() ?: return false
        if (!scheme.equals(sesion.esquema, ignoreCase = true)) return false
        return sesion.entregar(uri)
    }

    fun procesarQueryCallback(query: String, estadoEsperado: String): String {
        val q = parsearQuery(query)
        q["error"]?.takeIf { it.isNotBlank() }?.let {
            throw IOException("No se completó el acceso: ${q["error_description"]?.takeIf { d -> d.isNotBlank() } ?: it}")
        }
        val code = q["code"]?.takeIf { it.isNotBlank() }
            ?: throw IOException("No se recibió código de autorización.")
        val st = q["state"]
        if (st == null || !MessageDigest.isEqual(st.toByteArray(Charsets.UTF_8), estadoEsperado.toByteArray(Charsets.UTF_8))) {
            throw IOException("Respuesta de autorización no válida (state no coincide).")
        }
        return code
    }

    // ---------- PKCE / estado ----------

    private fun b64url(b: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(b)

    /** Verificador PKCE de 43 caracteres (32 bytes aleatorios en Base64 URL). */
    fun generarCodeVerifier(): String {
        val b = ByteArray(32)
        random.nextBytes(b)
        return b64url(b)
    }

    fun calcularCodeChallenge(verifier: String): String {
        val d = MessageDigest.getInstance("SHA-256")
            .digest(verifier.toByteArray(Charsets.US_ASCII))
        return b64url(d)
    }

    fun generarState(): String {
        val b = ByteArray(16)
        random.nextBytes(b)
        return b64url(b)
    }

    // ---------- URL de autorización ----------

    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    fun construirUrlAutorizacion(
        prov: ProveedorOAuth,
        redirectUri: String,
        state: String,
        codeChallenge: String,
        loginHint: String = ""
    ): String {
        val params = linkedMapOf(
            "client_id" to prov.clientId,
            "response_type" to "code",
            "redirect_uri" to redirectUri,
            "scope" to prov.scopes,
            "state" to state,
            "code_challenge" to codeChallenge,
            "code_challenge_method" to "S256"
        )
        if (prov == ProveedorOAuth.GOOGLE) {
            // access_type=offline → refresh_token; prompt=consent para garantizarlo.
            params["access_type"] = "offline"
            params["prompt"] = "consent"
        } else {
            // Se pide siempre elegir la cuenta en lugar de reutilizar la sesión del navegador.
            params["prompt"] = "select_account"
        }
        loginHint.trim().takeIf { it.contains('@') }?.let { params["login_hint"] = it }
        return prov.authorizeUrl + "?" + params.entries.joinToString("&") { (k, v) -> "${enc(k)}=${enc(v)}" }
    }

    // ---------- Parseo de query y del id_token ----------

    fun parsearQuery(query: String): Map<String, String> {
        if (query.isBlank()) return emptyMap()
        val out = LinkedHashMap<String, String>()
        for (pair in query.split('&')) {
            val eq = pair.indexOf('=')
            if (eq <= 0) continue
            val k = try { URLDecoder.decode(pair.substring(0, eq), "UTF-8") } catch (_: Exception) { pair.substring(0, eq) }
            val v = try { URLDecoder.decode(pair.substring(eq + 1), "UTF-8") } catch (_: Exception) { pair.substring(eq + 1) }
            out[k] = v
        }
        return out
    }

    /**
     * Saca correo y nombre del payload de un id_token JWT (sin verificar la firma).
     *
     * @return Pair(correo, nombre); vacíos si no hay token o es ilegible.
     */
    fun extraerIdentidadDeIdToken(idToken: String?): Pair<String, String> {
        if (idToken.isNullOrBlank()) return "" to ""
        val parts = idToken.split('.')
        if (parts.size < 2) return "" to ""
        return try {
            val bytes = Base64.getUrlDecoder().decode(parts[1])
            val json = JSONObject(String(bytes, Charsets.UTF_8))
            val correo = listOf(
                json.optString("email"),
                json.optString("preferred_username"),
                json.optString("upn")
            ).firstNotNullOfOrNull { v ->
                val e = v.trim().lowercase(Locale.ROOT)
                e.takeIf { it.contains('@') }
            }.orEmpty()
            val nombre = json.optString("name").trim()
            correo to nombre
        } catch (_: Exception) {
            "" to ""
        }
    }


    private fun htmlRespuesta(ok: Boolean, mensaje: String): String {
        val titulo = if (ok) "Cuenta conectada" else "No se pudo conectar"
        val color = if (ok) "#34d399" else "#f87171"
        return """<!doctype html><html lang="es"><head><meta charset="utf-8"><meta name="viewport" content="width=device-width,initial-scale=1"><title>$titulo · Vigía Correo</title><style>body{font-family:system-ui,-apple-system,sans-serif;background:#0f172a;color:#f8fafc;display:flex;align-items:center;justify-content:center;min-height:100vh;margin:0;padding:24px;box-sizing:border-box}.card{max-width:420px;background:#1e293b;border-radius:16px;padding:24px;border:1px solid #334155;text-align:center}h1{font-size:20px;margin:0 0 12px;color:$color}p{font-size:15px;line-height:1.5;margin:0;color:#cbd5e1}</style></head><body><div class="card"><h1>$titulo</h1><p>${mensaje.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;")}</p></div></body></html>"""
    }

    private fun escribirHttp(out: OutputStream, codigo: Int, estado: String, html: String?) {
        val cuerpo = html?.toByteArray(Charsets.UTF_8) ?: ByteArray(0)
        val sb = StringBuilder()
            .append("HTTP/1.1 ").append(codigo).append(' ').append(estado).append("\r\n")
        if (html != null) sb.append("Content-Type: text/html; charset=UTF-8\r\n")
        sb.append("Content-Length: ").append(cuerpo.size).append("\r\n")
        sb.append("Connection: close\r\n\r\n")
        out.write(sb.toString().toByteArray(Charsets.US_ASCII))
        if (cuerpo.isNotEmpty()) out.write(cuerpo)
        out.flush()
    }

    /** Atiende conexiones al servidor local hasta recibir el redirect y devuelve el `code` validado. */
    fun esperarCodigo(sesion: SesionLoopback, estadoEsperado: String, timeoutMs: Int = 180_000): String {
        val limite = System.currentTimeMillis() + timeoutMs
        while (true) {
            val restante = (limite - System.currentTimeMillis()).toInt()
            if (restante <= 0) throw IOException("Se agotó el tiempo esperando el inicio de sesión en el navegador.")
            val s = try {
                sesion.socket.soTimeout = restante.coerceAtLeast(1_000)
                sesion.socket.accept()
            } catch (e: SocketTimeoutException) {
                throw IOException("Se agotó el tiempo esperando el inicio de sesión en el navegador.", e)
            } catch (e: IOException) {
                if (sesion.cancelada) throw IOException("Inicio de sesión cancelado.", e)
                throw e
            }
            s.use { conn ->
                conn.soTimeout = 10_000
                val reader = BufferedReader(InputStreamReader(conn.getInputStream(), Charsets.UTF_8))
                val linea = reader.readLine() ?: return@use null
                // Consume cabeceras (ignoradas).
                var i = 0
                while (i < 64) { val h = reader.readLine(); if (h.isNullOrEmpty()) break; i++ }
                val target = linea.split(' ').getOrNull(1).orEmpty()
                val path = target.substringBefore('?')
                val query = target.substringAfter('?', "")
                if (path == "/favicon.ico") {
                    // Petición implícita del navegador: no consume el callback OAuth.
                    escribirHttp(conn.getOutputStream(), 204, "No Content", null)
                    return@use null
                }
                if (query.isEmpty()) {
                    // Sin query no hay respuesta OAuth que procesar.
                    escribirHttp(conn.getOutputStream(), 204, "No Content", null)
                    return@use null
                }
                val q = parsearQuery(query)
                q["error"]?.takeIf { it.isNotBlank() }?.let {
                    val motivo = q["error_description"]?.takeIf { d -> d.isNotBlank() } ?: it
                    escribirHttp(conn.getOutputStream(), 200, "OK", htmlRespuesta(false, "El proveedor canceló o rechazó el acceso: $motivo"))
                    throw IOException("No se completó el acceso: $motivo")
                }
                val code = q["code"]
                val st = q["state"]
                if (code.isNullOrBlank()) {
                    escribirHttp(conn.getOutputStream(), 400, "Bad Request", htmlRespuesta(false, "Respuesta incompleta del proveedor."))
                    throw IOException("No se recibió código de autorización.")
                }
                if (st != null && MessageDigest.isEqual(st.toByteArray(Charsets.UTF_8), estadoEsperado.toByteArray(Charsets.UTF_8))) {
                    escribirHttp(conn.getOutputStream(), 200, "OK", htmlRespuesta(true, "Listo. Ya puedes cerrar esta pestaña y volver a Vigía Correo."))
                    return code
                }
                escribirHttp(conn.getOutputStream(), 400, "Bad Request", htmlRespuesta(false, "La sesión de seguridad no coincide. Vuelve a intentarlo desde Vigía Correo."))
                throw IOException("Respuesta de autorización no válida (state no coincide).")
            }
        }
    }

    // ---------- Intercambio código ↔ tokens ----------

    private fun leerAcotado(entrada: InputStream, maxBytes: Int = 512 * 1024): String =
        ByteArrayOutputStream().also { out ->
            val buffer = ByteArray(4096)
            var total = 0
            while (true) {
                val leidos = entrada.read(buffer)
                if (leidos <= 0) break
                total += leidos
                if (total > maxBytes) throw IOException("Respuesta OAuth demasiado grande.")
                out.write(buffer, 0, leidos)
            }
        }.toByteArray().toString(Charsets.UTF_8)

    private fun postFormulario(url: String, form: Map<String, String>): JSONObject {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            // El body contiene código/verifier/secreto. No seguir redirects:
            // si el endpoint devuelve 30x, no hay que reenviarlos implícitamente.
            instanceFollowRedirects = false
            connectTimeout = 15_000; readTimeout = 25_000
            requestMethod = "POST"; doOutput = true
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            setRequestProperty("Accept", "application/json")
        }
        val data = form.entries.joinToString("&") { (k, v) -> "${enc(k)}=${enc(v)}" }.toByteArray(Charsets.UTF_8)
        // Longitud fija: el cuerpo se envía sin búfer intermedio.
        conn.setFixedLengthStreamingMode(data.size)
        try {
            conn.outputStream.use { it.write(data) }
            val codigo = conn.responseCode
            val cuerpo = (if (codigo in 200..299) conn.inputStream else conn.errorStream)
                ?.use { leerAcotado(it) }
            val json = try { JSONObject(cuerpo.orEmpty()) } catch (_: Exception) { null }
            if (codigo !in 200..299) {
                val mensaje = json?.optString("error_description")?.takeIf { it.isNotBlank() }
                    ?: json?.optString("error")?.takeIf { it.isNotBlank() }
                    ?: "El servidor OAuth respondió $codigo."
                throw IOException(mensaje)
            }
            return json ?: throw IOException("Respuesta OAuth vacía o no válida.")
        } finally { conn.disconnect() }
    }

    /**
     * Consulta el userinfo de Google con el access_token para obtener el correo y el nombre
     * de la cuenta.
     * @return Pair(correo, nombre); vacíos si falla.
     */
    private fun consultarUserinfoGoogle(accessToken: String): Pair<String, String> {
        val conn = (URL("https://openidconnect.googleapis.com/v1/userinfo").openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000; readTimeout = 15_000
            setRequestProperty("Authorization", "Bearer $accessToken")
            setRequestProperty("Accept", "application/json")
        }
        return try {
            if (conn.responseCode !in 200..299) ("" to "")
            else {
                val j = JSONObject(conn.inputStream.use { leerAcotado(it) })
                j.optString("email").trim().lowercase(Locale.ROOT) to j.optString("name").trim()
            }
        } catch (_: Exception) {
            "" to ""
        } finally { conn.disconnect() }
    }

    fun intercambiarCodigo(
        prov: ProveedorOAuth, code: String, redirectUri: String, codeVerifier: String
    ): Tokens {
        val form = mutableMapOf(
            "grant_type" to "authorization_code",
            "client_id" to prov.clientId,
            "code" to code,
            "redirect_uri" to redirectUri,
            "code_verifier" to codeVerifier
        )
        prov.clientSecret?.takeIf { it.isNotEmpty() }?.let { form["client_secret"] = it }
        // Microsoft: se repite el scope en el intercambio.
        if (prov == ProveedorOAuth.MICROSOFT) form["scope"] = prov.scopes
        val json = postFormulario(prov.tokenUrl, form)
        val access = json.optString("access_token").takeIf { it.isNotEmpty() }
            ?: throw IOException("El proveedor no devolvió un token de acceso.")
        val refresh = json.optString("refresh_token")
        val expiraEn = json.optLong("expires_in", 3600L).coerceAtLeast(60L)
        val expiraMs = System.currentTimeMillis() + expiraEn * 1000
        // Identidad: del id_token; si no trae el correo, en Google se consulta el userinfo.
        val (correoIdTok, nombreIdTok) = extraerIdentidadDeIdToken(json.optString("id_token"))
        var correo = correoIdTok
        var nombre = nombreIdTok
        if (correo.isEmpty() && prov == ProveedorOAuth.GOOGLE) {
            val (uiCorreo, uiNombre) = consultarUserinfoGoogle(access)
            if (uiCorreo.isNotEmpty()) correo = uiCorreo
            if (nombre.isEmpty() && uiNombre.isNotEmpty()) nombre = uiNombre
        }
        return Tokens(access, refresh, expiraMs, correo, nombre)
    }

    /**
     * Renueva el access token con el refresh token. Devuelve nuevos tokens; si el proveedor no
     * rota el refresh_token, se conserva el anterior.
     */
    fun refrescarToken(prov: ProveedorOAuth, refreshToken: String): Tokens {
        val form = mutableMapOf(
            "grant_type" to "refresh_token",
            "client_id" to prov.clientId,
            "refresh_token" to refreshToken
        )
        prov.clientSecret?.takeIf { it.isNotEmpty() }?.let { form["client_secret"] = it }
        if (prov == ProveedorOAuth.MICROSOFT) form["scope"] = prov.scopes
        val json = postFormulario(prov.tokenUrl, form)
        val access = json.optString("access_token").takeIf { it.isNotEmpty() }
            ?: throw IOException("No se pudo renovar el acceso con ${prov.etiqueta}. Vuelve a iniciar sesión.")
        val refresh = json.optString("refresh_token").takeIf { it.isNotEmpty() } ?: refreshToken
        val expiraEn = json.optLong("expires_in", 3600L).coerceAtLeast(60L)
        return Tokens(access, refresh, System.currentTimeMillis() + expiraEn * 1000)
    }

    /**
     * Devuelve la copia más reciente de la cuenta (con los tokens ya rotados por otro hilo, si
     * los hay). Solo renueva si el access token está a menos de 2 minutos de caducar (o ya
     * caducó). Si no hay refresh_token, lanza una excepción legible: hay que volver a conectar.
     */
    fun refrescarSiHaceFalta(
        c: Cuenta,
        ahora: Long = System.currentTimeMillis(),
        alActualizar: (Cuenta) -> Unit = (Cuentas::actualizarTokensOAuth)
    ): Cuenta {
        val prov = ProveedorOAuth.deId(c.oauthProveedor) ?: return c
        val lock = locks.computeIfAbsent(c.id) { Any() }
        return synchronized(lock) {
            val actual = Cuentas.enMemoria(c.id)
                ?.takeIf { it.oauthProveedor == c.oauthProveedor && it.oauthExpira >= c.oauthExpira }
                ?: c
            val vigente = actual.oauthAccess.takeIf { it.isNotEmpty() } != null &&
                ahora < actual.oauthExpira - 2 * 60_000L
            if (vigente) return@synchronized actual

            val refresh = actual.oauthRefresh.takeIf { it.isNotEmpty() }
                ?: throw IOException("La sesión de ${prov.etiqueta} ha caducado. Edita la cuenta y vuelve a conectar.")
            val nuevo = refrescarToken(prov, refresh)
            val actualizada = actual.copy(
                oauthAccess = nuevo.accessToken,
                oauthRefresh = nuevo.refreshToken.ifEmpty { actual.oauthRefresh },
                oauthExpira = nuevo.expiraMs
            )
            alActualizar(actualizada)
            actualizada
        }
    }

    // ---------- Flujo completo (navegador del sistema) ----------

    /** Control de seguridad y ciclo de vida de un retorno OAuth esperado por navegador o scheme. */
    interface SesionOAuth : AutoCloseable {
        fun cancelar()
    }

    class SesionEsquema(val esquema: String) : SesionOAuth {
        private val latch = CountDownLatch(1)
        private val uriRef = AtomicReference<Uri?>(null)
        @Volatile var cancelada = false
            private set

        /** Entrega la URI de retorno; solo se acepta la primera y nunca tras cancelar. */
        internal fun entregar(uri: Uri): Boolean {
            if (cancelada || !uriRef.compareAndSet(null, uri)) return false
            latch.countDown()
            return true
        }

        fun esperarUri(timeoutMs: Long = 180_000L): Uri {
            val recibido = latch.await(timeoutMs, TimeUnit.MILLISECONDS)
            if (cancelada) throw IOException("Inicio de sesión cancelado.")
            return uriRef.get()
                ?.takeIf { recibido }
                ?: throw IOException("Se agotó el tiempo esperando el inicio de sesión en el navegador.")
        }

        override fun cancelar() {
            cancelada = true
            latch.countDown()
        }

        override fun close() {
            sesionEsquemaActiva.compareAndSet(this, null)
            latch.countDown()
        }
    }

    private val sesionEsquemaActiva = AtomicReference<SesionEsquema?>(null)

    private fun abrirNavegador(act: Activity, url: String) {
        // La navegación toca la UI: siempre desde el hilo principal, esperando el resultado.
        var fallo: Throwable? = null
        val latch = CountDownLatch(1)
        act.runOnUiThread {
            try {
                act.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: ActivityNotFoundException) {
                fallo = IOException("No se encontró un navegador para iniciar sesión.", e)
            } catch (e: Exception) {
                fallo = e
            } finally {
                latch.countDown()
            }
        }
        latch.await()
        fallo?.let { throw it }
    }

    /**
     * Conecta una cuenta con OAuth. Bloqueante: ejecutar en un hilo de trabajo.
     *
     * @param act          actividad (para abrir el navegador).
     * @param prov         proveedor (Microsoft/Google).
     * @param existente    si se RE-conecta una cuenta, se conservan su id y su fecha de actualización.
     * @param nombreInicial nombre para una cuenta NUEVA (vacío → el del id_token o el correo).
     * @param correoInicial correo tecleado por el usuario (hint, y respaldo si el id_token no lo da).
     * @param alIniciarSesion recibe la sesión en curso, para poder cancelarla.
     * @return la [Cuenta] lista para guardar en [Cuentas].
     */
    fun conectar(
        act: Activity,
        prov: ProveedorOAuth,
        existente: Cuenta? = null,
        nombreInicial: String = "",
        correoInicial: String = "",
        alIniciarSesion: (SesionOAuth) -> Unit = {}
    ): Cuenta {
        val verifier = generarCodeVerifier()
        val challenge = calcularCodeChallenge(verifier)
        val state = generarState()
        val hint = correoInicial.ifBlank { existente?.correo.orEmpty() }

        // 1) Flujo interactivo: abrir navegador y recibir el código en el esquema concreto o
        //    en el servidor loopback.
        val (redirectUsado, code) = prov.customRedirectUri?.let { redirect ->
            val sesion = SesionEsquema(redirect.substringBefore(':'))
            sesionEsquemaActiva.getAndSet(sesion)?.cancelar()
            alIniciarSesion(sesion)
            sesion.use { pendiente ->
                val url = construirUrlAutorizacion(prov, redirect, state, challenge, hint)
                abrirNavegador(act, url)
                redirect to procesarQueryCallback(pendiente.esperarUri().encodedQuery ?: "", state)
            }
        } ?: run {
            val sesion = SesionLoopback()
            alIniciarSesion(sesion)
            sesion.use { pendiente ->
                val redirect = prov.redirectUri(pendiente.puerto)
                val url = construirUrlAutorizacion(prov, redirect, state, challenge, hint)
                abrirNavegador(act, url)
                redirect to esperarCodigo(pendiente, state)
            }
        }

        // 2) Intercambio código → tokens (bloqueante) en el hilo de trabajo.
        val tokens = intercambiarCodigo(prov, code, redirectUsado, verifier)

        // 3) Correo de la cuenta: del proveedor → hint del usuario → error claro.
        val correo = tokens.correo.ifBlank { hint.trim().lowercase(Locale.ROOT) }
        if (!correo.contains('@')) {
            throw IOException(
                "No se pudo obtener tu dirección de correo de ${prov.etiqueta}. " +
                "Escribe tu correo arriba e inténtalo de nuevo."
            )
        }

        // 4) Cuenta. Se conserva el id al volver a conectar.
        val nombre = nombreInicial.trim().ifBlank { tokens.nombre }.ifBlank { existente?.nombre.orEmpty() }.ifBlank { correo }
        return Cuenta(
            existente?.id ?: UUID.randomUUID().toString(),
            nombre,
            correo,
            prov.imap,
            prov.smtp,
            // El usuario es el correo; sin clave: se autentica con los tokens OAuth.
            correo,
            "",
            "imap",
            existente?.actualizado ?: 0L,
            false,
            prov.id,
            tokens.refreshToken.ifEmpty { existente?.oauthRefresh.orEmpty() },
            tokens.accessToken,
            tokens.expiraMs
        )
    }

    /** Tokens obtenidos del intercambio/refresh. */
    data class Tokens(
        val accessToken: String,
        val refreshToken: String,
        val expiraMs: Long,
        /** Correo de la cuenta (id_token o userinfo). Vacío si no se obtuvo. */
        val correo: String = "",
        /** Nombre del perfil. Vacío si no vino. */
        val nombre: String = ""
    )
}
