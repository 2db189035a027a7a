package com.talvevex.vigia.telefono.video

import android.content.Context
import android.util.Log
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * La señal: el camino de los paquetes entre equipos, a través del relé (video.relay.example). Mandar es un POST
 * firmado; recibir, una consulta larga que el relé tiene abierta hasta que hay algo para este equipo. La escucha
 * de cada identidad sigue mientras se la mantiene ([mantener], la espera), mientras dura una llamada
 * ([abrir]/[cerrar]) y, tras mandar algo, un minuto para que llegue la respuesta.
 */
object Senal {
    private const val TAG = "VigiaSenal"
    private const val BASE = "https://video.relay.example"
    private const val TRAS_ENVIAR_MS = 60_000L

    private val http = OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(40, TimeUnit.SECONDS).build()
    @Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN")
    private val despertador = java.lang.Object()

    private class Conexion(val ctx: Context) {
        var espera = false
        var llamadas = 0
        var hasta = 0L
        var desde = 0L
        var hilo: Thread? = null
        var pedido: Call? = null
        var ice: JSONArray? = null
        var iceHasta = 0L
    }

    /** Una escucha por identidad (en un móvil, una). */
    private val conexiones = HashMap<String, Conexion>()

    /** La consulta firmada: id, pub, t y la firma de "vigia-video/<uso>|<id>|<t>". */
    fun autenticacion(ctx: Context, uso: String): String {
        val id = Identidad.id(ctx)
        val t = System.currentTimeMillis()
        val f = Identidad.firmar(ctx, "vigia-video/$uso|$id|$t".toByteArray(Charsets.UTF_8))
        return "id=$id&pub=${URLEncoder.encode(Identidad.pub(ctx), "UTF-8")}&t=$t&f=${URLEncoder.encode(f, "UTF-8")}"
    }

    @Synchronized
    private fun conexion(ctx: Context) = conexiones.getOrPut(Identidad.id(ctx)) { Conexion(ctx.applicationContext) }

    private fun viva(c: Conexion) = c.espera || c.llamadas > 0 || System.currentTimeMillis() < c.hasta

    /** La espera: escuchar hasta [soltar]. */
    @Synchronized
    fun mantener(ctx: Context) {
        val c = conexion(ctx)
        c.espera = true
        arrancar(c)
    }

    @Synchronized
    fun soltar() {
        for (c in conexiones.values) { c.espera = false; if (!viva(c)) parar(c) }
    }

    /** Escuchar durante una llamada. */
    @Synchronized
    internal fun abrir(ctx: Context) {
        val c = conexion(ctx)
        c.llamadas++
        arrancar(c)
    }

    @Synchronized
    internal fun cerrar(ctx: Context) {
        val c = conexion(ctx)
        c.llamadas = maxOf(0, c.llamadas - 1)
        if (!viva(c)) parar(c)
    }

    /** Vuelve a intentar ya la conexión que esperaba para reintentar. */
    fun reintentarYa() {
        synchronized(despertador) { despertador.notifyAll() }
    }

    private fun arrancar(c: Conexion) {
        if (c.hilo?.isAlive == true) return
        c.hilo = thread(name = "vigia-senal", isDaemon = true) { escuchar(c) }
    }

    private fun parar(c: Conexion) {
        c.hilo = null
        c.pedido?.cancel()
    }

    private fun escuchar(c: Conexion) {
        var fallos = 0
        while (true) {
            val llamada = synchronized(this) {
                if (c.hilo !== Thread.currentThread()) return
                if (!viva(c)) { c.hilo = null; return }
                http.newCall(Request.Builder()
                    .url("$BASE/v1/senal?${autenticacion(c.ctx, "senal")}&desde=${c.desde}").build())
                    .also { c.pedido = it }
            }
            try {
                llamada.execute().use { r ->
                    if (!r.isSuccessful) throw IOException("relé: ${r.code}")
                    val paquetes = JSONObject(r.body!!.string()).optJSONArray("paquetes") ?: JSONArray()
                    for (i in 0 until paquetes.length()) {
                        val p = paquetes.getJSONObject(i)
                        c.desde = maxOf(c.desde, p.optLong("n"))
                        entregar(c.ctx, p.optString("de"), p.optString("pub"), p.optJSONObject("paquete") ?: continue)
                    }
                }
                fallos = 0
            } catch (e: Exception) {
                if (llamada.isCanceled()) continue
                Log.w(TAG, "sin señal: ${e.message}")
                fallos++
                synchronized(despertador) { despertador.wait(minOf(30_000L, 500L shl minOf(fallos, 6))) }
            }
        }
    }

    /** Un paquete del relé: el remitente es quien firmó el envío; su id tiene que salir de su clave. */
    private fun entregar(ctx: Context, de: String, pub: String, p: JSONObject) {
        if (de.isEmpty() || Identidad.idDe(pub) != de) return
        try {
            val tipo = p.optString("tipo")
            when {
                tipo == "mensaje" -> MensajeCifrado.recibido(ctx, de, pub, p)
                tipo.startsWith("g-") -> LlamadaGrupo.recibido(ctx, de, pub, p)
                else -> Videollamada.recibido(ctx, de, pub, p)
            }
        } catch (e: Exception) {
            Log.w(TAG, "paquete no válido", e)
        }
    }

    /** Manda un paquete al equipo [destinoId] y escucha un rato la respuesta. true si el relé lo aceptó. */
    fun enviarConectando(ctx: Context, destinoId: String, paquete: JSONObject): Boolean {
        synchronized(this) {
            val c = conexion(ctx)
            c.hasta = maxOf(c.hasta, System.currentTimeMillis() + TRAS_ENVIAR_MS)
            arrancar(c)
        }
        return try {
            val cuerpo = JSONObject().put("para", destinoId).put("paquete", paquete).toString()
                .toRequestBody("application/json".toMediaType())
            http.newCall(Request.Builder().url("$BASE/v1/senal/enviar?${autenticacion(ctx, "senal")}").post(cuerpo).build())
                .execute().use { it.isSuccessful }
        } catch (e: Exception) {
            Log.w(TAG, "no se pudo mandar: ${e.message}")
            false
        }
    }

    /** Pide ya los servidores ICE, para que la primera llamada no espere. */
    fun precalentarIce(ctx: Context) {
        ice(ctx)
    }

    /** Los servidores ICE (STUN y TURN con credenciales de un rato) que da el relé, en la forma de [Motor]. */
    fun ice(ctx: Context): JSONArray {
        val c = conexion(ctx)
        synchronized(c) {
            c.ice?.takeIf { System.currentTimeMillis() < c.iceHasta }?.let { return it }
            try {
                http.newCall(Request.Builder().url("$BASE/v1/ice?${autenticacion(ctx, "ice")}").build()).execute().use { r ->
                    if (r.isSuccessful) {
                        val o = JSONObject(r.body!!.string())
                        c.ice = o.getJSONArray("ice")
                        // Se renueva a la mitad de su vida.
                        c.iceHasta = System.currentTimeMillis() + o.optLong("ttl", 3600) * 500
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "sin ICE: ${e.message}")
            }
            return c.ice ?: JSONArray()
        }
    }
}
