package com.talvevex.vigia.nube

import android.content.Context
import com.talvevex.vigia.comun.nube.Copia
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * La cuenta Pluma ID (plumanube.app) de este móvil, la misma de Bóveda.
 *
 * Vincular guarda el código de la bóveda, que llega leyendo el QR de Bóveda o
 * entrando por correo (enlace de confirmación y clave de recuperación). De ese
 * código salen el código y la clave de cada copia ([acceso]); la nube nunca ve
 * el código de la bóveda ni las claves.
 */
object CuentaPluma {

    private const val NUBE = "https://plumanube.app"

    /** User-Agent de cada petición; lo pone cada app al arrancar. */
    @Volatile var agente = "Vigia (Android)"

    /** Nombre de este equipo en la cuenta; se manda al vincular. */
    @Volatile var equipo = "Vigía · Android"

    /** Avisos de cambio de vinculación. */
    val oyentes: MutableCollection<() -> Unit> = CopyOnWriteArrayList()

    /** El contexto de la app, para guardar la solicitud por correo que no trae uno. */
    @Volatile private var app: Context? = null

    /** No se ha podido hablar con la nube. */
    class SinRed : IOException("No hay conexión con plumanube.app.")

    /** Una solicitud de entrada por correo, a la espera de su confirmación. */
    class Solicitud(val id: String)

    /** Código (para la nube) y clave (para el cifrado) de una copia. */
    class Acceso(val codigo: String, val clave: String)

    private fun prefs(ctx: Context) =
        ctx.applicationContext.also { app = it }.getSharedPreferences("pluma", Context.MODE_PRIVATE)

    private fun codigo(ctx: Context): String? = prefs(ctx).getString("codigo", null)

    fun vinculada(ctx: Context): Boolean = codigo(ctx) != null

    /** El correo con que se entró; null si fue por el QR. */
    fun correo(ctx: Context): String? = prefs(ctx).getString("correo", null)

    /** El acceso de una copia; null sin cuenta vinculada. */
    fun acceso(ctx: Context, copia: Copia = Copia.AGENDA): Acceso? =
        codigo(ctx)?.let { Acceso(copia.codigo(it), copia.clave(it)) }

    /** Código y clave de la agenda, más los del calendario y las cuentas, para otro equipo. */
    fun todo(ctx: Context): JSONObject? {
        val c = codigo(ctx) ?: return null
        fun par(copia: Copia) = JSONObject().put("codigo", copia.codigo(c)).put("clave", copia.clave(c))
        return par(Copia.AGENDA).put("calendario", par(Copia.CALENDARIO)).put("cuentas", par(Copia.CUENTAS))
    }

    /** El código de la bóveda que lleva el QR de Bóveda, o null si el QR es otro. */
    fun codigoDeQr(raw: String): String? = raw.trim().takeIf { Cifrado.esCodigo(it) }

    /**
     * Vincula este móvil con el código de la bóveda. El equipo se da de alta en
     * la cuenta en segundo plano: se llama desde la interfaz.
     */
    fun vincular(ctx: Context, codigo: String, correo: String?) {
        require(Cifrado.esCodigo(codigo)) { "Ese código no es el de Bóveda." }
        val p = prefs(ctx)
        p.edit().putString("codigo", codigo).putString("correo", correo).remove("equipo").commit()
        oyentes.forEach { it() }
        thread(name = "pluma-vincular") {
            runCatching {
                val (estado, r) = pedir("$NUBE/v1/equipos", JSONObject().put("equipo", equipo), codigo, "POST")
                if (estado == 200 && p.getString("codigo", null) == codigo) {
                    p.edit().putString("equipo", r?.optString("id")).apply()
                }
            }
        }
    }

    /** Sale de la cuenta: se olvida en el móvil y el equipo se da de baja en la nube. */
    fun desvincular(ctx: Context) {
        val p = prefs(ctx)
        val codigo = p.getString("codigo", null)
        val id = p.getString("equipo", null)
        p.edit().clear().commit()
        oyentes.forEach { it() }
        if (codigo != null && id != null) thread(name = "pluma-salir") {
            runCatching { pedir("$NUBE/v1/equipos/$id", null, codigo, "DELETE") }
        }
    }

    /** Pide a la nube el correo con el enlace de entrada y guarda la solicitud. */
    fun enviarCorreo(correo: String): Solicitud {
        val (estado, r) = pedir("$NUBE/v1/acceso/correo", JSONObject().put("correo", correo), "", "POST")
        val id = r?.optString("solicitud").orEmpty()
        if (estado != 200 || id.isEmpty()) throw error(estado, r)
        return Solicitud(id).also { s -> app?.let { recordarPendiente(it, correo, s) } }
    }

    fun recordarPendiente(ctx: Context, correo: String, s: Solicitud) {
        prefs(ctx).edit().putString("pendiente_correo", correo).putString("pendiente", s.id).commit()
    }

    /** La solicitud por correo que sigue esperando, con su correo. */
    fun pendiente(ctx: Context): Pair<String, Solicitud>? {
        val p = prefs(ctx)
        val id = p.getString("pendiente", null) ?: return null
        return (p.getString("pendiente_correo", null) ?: return null) to Solicitud(id)
    }

    fun olvidarPendiente(ctx: Context) {
        prefs(ctx).edit().remove("pendiente").remove("pendiente_correo").commit()
    }

    /** null mientras el enlace del correo no se confirma; después, la sesión de la cuenta. */
    fun comprobar(s: Solicitud): String? {
        val (estado, r) = pedir("$NUBE/v1/acceso/correo/${s.id}", null, "")
        if (estado != 200 || r == null) throw error(estado, r)
        return r.optString("sesion").ifEmpty { null }
    }

    /**
     * Con la sesión confirmada, trae la raíz sellada de la cuenta, la abre con
     * la clave de recuperación y devuelve el código de la bóveda.
     */
    fun sesion(sesion: String, recuperacion: String): String {
        val (estado, r) = pedir("$NUBE/v1/sesion", JSONObject().put("sesion", sesion), "", "POST")
        val sobre = r?.optString("raiz").orEmpty()
        if (estado != 200 || sobre.isEmpty()) throw error(estado, r)
        return Cifrado.codigoBoveda(Cifrado.raizDeCuenta(recuperacion, sobre))
    }

    private fun error(estado: Int, r: JSONObject?) =
        IOException(r?.optString("error")?.ifEmpty { null } ?: "La nube respondió $estado.")

    /**
     * Una petición JSON a la nube con el [codigo] como credencial. Devuelve el
     * estado HTTP y el cuerpo (null si no es JSON). Sin red lanza [SinRed].
     */
    fun pedir(url: String, cuerpo: JSONObject? = null, codigo: String, metodo: String = "GET"): Pair<Int, JSONObject?> {
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            c.connectTimeout = 10_000; c.readTimeout = 30_000
            c.requestMethod = metodo
            c.setRequestProperty("User-Agent", agente)
            if (codigo.isNotEmpty()) c.setRequestProperty("Authorization", "Bearer $codigo")
            if (cuerpo != null) {
                val bytes = cuerpo.toString().toByteArray(Charsets.UTF_8)
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.setFixedLengthStreamingMode(bytes.size)
                c.outputStream.use { it.write(bytes) }
            }
            val estado = c.responseCode
            val texto = (if (estado < 400) c.inputStream else c.errorStream)?.use { it.readBytes().toString(Charsets.UTF_8) }
            return estado to texto?.let { runCatching { JSONObject(it) }.getOrNull() }
        } catch (e: IOException) {
            throw SinRed().apply { initCause(e) }
        } finally {
            c.disconnect()
        }
    }
}
