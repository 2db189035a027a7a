package com.talvevex.vigia.telefono.video

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.widget.Toast

import androidx.compose.runtime.mutableIntStateOf

import kotlin.concurrent.thread

import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.TimeUnit

/**
 * Cuenta de vídeo de Vigía: la entrada con plumanube.app (OAuth + PKCE) y las
 * peticiones al servidor, firmadas con la clave de este dispositivo.
 */
object CuentaVigia {

    private const val BASE = "https://video.servicio.example"
    private val http = OkHttpClient.Builder().callTimeout(15, TimeUnit.SECONDS).build()
    private val azar = SecureRandom()

    private const val CLIENTE = "YOUR_CLIENT_ID"
    private const val PLUMA = "https://plumanube.app"

    /** Vuelta de plumanube.app a la app. */
    const val VUELTA = "app.ejemplo.vigia://pluma/vuelta"

    private val cambiosState = mutableIntStateOf(0)
    val cambios: Int get() = cambiosState.intValue

    private fun pref(ctx: Context) =
        ctx.getSharedPreferences("video_cuenta", Context.MODE_PRIVATE)

    fun numero(ctx: Context): String = pref(ctx).getString("numero", "") ?: ""
    fun usuario(ctx: Context): String = pref(ctx).getString("usuario", "") ?: ""
    fun correo(ctx: Context): String = pref(ctx).getString("correo", "") ?: ""
    /**
     * The account counts as present only while a non-blank número is stored.
     */
    fun dentro(ctx: Context): Boolean = numero(ctx).isNotBlank()

    /**
     * Only 9-character strings are grouped: "555123456" → "555 123 456".
     */
    fun bonito(n: String): String =
        if (n.length == 9) "${n.substring(0, 3)} ${n.substring(3, 6)} ${n.substring(6)}" else n

    /** ¿Es uno de nuestros números (555 y seis cifras), sin espacios, guiones ni puntos? */
    fun esNumeroVigia(n: String): Boolean =
        n.filterNot { it.isWhitespace() || it == '-' || it == '.' }
            .matches(Regex("555\\d{6}"))

    // --- Entrar: OAuth + PKCE en el navegador del sistema ---

