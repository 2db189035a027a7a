package com.talvevex.vigia.nube

import android.content.Context
import com.talvevex.vigia.comun.estafas.Listas
import com.talvevex.vigia.comun.estafas.dominioPropio
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Listas de dominios y URLs peligrosas que publica la nube: se piden por
 * deltas, sin cuenta, y se guardan en una caché en disco.
 */
object ListasNube : Listas {

    const val NUBE = "https://reputacion.vigia.example"

    private const val ARCHIVO = "listas-dominios.json"

    @Volatile private var ctxApp: Context? = null
    @Volatile private var bloquear: Map<String, String>? = null
    /** Bloqueos por URL completa (no por dominio). */
    @Volatile private var bloquearUrls: Map<String, String>? = null

    private fun cargar(ctx: Context): Map<String, String> {
        bloquear?.let { return it }
        val archivo = File(ctx.filesDir, ARCHIVO)
        val mapa = HashMap<String, String>()
        val urls = HashMap<String, String>()
        try {
            if (archivo.exists()) {
                val json = JSONObject(archivo.readText())
                val b = json.optJSONObject("b")
                if (b != null) for (k in b.keys()) mapa[k] = b.getString(k)
                val u = json.optJSONObject("u")
                if (u != null) for (k in u.keys()) urls[k] = u.getString(k)
            }
        } catch (_: Exception) {}
        // Empty maps are cached too when the file is missing or unreadable, so a bad file is not
        // reread; only guardar replaces them later.
        bloquear = mapa
        bloquearUrls = urls
        return mapa
    }

    /** Las URLs bloqueadas; se cargan a la par que los dominios. */
    private fun cargarUrls(ctx: Context): Map<String, String> {
        bloquearUrls?.let { return it }
        cargar(ctx)
        return bloquearUrls ?: emptyMap()
    }

    /** Recuerda el contexto de la app para localizar la caché. */
    fun iniciar(ctx: Context) { ctxApp = ctx.applicationContext }

    /** Cuántas entradas hay ahora mismo (diagnóstico). */
    fun cuantas(ctx: Context): Int = cargar(ctx).size + cargarUrls(ctx).size

    /** Última actualización exitosa, epoch ms (diagnóstico). */
    fun ultima(ctx: Context): Long =
        ctx.getSharedPreferences("listas", Context.MODE_PRIVATE).getLong("ultima", 0L)

