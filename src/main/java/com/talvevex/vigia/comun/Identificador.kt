package com.talvevex.vigia.comun

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.talvevex.vigia.comun.estafas.Numeros
import com.talvevex.vigia.comun.estafas.Riesgo
import com.talvevex.vigia.comun.estafas.VeredictoNumero
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID

/**
 * Identificador de llamadas: consulta la base colectiva de números del
 * servidor, con caché en memoria y en disco. Se puede apagar con [activar];
 * los nombres que el usuario pone a mano se guardan solo en el teléfono.
 * Ante cualquier error de red la consulta devuelve lo que haya en local.
 */
object Identificador {

    const val NUBE = "https://servicio.example"

    /** Identificación hecha por el propio usuario en este teléfono
     *  (mis_nombres) — nada sale del móvil. */
    const val FUENTE_MIA = "Lo pusiste tú"

    private class Guardada(val id: Identidad, val caduca: Long)

    private const val ARCHIVO = "identidades.json"
    private const val MAXIMO = 3000
    /**
     * The third argument turns on access order, so iteration runs from least to most recently
     * read. Trimming by removing the first keys therefore drops the least recently used numbers.
     */
    private val cache = LinkedHashMap<String, Guardada>(256, 0.75f, true)
    private var cargada = false

    fun activo(ctx: Context): Boolean =
        ctx.getSharedPreferences("identificador", Context.MODE_PRIVATE).getBoolean("activo", true)

    fun activar(ctx: Context, si: Boolean) {
        ctx.getSharedPreferences("identificador", Context.MODE_PRIVATE)
            .edit().putBoolean("activo", si).apply()
    }

    /** ID anónimo de equipo que acompaña a los avisos; se crea la primera
     *  vez y se guarda en las preferencias. */
    fun equipo(ctx: Context): String {
        val prefs = ctx.getSharedPreferences("identificador", Context.MODE_PRIVATE)
        var id = prefs.getString("equipo", null)
        if (id == null) {
            // A random UUID without dashes gives 32 hex characters.
            id = UUID.randomUUID().toString().replace("-", "")
            prefs.edit().putString("equipo", id).apply()
        }
        return id
    }

    /** Solo se pregunta por números con aspecto de teléfono: entre 3 y 15
     *  cifras en su forma de clave. */
    private fun preguntable(numero: String?): String? {
        if (numero.isNullOrBlank()) return null
        val clave = Numeros.clave(numero)
        val digitos = clave.count { it.isDigit() }
        // Only digits in the key count. For example, "+34" has 2 digits and is rejected.
        return if (digitos in 3..15) clave else null
    }

    @Synchronized
    private fun cargar(ctx: Context) {
        if (cargada) return
        // The flag is set before reading, so the file is only tried once per process. If it is
        // corrupt, the cache stays empty or partly filled, and the next save overwrites the file.
        cargada = true
        try {
            val f = File(ctx.filesDir, ARCHIVO)
            if (!f.exists()) return
            val raiz = JSONObject(f.readText())
            val ahora = System.currentTimeMillis()
            for (k in raiz.keys()) {
                val o = raiz.getJSONObject(k)
                // Entries whose expiry time has passed are not loaded, so they disappear from disk
                // at the next save.
                if (o.getLong("c") < ahora) continue      // caducado al recargar
                cache[k] = Guardada(
                    Identidad(
                        o.optString("n").ifEmpty { null },
                        o.optString("f").ifEmpty { null },
                        o.optString("t", "desconocido"),
                        o.optInt("a"),
                        o.optInt("s"),
                        o.optInt("m"),
                        o.optBoolean("l"),
                        o.optString("ic").ifEmpty { null },
                        o.optString("im").ifEmpty { null }
                    ),
                    o.getLong("c")
                )
            }
        } catch (_: Exception) { }
    }

    @Synchronized
    private fun guardar(ctx: Context) {
        try {
            // The 3000-entry cap is applied only when saving, so the in-memory map can grow past
            // it between saves.
            while (cache.size > MAXIMO) cache.remove(cache.keys.first())
            val raiz = JSONObject()
            for ((k, g) in cache) raiz.put(k, JSONObject()
                .put("n", g.id.nombre ?: "")
                .put("f", g.id.fuente ?: "")
                .put("t", g.id.tipo)
                .put("a", g.id.avisosEstafa)
                .put("s", g.id.avisosSpam)
                .put("m", g.id.avisosComercial)
                .put("l", g.id.logo)
                .put("ic", g.id.iaClase ?: "")
                .put("im", g.id.iaMotivo ?: "")
                .put("c", g.caduca))
            // Writing to a temporary file and then renaming it means an interrupted write never
            // leaves a half-written identidades.json in its place.
            val tmp = File(ctx.filesDir, "$ARCHIVO.tmp")
            tmp.writeText(raiz.toString())
            tmp.renameTo(File(ctx.filesDir, ARCHIVO))
        } catch (_: Exception) { }
    }

