package com.talvevex.vigia.telefono.video

import android.content.Context
import com.talvevex.vigia.comun.Agenda
import com.talvevex.vigia.telefono.nube.Cifrado
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * El directorio de números (video.servicio.example): quién tiene Vigía en cada número. El servidor solo guarda
 * el HMAC del número (sus últimos 9 dígitos), nunca el número. Todo lo que va a la red bloquea: se llama desde
 * un hilo de fondo.
 */
object Directorio {
    private const val BASE = "https://video.servicio.example"
    private const val CLAVE = "vigia-video/directorio"
    /** Se vuelve a registrar a lo sumo una vez al día, salvo que se fuerce o cambie el número. */
    private const val REGISTRO_MS = 24 * 60 * 60_000L

    private val http = OkHttpClient.Builder().callTimeout(10, TimeUnit.SECONDS).build()

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("video_directorio", Context.MODE_PRIVATE)

    /** Mi número, el que guardó "Configurar quién soy". */
    fun miNumero(ctx: Context): String = Enlaces.miNumero(ctx)

    /** "ok" si mis contactos me encuentran por mi número, "ocupado" si otro móvil lo tiene, "" si no consta. */
    fun estado(ctx: Context): String = prefs(ctx).getString("estado", "") ?: ""

    private fun huella(numero: String): String? = Enlaces.clave(numero).takeIf { it.length >= 9 }
        ?.let { Cifrado.hmac(CLAVE.toByteArray(), it).joinToString("") { b -> "%02x".format(b) } }

    /** Publica mi número en el directorio (su HMAC) para este equipo. */
    fun registrar(ctx: Context, forzar: Boolean = false) {
        val p = prefs(ctx)
        val h = huella(miNumero(ctx)) ?: run { p.edit().clear().apply(); return }
        if (!forzar && h == p.getString("h", null) && estado(ctx) == "ok" &&
            System.currentTimeMillis() - p.getLong("cuando", 0L) < REGISTRO_MS) return
        try {
            val cuerpo = JSONObject().put("h", h).put("nombre", Enlaces.miNombre(ctx)).toString()
                .toRequestBody("application/json".toMediaType())
            http.newCall(Request.Builder().url("$BASE/v1/directorio?${Senal.autenticacion(ctx, "directorio")}")
                .post(cuerpo).build()).execute().use { r ->
                if (!r.isSuccessful) return
                p.edit().putString("h", h).putString("estado", JSONObject(r.body!!.string()).optString("estado"))
                    .putLong("cuando", System.currentTimeMillis()).apply()
            }
        } catch (_: Exception) {
            // Sin red: se intenta en el próximo arranque de la espera.
        }
    }

    /** Quién tiene Vigía en [numero], según el directorio; null si nadie o sin red. */
    fun consultar(ctx: Context, numero: String): Enlace? {
        val h = huella(numero) ?: return null
        return pedir(ctx, "$BASE/v1/directorio?h=$h", numero)
    }

    /** Quién es una cuenta de Vigía por su número 555, su correo o su @usuario. */
    fun quien(ctx: Context, clave: String): Enlace? {
        val q = clave.trim().takeIf { it.length >= 3 } ?: return null
        return pedir(ctx, "$BASE/v1/directorio/quien?q=${URLEncoder.encode(q, "UTF-8")}", null)
    }

    /** El contacto con Vigía de ese número: el del directorio o, si no está ahí, el que ya tenía (invitación). */
    fun buscar(ctx: Context, numero: String): Enlace? = consultar(ctx, numero) ?: Enlaces.porNumero(ctx, numero)

    private fun pedir(ctx: Context, url: String, numero: String?): Enlace? = try {
        http.newCall(Request.Builder().url("$url&${Senal.autenticacion(ctx, "directorio")}").build()).execute().use { r ->
            if (!r.isSuccessful) return null
            val o = JSONObject(r.body!!.string())
            val id = o.optString("id")
            val pub = o.optString("pub")
            // Una clave que no da su id es una trampa.
            if (!o.optBoolean("ok") || Identidad.idDe(pub) != id) return null
            Equipos.guardar(ctx, id, o.optJSONArray("otros"))
            val n = numero ?: o.optString("numero")
            val ya = Enlaces.porId(ctx, id)
            Enlace(id, pub, n, Agenda.nombre(ctx, n) ?: ya?.nombre ?: o.optString("nombre"),
                verificado = ya?.pub == pub && ya.verificado)
        }
    } catch (_: Exception) {
        null
    }
}
