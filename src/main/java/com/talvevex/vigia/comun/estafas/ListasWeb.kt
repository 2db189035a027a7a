package com.talvevex.vigia.comun.estafas

import android.content.Context
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Listas de dominios y URLs peligrosos descargadas del servicio de reputación.
 *
 * Se guardan en filesDir/listas-web.json con el formato
 *   { "d": {"dominio": "categoría"}, "u": {"url completa": "categoría"}, "f": ["fiables"], "hd": desde, "hu": desde, "c": timestamp }
 */
object ListasWeb {
    private const val NUBE = "https://listas.example"
    private const val ARCHIVO = "listas-web.json"
    private const val CADA = 6L * 60 * 60 * 1000 // comprobar a lo sumo cada 6 horas

    private val dominios = HashMap<String, String>() // dominio -> categoría
    private val urls = HashMap<String, String>()     // URL completa -> categoría
    private val fiables = HashSet<String>()
    private var hastaDominios = 0L; private var hastaUrls = 0L; private var comprobada = 0L

    private var cargada = false

    @Synchronized
    private fun cargar(ctx: Context) {
        // The flag is set before reading, so a missing or unreadable file is not retried and later
        // calls start from empty lists.
        if (cargada) return; cargada = true
        try {
            val archivo = File(ctx.filesDir, ARCHIVO)
            if (!archivo.exists()) return
            val json = JSONObject(archivo.readText())
            hastaDominios = json.optLong("hd")
            hastaUrls = json.optLong("hu")
            comprobada = json.optLong("c")
            json.optJSONObject("d")?.let { o -> o.keys().forEach { dominios[it] = o.getString(it) } }
            json.optJSONObject("u")?.let { o -> o.keys().forEach { urls[it] = o.getString(it) } }
            json.optJSONArray("f")?.let { a -> for (i in 0 until a.length()) fiables.add(a.getString(i)) }
        } catch (e: Exception) {}
    }

    @Synchronized
    private fun guardar(ctx: Context) {
        try {
            val json = JSONObject()
                .put("hd", hastaDominios).put("hu", hastaUrls).put("c", comprobada)
                .put("d", JSONObject(dominios))
                .put("u", JSONObject(urls))
                .put("f", JSONArray(fiables.toList()))
            // Escritura por archivo temporal y renombrado.
            val tmp = File(ctx.filesDir, "$ARCHIVO.tmp")
            tmp.writeText(json.toString())
            tmp.renameTo(File(ctx.filesDir, ARCHIVO))
        } catch (e: Exception) {}
    }

    /** ¿Hay listas cargadas (del caché)? */
    fun listas(ctx: Context): Boolean { cargar(ctx); return hastaDominios > 0 }

    /**
     * Actualiza las listas con el servicio (incrementales por cursor; "completo"
     * reemplaza acumulados). Soporta varias páginas. Devuelve el éxito.
     */
    fun actualizar(ctx: Context, ya: Boolean = false): Boolean {
        cargar(ctx)
        // This skips the network if the last check is under six hours old, but only once a domain
        // cursor exists. With hastaDominios at 0 it always fetches, and ya=true forces a fetch.
        if (!ya && System.currentTimeMillis() - comprobada < CADA && hastaDominios > 0) return true
        return try {
            // Trabajamos sobre COPIAS y publicamos solo al final, para que quien
            // consulte nunca vea las listas a medio vaciar.
            val dominiosNuevos = HashMap<String, String>()
            val fiablesNuevos = HashSet<String>()
            val urlsNuevas = HashMap<String, String>()
            var hDom = 0L
            var hUrl = 0L
            // The snapshot is taken under the lock, but the network work below runs without it, so
            // buscar keeps answering from the old lists meanwhile.
            synchronized(this) {
                dominiosNuevos.putAll(dominios)
                fiablesNuevos.addAll(fiables)
                urlsNuevas.putAll(urls)
                hDom = hastaDominios
                hUrl = hastaUrls
            }

            // Dominios (paginado: a lo sumo 20 páginas por ejecución)
            var paginas = 0
            // Each run reads at most 20 pages. If "mas" is still true after that, the saved cursor
            // lets the next run continue.
            while (paginas < 20) {
                paginas += 1
                // A null reply (non-200 or "ok" false) aborts the whole update, so no earlier page
                // is published and the cursors stay unchanged.
                val r = pedir("$NUBE/v1/dominios" + if (hDom > 0) "?desde=$hDom" else "") ?: return false
                // "completo" also empties the trusted set, since the domain feed carries both.
                if (r.optBoolean("completo")) { dominiosNuevos.clear(); fiablesNuevos.clear() }
                r.optJSONArray("bloquear")?.let { a ->
                    for (i in 0 until a.length()) {
                        val o = a.getJSONObject(i)
                        dominiosNuevos[o.getString("d").lowercase()] = o.optString("c", "malicioso")
                    }
                }
                r.optJSONArray("permitir")?.let { a -> for (i in 0 until a.length()) fiablesNuevos.add(a.getString(i).lowercase()) }
                // A removal drops the domain from both the blocked and the trusted sets.
                r.optJSONArray("quitar")?.let { a -> for (i in 0 until a.length()) { val d = a.getString(i).lowercase(); dominiosNuevos.remove(d); fiablesNuevos.remove(d) } }
                // Without "hasta" the cursor keeps its value, so the next request repeats the same
                // desde.
                hDom = r.optLong("hasta", hDom)
                if (!r.optBoolean("mas")) break // sin más páginas
            }

            // URLs completas
            paginas = 0
            while (paginas < 20) {
                paginas += 1
                val r = pedir("$NUBE/v1/urls" + if (hUrl > 0) "?desde=$hUrl" else "") ?: return false
                if (r.optBoolean("completo")) urlsNuevas.clear()
                r.optJSONArray("bloquear")?.let { a ->
                    for (i in 0 until a.length()) {
                        val o = a.getJSONObject(i)
                        // URL keys are stored exactly as sent, not lowercased or passed through
                        // limpiarURL, so buscar matches only keys already in canonical form.
                        urlsNuevas[o.getString("u")] = o.optString("c", "malicioso")
                    }
                }
                r.optJSONArray("quitar")?.let { a -> for (i in 0 until a.length()) urlsNuevas.remove(a.getString(i)) }
                hUrl = r.optLong("hasta", hUrl)
                if (!r.optBoolean("mas")) break
            }

            // Publicar las listas nuevas de golpe y guardar cursores
            synchronized(this) {
                // buscar takes the same lock, so a lookup sees either all old or all new lists.
                dominios.clear(); dominios.putAll(dominiosNuevos)
                fiables.clear(); fiables.addAll(fiablesNuevos)
                urls.clear(); urls.putAll(urlsNuevas)
                hastaDominios = hDom; hastaUrls = hUrl; comprobada = System.currentTimeMillis()
            }
            guardar(ctx)
            true
        } catch (e: Exception) { false }
    }