    /** Dato identificativo en caché (y no caducado) para un número, ya
     *  matizado con mis_nombres — para enriquecer los mensajes en memoria. */
    fun enCache(ctx: Context, numero: String?): Identidad? = synchronized(this) {
        val k = preguntable(numero) ?: return null
        cargar(ctx)
        // This never contacts the server; it only combines cached data with the user's own name.
        conMio(ctx, k, valida(k))
    }

    @Synchronized
    private fun valida(k: String): Identidad? {
        val g = cache[k] ?: return null
        return if (g.caduca > System.currentTimeMillis()) g.id else null
    }

    // === Identificación de propia mano (mis_nombres) ==========================
    private fun mios(ctx: Context) =
        ctx.getSharedPreferences("mis_nombres", Context.MODE_PRIVATE)

    fun miNombre(ctx: Context, numero: String?): String? {
        val k = preguntable(numero) ?: return null
        return mios(ctx).getString(k, null)
    }

    /** Guarda (o borra, con nombre vacío) el nombre que te pones tú para
     *  este número. Nada sale del móvil. */
    fun ponerMiNombre(ctx: Context, numero: String, nombre: String?) {
        val k = preguntable(numero) ?: return
        // The name is trimmed and cut to 80 characters. An empty or blank name deletes the entry
        // instead of storing it.
        val n = nombre?.trim()?.take(80)
        mios(ctx).edit().apply {
            if (n.isNullOrEmpty()) remove(k) else putString(k, n)
        }.apply()
        // Que la agenda vuelva a leer este número.
        Agenda.olvidar(numero)
    }

    /** Superpone lo que el usuario se puso a mano (mis_nombres) sobre el dato
     *  del servidor: le da lo que él decidió, por delante de cualquier base
     *  colectiva. Sin nada propio, devuelve el dato tal cual. */
    private fun conMio(ctx: Context, k: String, id: Identidad?): Identidad? {
        val mio = mios(ctx).getString(k, null) ?: return id
        // With no server data, the user's name sits on an empty identity with zero reports.
        val base = id ?: Identidad(null, null, "desconocido", 0, 0, 0, false, null, null)
        return base.copy(
            nombre = mio,
            fuente = FUENTE_MIA,
            // Sin tipo conocido, un nombre propio cuenta como empresa.
            tipo = if (base.tipo == "desconocido") "empresa" else base.tipo
        )
    }