    private fun ByteArray.urlNoPad() = Base64.encodeToString(this, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

    private fun aleatorio(bytes: Int): String = ByteArray(bytes).also { azar.nextBytes(it) }.urlNoPad()

    private fun firma(ctx: Context, uso: String): String {
        val id = Identidad.id(ctx)
        val t = System.currentTimeMillis()
        // The signed text is "vigia-video/<uso>|<id>|<millis>". Each endpoint passes its own uso,
        // so a signature names the route it was made for.
        val firma = Identidad.firmar(ctx, "vigia-video/$uso|$id|$t".toByteArray(Charsets.UTF_8))
        // The key and signature are URL-encoded so reserved characters survive in the query
        // string.
        return "id=$id&pub=${URLEncoder.encode(Identidad.pub(ctx), "UTF-8")}" +
            "&t=$t&f=${URLEncoder.encode(firma, "UTF-8")}"
    }

    /** Abre plumanube.app en el navegador; la respuesta llega a [vuelta]. */
    fun entrar(ctx: Context, usuario: String = "") {
        val verificador = aleatorio(48) // secreto de un uso de la llave
        val estado = aleatorio(18)      // state: ata el regreso a ESTE intento
        val nonce = "vv.${Identidad.id(ctx)}.${aleatorio(12)}"
        pref(ctx).edit().putString("verificador", verificador)
            .putString("estado", estado).putString("pedido", usuario.trim()).apply()
        // S256 challenge: SHA-256 of the verifier's text, base64url without padding. 48 random
        // bytes give a 64-character verifier.
        val reto = MessageDigest.getInstance("SHA-256").digest(verificador.toByteArray(Charsets.UTF_8)).urlNoPad()
        val entrada = Uri.parse("$PLUMA/oauth/authorize").buildUpon()
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("client_id", CLIENTE)
            .appendQueryParameter("redirect_uri", VUELTA)
            .appendQueryParameter("scope", "openid profile")
            .appendQueryParameter("state", estado)
            .appendQueryParameter("nonce", nonce)
            .appendQueryParameter("code_challenge", reto)
            .appendQueryParameter("code_challenge_method", "S256")
        try {
            // NEW_TASK lets this start from a non-Activity context.
            ctx.startActivity(Intent(Intent.ACTION_VIEW, entrada.build()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Exception) {
            Toast.makeText(ctx, "No hay navegador para entrar en plumanube.app.", Toast.LENGTH_LONG).show()
        }
    }

    /** La vuelta del navegador: cambia el código por el `id_token`, lo presenta
     *  al servidor y devuelve el aviso para el usuario. */
    fun vuelta(ctx: Context, uri: Uri): String {
        val p = pref(ctx)
        // An error return exits before reading the stored verifier and state, so they stay saved
        // until the next return or attempt.
        uri.getQueryParameter("error")?.let { codigo ->
            return if (codigo == "access_denied") "Has cancelado la entrada."
                   else "plumanube.app no ha dejado entrar ($codigo)."
        }
        val codigo = uri.getQueryParameter("code") ?: return "Falta el código de plumanube.app."
        val verificador = p.getString("verificador", null)
            ?: return "Esta entrada no la empezó este móvil. Vuelve a intentarlo."
        // The state must equal the one saved by entrar. A return from another attempt or another
        // device fails here.
        if (uri.getQueryParameter("state") != p.getString("estado", null))
            return "Esta entrada no la empezó este móvil. Vuelve a intentarlo."
        // The verifier and state are cleared before the token exchange, so each browser return can
        // be used once. If the exchange fails, entrar must be called again.
        p.edit().remove("verificador").remove("estado").apply()

        // La llave a cambio por la identidad firmada (el id_token).
        val idToken = try {
            val cuerpo = FormBody.Builder()
                .add("grant_type", "authorization_code")
                .add("code", codigo)
                .add("redirect_uri", VUELTA)
                .add("client_id", CLIENTE)
                .add("code_verifier", verificador) // demuestra quién la pidió
                .build()
            val r = http.newCall(
                Request.Builder().url("$PLUMA/oauth/token").post(cuerpo).build()
            ).execute()
            r.use {
                if (!it.isSuccessful) return "plumanube.app no ha dado la entrada (${it.code})."
                // A missing id_token becomes "" and is rejected below. A null body throws and is
                // reported as no connection.
                JSONObject(it.body!!.string()).optString("id_token")
            }
        } catch (_: Exception) {
            return "Sin conexión. Vuelve a intentarlo."
        }
        if (idToken.isBlank()) return "plumanube.app no ha mandado la identidad."

        // El id_token se presenta a nuestro servidor.
        return try {
            // The @usuario requested in entrar is sent along with the identity.
            val cuerpo = JSONObject().put("id_token", idToken).put("usuario", p.getString("pedido", "") ?: "")
            pedirServidor(ctx, "/v1/cuenta", "cuenta", cuerpo)
        } catch (_: Exception) {
            "Sin conexión. Vuelve a intentarlo."
        }
    }

    /** Cambia solo el @usuario. */
    fun cambiarUsuario(ctx: Context, usuario: String): String = try {
        pedirServidor(ctx, "/v1/cuenta/usuario", "usuario", JSONObject().put("usuario", usuario.trim()))
    } catch (_: Exception) {
        "Sin conexión. Vuelve a intentarlo."
    }

    /** El pedido a nuestro servidor, firmado con la clave de este teléfono;
     *  guarda la cuenta que devuelve y da el aviso para el usuario. */
    private fun pedirServidor(ctx: Context, ruta: String, uso: String, cuerpo: JSONObject): String {
        val peticion = Request.Builder().url("$BASE$ruta?${firma(ctx, uso)}")
            .post(cuerpo.toString().toRequestBody("application/json".toMediaType())).build()
        http.newCall(peticion).execute().use { entrada ->
            val obj: JSONObject = try {
                // A missing or unreadable body becomes an empty object and ends in the generic
                // server message with the HTTP code.
                JSONObject(entrada.body!!.string())
            } catch (_: Exception) {
                JSONObject()
            }
            // This is checked before numero, so a lost account is forgotten on this device even if
            // the reply has other fields.
            if (obj.optBoolean("sin_cuenta")) {
                olvidar(ctx)
                return "Este móvil ya no es el de tu cuenta de Vigía. Vuelve a entrar."
            }
            val numero = obj.optString("numero")
            if (numero.isBlank()) {
                return when (obj.optString("error")) {
                    "pluma" -> "plumanube.app no ha confirmado tu cuenta. Vuelve a intentarlo."
                    "demasiadas" -> "Demasiados intentos hoy. Prueba mañana."
                    else -> "El servidor de Vigía no responde (${entrada.code})."
                }
            }
            // org.json's optString gives "null" for a JSON null, so null is turned into ""
            // explicitly.
            guardar(ctx, obj.getString("numero"), if (obj.isNull("usuario")) "" else obj.optString("usuario"))
            if (!obj.isNull("correo")) {
                obj.optString("correo").takeIf { it.isNotBlank() }
                    ?.let { pref(ctx).edit().putString("correo", obj.optString("correo")).apply() }
            }
            // The account is already saved at this point. An aviso only reports that the @usuario
            // was not accepted.
            return when (obj.optString("aviso")) {
                "usuario_ocupado" -> "Ese @usuario ya lo tiene otra persona. Elige otro."
                "usuario_no_valido" -> "El @usuario debe tener de 3 a 20 letras sin acentos, números, «_» o «.»."
                else -> {
                    val mail = correo(ctx).takeIf { it.isNotBlank() }?.let { "$it o por " } ?: ""
                    "Listo. Te pueden llamar por ${mail}tu número de Vigía ${bonito(this.numero(ctx))}."
                }
            }
        }
    }

    private fun guardar(ctx: Context, numero: String, usuario: String) {
        pref(ctx).edit().putString("numero", numero).putString("usuario", usuario)
            .putLong("latido", System.currentTimeMillis()).apply()
        // Bumping the counter makes Compose readers of cambios recompose. Its value means nothing
        // else.
        cambiosState.intValue++
    }

    /** Olvida la cuenta solo en este móvil. */
    fun olvidar(ctx: Context) {
        pref(ctx).edit().remove("numero").remove("usuario").remove("correo").apply()
        cambiosState.intValue++
    }

    /** «Salir»: avisa al servidor en segundo plano y olvida la cuenta en el móvil. */
    fun salir(ctx: Context) {
        // The server is notified off the calling thread. Network failures are ignored.
        thread(name = "vigia-salir") {
            try {
                http.newCall(
                    Request.Builder().url("$BASE/v1/cuenta/salir?${firma(ctx, "salir")}")
                        .post("{}".toRequestBody("application/json".toMediaType())).build()
                ).execute().close()
            } catch (_: Exception) { }
        }
        // Runs at once, without waiting for the server, so the device logs out even offline.
        olvidar(ctx)
    }

    /** Como mucho cada 20 horas pregunta al servidor por la cuenta y
     *  actualiza número y usuario, o la olvida si ya no existe. */
    fun latido(ctx: Context) {
        if (!dentro(ctx)) return
        val previos = pref(ctx).getLong("latido", 0L)
        // 20 h = 20 × 3,600,000 = 72,000,000 ms. With no stored time (0), the first call always
        // goes through.
        if (System.currentTimeMillis() - previos < 20L * 60 * 60 * 1000) return
        try {
            http.newCall(
                Request.Builder().url("$BASE/v1/cuenta/latido?${firma(ctx, "latido")}")
                    .post("{}".toRequestBody("application/json".toMediaType())).build()
            ).execute().use { entrada ->
                if (!entrada.isSuccessful) return
                val obj = JSONObject(entrada.body!!.string())
                when {
                    // Only guardar renews the stored time. A reply with neither flag set is
                    // retried on the next call.
                    obj.optBoolean("sin_cuenta") -> olvidar(ctx)
                    obj.optBoolean("ok") ->
                        guardar(ctx, obj.getString("numero"), if (obj.isNull("usuario")) "" else obj.optString("usuario"))
                }
            }
        } catch (_: Exception) { /* sin red, se mira otra vez más tarde */ }
    }
}