    /** Lee una respuesta de listas con tope explícito. */
    private fun leerAcotado(input: InputStream, maxBytes: Int = 16 * 1024 * 1024): String {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8192)
        var total = 0
        while (true) {
            val n = input.read(buf)
            if (n <= 0) break
            total += n
            // Checked before writing, so no more than maxBytes (16 × 1024 × 1024 = 16,777,216) are
            // kept.
            if (total > maxBytes) throw IOException("Respuesta de listas demasiado grande")
            out.write(buf, 0, n)
        }
        return out.toByteArray().toString(Charsets.UTF_8)
    }

    /**
     * Pide solo lo que cambió desde la última vez y devuelve el nº de entradas.
     * Los fallos de red de la lista de dominios se propagan; los de la lista de
     * URLs solo dejan sin avanzar su marca.
     */
    @Synchronized
    fun actualizar(ctx: Context): Int {
        val prefs = ctx.getSharedPreferences("listas", Context.MODE_PRIVATE)
        // Works on copies; the published maps stay untouched until guardar.
        val mapa = HashMap(cargar(ctx))
        val urls = HashMap(cargarUrls(ctx))
        var completo = false
        var completoUrls = false
        var desde = prefs.getLong("hasta", 0L)
        var desdeUrls = prefs.getLong("hasta_urls", 0L)
        // Pagina mientras la nube diga que hay más y el corte avance; 40 páginas como mucho. Lo
        // bajado hasta la última se guarda con su corte, y la siguiente vez sigue desde ahí.
        for (paginas in 0 until 40) {
            val json = with(URL("$NUBE/v1/dominios?desde=$desde").openConnection() as HttpURLConnection) {
                connectTimeout = 10_000; readTimeout = 30_000
                setRequestProperty("User-Agent", CuentaPluma.agente)
                try {
                    // Returns without saving, so pages already merged in this call are discarded.
                    // Exceptions (network, bad JSON, size cap) propagate to the caller.
                    if (responseCode != 200) return cuantas(ctx)
                    JSONObject(inputStream.use { leerAcotado(it) })
                } finally { disconnect() }
            }

            if (!json.optBoolean("ok")) return cuantas(ctx)
            // "completo" en la primera página: la nube manda la lista entera.
            if (json.optBoolean("completo") && paginas == 0) mapa.clear()
            fun merge(mapa: MutableMap<String, String>, bloquear: JSONArray?, quitar: JSONArray?, permitir: JSONArray?) {
                if (bloquear != null) for (i in 0 until bloquear.length()) {
                    val obj = bloquear.optJSONObject(i) ?: continue
                    val d = obj.optString("d").lowercase()
                    mapa[d] = obj.optString("c", "peligrosa")
                }
                if (quitar != null) for (i in 0 until quitar.length()) {
                    mapa.remove(quitar.optString(i).lowercase())
                }
                // Lista blanca: lo permitido se quita aunque venga bloqueado.
                if (permitir != null) for (i in 0 until permitir.length()) {
                    mapa.remove(permitir.optString(i).lowercase())
                }
            }
            merge(mapa, json.optJSONArray("bloquear"), json.optJSONArray("quitar"), json.optJSONArray("permitir"))
            val destino = json.optLong("hasta", desde)
            val avanza = destino > desde
            // maxOf keeps a lower "hasta" from moving the cursor back.
            desde = maxOf(desde, destino)
            // Stops even when "mas" is set if "hasta" did not move forward, so a server repeating
            // the same cut cannot loop: desde 500, hasta 500, mas true ends here as complete.
            if (json.optBoolean("mas") && avanza && paginas < 39) continue
            completo = true
            break
        }

        // Las URLs, a la par: otro desde y otro hasta_urls. Un fallo aquí no
        // impide guardar los dominios.
        paginacionUrls@ for (paginas in 0 until 40) {
            val json = try {
                with(URL("$NUBE/v1/urls?desde=$desdeUrls").openConnection() as HttpURLConnection) {
                    connectTimeout = 10_000; readTimeout = 30_000
                    setRequestProperty("User-Agent", CuentaPluma.agente)
                    try {
                        if (responseCode != 200) null
                        else JSONObject(inputStream.use { leerAcotado(it) })
                    } finally { disconnect() }
                }
            } catch (_: Exception) { null } ?: break@paginacionUrls
            if (!json.optBoolean("ok")) break@paginacionUrls
            if (json.optBoolean("completo") && paginas == 0) urls.clear()
            val bloquear = json.optJSONArray("bloquear")
            if (bloquear != null) for (i in 0 until bloquear.length()) {
                val o = bloquear.optJSONObject(i) ?: continue
                urls[o.optString("u").lowercase()] = o.optString("c", "peligrosa")
            }
            val quitar = json.optJSONArray("quitar")
            if (quitar != null) for (i in 0 until quitar.length()) {
                urls.remove(quitar.optString(i).lowercase())
            }
            val destino = json.optLong("hasta", desdeUrls)
            val avanza = destino > desdeUrls
            desdeUrls = maxOf(desdeUrls, destino)
            if (json.optBoolean("mas") && avanza && paginas < 39) continue
            completoUrls = true
            break
        }
        // Solo se guarda si los dominios se bajaron sin fallo (hasta el tope de páginas); hasta_urls
        // solo avanza si las URLs también.
        if (completo) {
            guardar(ctx, mapa, urls)
            val editor = prefs.edit().putLong("hasta", desde)
            if (completoUrls) editor.putLong("hasta_urls", desdeUrls)
            editor.putLong("ultima", System.currentTimeMillis()).apply()
        }
        return cuantas(ctx)
    }

    private fun guardar(ctx: Context, m: Map<String, String>, u: Map<String, String>) {
        // Escribe a un temporal y lo renombra encima, para no dejar la caché a medias.
        val tmp = File(ctx.filesDir, "$ARCHIVO.${UUID.randomUUID()}.tmp")
        val out = File(ctx.filesDir, ARCHIVO)
        val texto = JSONObject().put("b", JSONObject(m)).put("u", JSONObject(u)).toString()
        tmp.writeText(texto)
        if (!tmp.renameTo(out)) { tmp.delete(); return }
        // Memory is replaced only after the rename succeeds, so the cached maps match the file.
        // Published maps are the fresh copies and are not mutated afterwards, which lets buscar
        // read them without the lock.
        bloquear = m; bloquearUrls = u
    }

    /**
     * Host de una URL en minúsculas: sin esquema, ruta, consulta, fragmento,
     * credenciales ni puerto; una IPv6 entre corchetes se conserva entera.
     */
    internal fun normalizarHost(raw: String): String {
        val l = raw.trim().lowercase()
        // Cutting the path first means an '@' inside the path or query is not taken as
        // credentials.
        val host = l.substringAfter("://")
            .substringBefore('/')
            .substringBefore('?')
            .substringBefore('#')
            .substringAfterLast('@')
        // "[::1]:80" keeps "[::1]"; "ejemplo.com:8080" keeps "ejemplo.com".
        val sinPuerto = if (host.startsWith("[")) host.substringBefore(']') + "]" else host.substringBefore(':')
        return sinPuerto.removeSuffix(".")
    }

    override fun buscar(raw: String): Pair<String, String>? {
        // Null until iniciar has been called, so lookups find nothing.
        val ctx = ctxApp ?: return null
        val mapa = cargar(ctx)
        val urls = cargarUrls(ctx)
        if (mapa.isEmpty() && urls.isEmpty()) return null
        // URL exacta: host sin «www.» más la ruta decodificada.
        if (urls.isNotEmpty()) {
            val host = normalizarHost(raw).removePrefix("www.")
            val quitado = raw.trim().substringAfter("://", raw.trim())
            val slash = quitado.indexOf('/')
            val ruta = if (slash >= 0) quitado.substring(slash).substringBefore('?').substringBefore('#').trimEnd('/') else ""
            // «+» se protege para que decodificar no lo convierta en espacio.
            val rutaNormal = try {
                // A malformed escape keeps the undecoded path.
                URLDecoder.decode(ruta.replace("+", "%2B"), "UTF-8")
            } catch (_: Exception) { ruta }.lowercase()
            urls["$host$rutaNormal"]?.let { return categoria(it) to "nube de Vigía" }
        }
        var host = normalizarHost(raw)
        // Tries the full host, then each parent: "a.b.ejemplo.com", "b.ejemplo.com",
        // "ejemplo.com". A host with no dot is never looked up.
        while (host.contains('.')) {
            mapa[host]?.let { return categoria(it) to "nube de Vigía" }
            // When dominioPropio returns the host itself, its parents are not checked.
            if (host == dominioPropio(host)) break
            host = host.substringAfter('.')
        }
        return null
    }

    private fun categoria(c: String): String = when {
        // Order matters: a value with both "phish" and "scam" yields "phishing". Unmatched values
        // pass through unchanged.
        c.contains("phish") -> "phishing"
        c.contains("malw") -> "malware"
        c.contains("estaf") || c.contains("scam") || c.contains("fraud") -> "estafa"
        else -> c
    }

    // -------- comunidad: avisar sin cuenta, con un id anónimo de equipo --------

    private fun equipo(ctx: Context): String {
        val prefs = ctx.getSharedPreferences("listas", Context.MODE_PRIVATE)
        // Created once and then reused for every report from this device.
        var id = prefs.getString("equipo", null)
        if (id == null) {
            id = UUID.randomUUID().toString()
            prefs.edit().putString("equipo", id).apply()
        }
        return id
    }

    /** Aporta un sitio peligroso a la comunidad. Devuelve si la nube respondió 200. */
    fun avisarDominio(ctx: Context, dominio: String, version: String): Boolean {
        val conexion = URL("$NUBE/v1/dominio/informe").openConnection() as HttpURLConnection
        return with(conexion) {
            try {
                connectTimeout = 10_000; readTimeout = 15_000
                requestMethod = "POST"; doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("User-Agent", CuentaPluma.agente)
                val cuerpo = JSONObject()
                    .put("equipo", equipo(ctx))
                    .put("dominio", dominio.lowercase())
                    .put("tipo", "peligrosa")
                    .put("version", version)
                    .toString().toByteArray()
                // Longitud fija: el cuerpo se manda de una vez, sin trocear.
                setFixedLengthStreamingMode(cuerpo.size)
                outputStream.use { it.write(cuerpo) }
                // Any exception, including while writing the body, yields false.
                responseCode == 200
            } catch (_: Exception) {
                false
            } finally { disconnect() }
        }
    }
}