    @Throws(IOException::class, JSONException::class)
    private fun pedir(u: String): JSONObject? {
        val conexion = URL(u).openConnection() as HttpURLConnection
        conexion.connectTimeout = 8000; conexion.readTimeout = 20000
        conexion.setRequestProperty("Accept", "application/json")
        conexion.setRequestProperty("User-Agent", "VigiaMensajes/1")
        return try {
            // A non-200 status yields null, while connection and JSON errors propagate to the
            // catch in actualizar.
            if (conexion.responseCode != 200) null
            else JSONObject(conexion.inputStream.bufferedReader().use { it.readText() }).takeIf { it.optBoolean("ok") }
        } finally { conexion.disconnect() }
    }

    /**
     * Expone estas listas como el adaptador `Listas`.
     */
    fun comoListas(ctx: Context): Listas {
        cargar(ctx)
        // The lambda calls buscar on every lookup, so later updates reach this adapter.
        return Listas { buscar(it) }
    }

    /**
     * Comprueba si una URL (o dominio) del enlace está en las listas y devuelve
     * (categoría, fuente), o null. Los dominios fiables nunca se marcan.
     * Compara URL completa y luego cada nivel superior del dominio.
     */
    @Synchronized
    fun buscar(raw: String): Pair<String, String>? {
        val url = limpiarURL(raw) ?: return null
        // The URL begins with the host because limpiarURL drops the scheme.
        var dominio = url.substringBefore('/')
        // Only the full host is checked, so a trusted parent domain does not cover its subdomains
        // here.
        if (fiables.contains(dominio)) return null
        // URL completa exacta
        urls[url]?.let { return it to "Vigía" }
        // Recorre el dominio hacia la derecha (sub.dominio.com → dominio.com)
        while (dominio.contains('.')) {
            dominios[dominio]?.let { return it to "Vigía" }
            dominio = dominio.substringAfter('.')
        }
        return null
    }

    /** Normaliza una URL a la forma canónica (dominio sin "www." + ruta, en minúsculas). */
    internal fun limpiarURL(s: String): String? {
        val t = s.trim(); if (t.isEmpty()) return null
        val dir = partirDireccion(if (t.contains("://")) t else "http://$t") ?: return null
        val dominio = dir.host.lowercase().removeSuffix(".").removePrefix("www.")
        // Hosts without a dot, such as bare names, are rejected.
        if (dominio.isEmpty() || !dominio.contains('.')) return null
        // Ruta tras el host, sin consulta, fragmento ni barras finales.
        val conEsquema = if (t.contains("://")) t else "http://$t"
        // Group 1 is everything between the host and the first "?" or "#".
        val ruta = Regex("""^[a-zA-Z][a-zA-Z0-9+.-]*://[^/?#]*([^?#]*)""").find(conEsquema)?.groupValues?.get(1).orEmpty().trimEnd('/')
        // Decodifica los escapes %XX de la ruta; el "+" se protege para que no
        // se convierta en espacio. Si falla, se deja la ruta tal cual.
        val rutaDecodificada = try {
            // "/a%20b+c" decodes to "/a b+c".
            URLDecoder.decode(ruta.replace("+", "%2B"), "UTF-8")
        } catch (e: Exception) { ruta }
        return dominio + rutaDecodificada.lowercase()
    }
}