    /**
     * Consulta al servidor el número y guarda la respuesta en caché el tiempo
     * que indique el servidor. [fresco] salta la caché y vuelve a preguntar;
     * [espera] es el plazo de conexión y de lectura en milisegundos.
     */
    fun consultar(ctx: Context, numero: String?, espera: Int = 4000, fresco: Boolean = false): Identidad? {
        val k = preguntable(numero) ?: return null
        cargar(ctx)
        if (!fresco) {
            // Reading an entry also moves it to the most-recent end of the access order.
            val hit = valida(k)
            if (hit != null) return conMio(ctx, k, hit)
        }
        // Con el identificador apagado no se pregunta: solo cuenta lo propio.
        if (!activo(ctx)) return conMio(ctx, k, null)
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL("$NUBE/v1/numero/" + URLEncoder.encode(k, "UTF-8"))
                .openConnection() as HttpURLConnection).apply {
                connectTimeout = espera
                readTimeout = espera
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "VigiaTelefono/1")
            }
            // A non-200 answer leaves any existing cache entry untouched and returns it, if still
            // valid, with the user's own name, if any.
            if (conn.responseCode != 200) return conMio(ctx, k, valida(k))
            // Only the first 65536 characters are kept. If cutting the body breaks the JSON, the
            // catch returns only the local name.
            val texto = conn.inputStream.bufferedReader().use { it.readText() }.take(65536)
            val o = JSONObject(texto)
            val ia = o.optJSONObject("ia")
            val id = Identidad(
                o.optString("nombre").ifEmpty { null },
                o.optString("fuente").ifEmpty { null },
                o.optString("tipo", "desconocido"),
                o.optInt("avisos_estafa"),
                o.optInt("avisos_spam"),
                o.optInt("avisos_comercial"),
                o.optBoolean("logo"),
                ia?.optString("clase")?.ifEmpty { null },
                ia?.optString("motivo")?.ifEmpty { null }
            )
            // The network call runs without the lock. Only the cache update and the disk write are
            // serialised with the other synchronized methods.
            synchronized(this) {
                cache[k] = Guardada(
                    id, System.currentTimeMillis() +
                        o.optLong("caduca_segundos", 86_400).coerceIn(600, 30 * 86_400) * 1000
                )
                guardar(ctx)
            }
            // Que la agenda vuelva a leer este número con el dato nuevo.
            Agenda.olvidar(numero)
            conMio(ctx, k, id)
        } catch (_: Exception) {
            // Without an answer a still valid cached identity is kept, also on a forced lookup.
            conMio(ctx, k, valida(k))
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Logo del número para el globo (caché de disco; la imagen solo se baja
     * si el dato en caché dice que hay `logo`). null = no hay.
     */
    fun logo(ctx: Context, numero: String?, espera: Int = 4000): Bitmap? {
        val k = preguntable(numero) ?: return null
        val dir = File(ctx.filesDir, "logos").apply { mkdirs() }
        // Only letters and digits of the key are used, so characters like "+" do not reach the
        // file name.
        val nombre = k.filter { it.isLetterOrDigit() }
        val img = File(dir, "$nombre.img")
        val no = File(dir, "$nombre.no")
        // Written as Long because 30 × 86,400,000 = 2,592,000,000 ms overflows Int. Cached images
        // count as fresh for 30 days.
        if (img.exists() && System.currentTimeMillis() - img.lastModified() < 30L * 86_400_000L)
            return try { BitmapFactory.decodeFile(img.path) } catch (_: Exception) { null }
        // A ".no" marker means there is no logo. It blocks new downloads for one day (86,400,000
        // ms), then it is ignored.
        if (no.exists() && System.currentTimeMillis() - no.lastModified() < 86_400_000L)
            return null
        if (!activo(ctx)) return null
        // This only reads the cache, so a logo is fetched only after consultar has stored an
        // identity with logo set.
        if (enCache(ctx, numero)?.logo != true) return null
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL("$NUBE/v1/logo/" + URLEncoder.encode(k, "UTF-8"))
                .openConnection() as HttpURLConnection).apply {
                connectTimeout = espera
                readTimeout = espera
                setRequestProperty("User-Agent", "VigiaTelefono/1")
            }
            // Any non-200 answer writes the marker, which stops further requests for this number
            // for a day.
            if (conn.responseCode != 200) { no.writeText(""); return null }
            val bytes = conn.inputStream.use { it.readBytes() }
            // An oversized body writes no ".no" marker, so the download is tried again on the next
            // call.
            if (bytes.size > 1_000_000) return null
            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            if (bmp == null) no.writeText("") else img.writeBytes(bytes)
            bmp
        } catch (_: Exception) {
            null
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Manda a la base colectiva un aviso sobre el número; [tipo] dice de qué
     * se avisa. Con tipo "nombre" el [nombre] se guarda además como nombre
     * propio. Si el servidor lo acepta, se olvida lo que había en caché para
     * ese número. Bloqueante: llamar desde hilo de red.
     */
    fun avisar(ctx: Context, numero: String, tipo: String, nombre: String? = null): Boolean {
        val k = preguntable(numero) ?: return false
        // The own name is saved before the request, so it stays even if the POST fails.
        if (tipo == "nombre" && nombre != null) ponerMiNombre(ctx, numero, nombre)
        var conn: HttpURLConnection? = null
        return try {
            val json = JSONObject()
                .put("numero", k).put("equipo", equipo(ctx)).put("tipo", tipo)
            if (nombre != null) json.put("nombre", nombre.trim())
            val cuerpo = json.toString().toByteArray(Charsets.UTF_8)
            conn = (URL("$NUBE/v1/numero/informe").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"; doOutput = true
                connectTimeout = 8000; readTimeout = 8000
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("User-Agent", "VigiaTelefono/1")
                // The body length is known in advance, so Content-Length is sent and the body is
                // not buffered again.
                setFixedLengthStreamingMode(cuerpo.size)
            }
            conn.outputStream.use { it.write(cuerpo) }
            (conn.responseCode == 200).also {
                // La próxima consulta de este número vuelve a preguntar.
                if (it) synchronized(this) { cache.remove(k); guardar(ctx) }
            }
        } catch (_: Exception) {
            false
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Fusiona la información con un veredicto heurístico: un número avisado
     * como estafa sube como mínimo a sospechoso. Un contacto de la agenda se
     * respeta siempre y no se toca.
     */
    fun ajustar(v: VeredictoNumero, id: Identidad?, esContacto: Boolean): VeredictoNumero {
        // With a contact or with no identity, the heuristic verdict is returned unchanged.
        if (esContacto || id == null) return v
        // La reputación de estafa gana sobre una heurística más suave.
        if (id.esEstafa && v.riesgo < Riesgo.SOSPECHOSO) {
            val rep = if (id.tipo == "estafa")
                "Ferrobyte tiene este número apuntado como de estafas."
            else "${id.avisosEstafa} usuarios de Vigía avisaron de estafas desde este número."
            return VeredictoNumero(
                Riesgo.SOSPECHOSO, rep,
                "No des claves, códigos de SMS ni datos de tu tarjeta. Si dice ser tu banco, cuelga y llama tú."
            )
        }
        return v
    }
}
