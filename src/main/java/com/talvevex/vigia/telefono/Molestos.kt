package com.talvevex.vigia.telefono

import android.content.Context
import android.content.SharedPreferences

import com.talvevex.vigia.comun.estafas.Numeros

import org.json.JSONArray
import org.json.JSONObject

import java.util.Collections
import java.util.HashSet

/**
 * Números molestos: silencios temporales, detección de insistencia y
 * registro de lo que se hizo con cada llamada.
 */
object Molestos {

    /**
     * Three rings within ten minutes count as insisting and earn sixty minutes of silence.
     */
    const val INSISTE_LLAMADAS = 3     // timbres que cuentan como insistencia
    const val INSISTE_MINUTOS = 10     // ventana para contar la insistencia
    const val INSISTE_SILENCIO_MIN = 60 // minutos de silencio por insistir

    // ---- claves de números que están sonando en silencio ahora mismo
    val silenciadasAhora: MutableSet<String> = Collections.synchronizedSet(HashSet())

    /** Respuestas rápidas para rechazar con mensaje. */
    val respuestas: List<String> = listOf(
        "Ahora no puedo hablar. Te llamo más tarde.",
        "Estoy ocupado. ¿Me escribes lo que necesitas?",
        "Estoy en una reunión. Te llamo en cuanto termine.",
        "Estoy conduciendo. Te llamo cuando pare.",
        "Te llamo en 5 minutos."
    )

    /* ---- preferencias compartidas con la UI --- */

    private fun preferencias(ctx: Context) =
        ctx.getSharedPreferences("molestos", Context.MODE_PRIVATE)

    /**
     * Clave de un NÚMERO para indexar las listas: la misma de
     * [Numeros.clave], o vacía si no hay número.
     */
    private fun claveNumero(n: String?): String =
        if (n.isNullOrBlank()) "" else Numeros.clave(n)

    /** ¿Está sonando ahora en silencio este número? */
    fun suenaEnSilencio(numero: String?): Boolean =
        !numero.isNullOrBlank() && silenciadasAhora.contains(Numeros.clave(numero))

    private fun mapa(ctx: Context, clave: String): JSONObject =
        try {
            // A missing key reads as "{}". Corrupt JSON gives an empty map, and the next save
            // overwrites it.
            JSONObject(preferencias(ctx).getString(clave, "{}")!!)
        } catch (e: Exception) {
            JSONObject()
        }

    private fun guardarMapa(ctx: Context, clave: String, j: JSONObject) {
        // apply() updates the in-memory prefs at once and writes to disk in the background.
        preferencias(ctx).edit().putString(clave, j.toString()).apply()
    }

    /* ---- silenciados ------------------------ */

    /** Hasta cuándo (epoch ms) calla un número, o 0 si no calla. */
    fun silenciadoHasta(ctx: Context, numero: String?): Long {
        val k = claveNumero(numero)
        if (k.isEmpty()) return 0L
        val j = mapa(ctx, "silenciados")
        val hasta = j.optLong(k, 0L)
        // An expired entry reads as 0 even though it stays stored until limpiar runs.
        return if (hasta > System.currentTimeMillis()) hasta else 0L
    }

    fun estaSilenciado(ctx: Context, numero: String?): Boolean =
        silenciadoHasta(ctx, numero) > 0L

    /**
     * Synchronized so that read-modify-write cycles on the same map inside this object do not
     * interleave and lose updates.
     */
    @Synchronized
    fun silenciar(ctx: Context, numero: String, minutos: Int) {
        val j = mapa(ctx, "silenciados")
        // The Long multiplier avoids Int overflow. For example, 60 minutes means now plus
        // 3,600,000 ms.
        j.put(claveNumero(numero), System.currentTimeMillis() + minutos * 60_000L)
        guardarMapa(ctx, "silenciados", limpiar(j))
    }

    @Synchronized
    fun quitarSilencio(ctx: Context, numero: String) {
        val j = mapa(ctx, "silenciados")
        j.remove(claveNumero(numero))
        // This save does not prune expired entries.
        guardarMapa(ctx, "silenciados", j)
    }

    /** Quita los silencios ya caducados. */
    private fun limpiar(j: JSONObject): JSONObject {
        val ahora = System.currentTimeMillis()
        // Keys are copied to a list before removal so the iterator is not modified. Non-numeric
        // values read as 0 and are removed.
        j.keys().asSequence().filter { j.optLong(it) < ahora }.toList()
            .forEach { j.remove(it) }
        return j
    }

    /** Números silenciados temporalmente, hasta cuándo, del que antes acaba al último. */
    fun silenciados(ctx: Context): List<Pair<String, Long>> {
        val j = limpiar(mapa(ctx, "silenciados"))
        // Sorted by end time, soonest first.
        return j.keys().asSequence().map { it to j.optLong(it) }
            .sortedBy { it.second }.toList()
    }

    /* ---- los dos interruptores ---------- */

    /** Silenciar solos los números que insisten. */
    fun silenciarInsistentes(ctx: Context): Boolean =
        preferencias(ctx).getBoolean("insistentes", true)

    fun setSilenciarInsistentes(ctx: Context, v: Boolean) {
        preferencias(ctx).edit().putBoolean("insistentes", v).apply()
    }

    /** Silenciar solos los números marcados como spam en la nube. */
    fun silenciarSpamNube(ctx: Context): Boolean =
        preferencias(ctx).getBoolean("spam_nube", true)

    fun setSilenciarSpamNube(ctx: Context, v: Boolean) {
        preferencias(ctx).edit().putBoolean("spam_nube", v).apply()
    }

    /* ---- lo de la insistencia ----------------- */

    /**
     * Anota un timbre de `numero`. Devuelve si con esto ya ha insistido:
     * [INSISTE_LLAMADAS] timbres dentro de [INSISTE_MINUTOS] minutos.
     */
    @Synchronized
    fun sono(ctx: Context, numero: String?): Boolean {
        val k = claveNumero(numero)
        if (k.isEmpty()) return false
        val j = mapa(ctx, "timbres")
        val ahora = System.currentTimeMillis()
        // A window of 600,000 ms. Older rings for this number are dropped before the current one
        // is added.
        val margen = ahora - INSISTE_MINUTOS * 60_000L
        // sólo cuentan los timbres dentro de la ventana
        val ts = j.optJSONArray(k) ?: JSONArray()
        val vivos = JSONArray()
        for (i in 0 until ts.length()) if (ts.optLong(i) >= margen) vivos.put(ts.optLong(i))
        // The current ring is appended last, so each array stays oldest to newest.
        vivos.put(ahora)
        j.put(k, vivos)

        // poda: quita los números cuyo último timbre ya quedó fuera de la ventana
        j.keys().asSequence().toList().forEach { key ->
            val arr = j.optJSONArray(key)
            // The last element is the newest ring. A missing array gives 0, so that key is pruned.
            val ult = arr?.optLong(arr.length() - 1) ?: 0L
            // The current number is always kept, even on its first ring.
            if (ult < margen && key != k) j.remove(key)
        }
        guardarMapa(ctx, "timbres", j)
        // True from the third ring inside the window, for example rings at 0, 4 and 9 minutes.
        return vivos.length() >= INSISTE_LLAMADAS
    }

    /** La llamada se contestó: se olvidan sus timbres. */
    @Synchronized
    fun contestada(ctx: Context, numero: String?) {
        val k = claveNumero(numero)
        if (k.isEmpty()) return
        val j = mapa(ctx, "timbres")
        // Answering clears the count, so insisting starts again from zero.
        j.remove(k)
        guardarMapa(ctx, "timbres", j)
    }

    /* ---- registro -------------------------- */

    /** Apunta qué se hizo con una llamada de `numero`, con la hora. */
    @Synchronized
    fun apuntar(ctx: Context, numero: String?, que: String) {
        val k = claveNumero(numero)
        // Calls with no number are not logged.
        if (k.isEmpty()) return
        val arr = try {
            JSONArray(preferencias(ctx).getString("registro", "[]"))
        } catch (e: Exception) { JSONArray() }
        arr.put(JSONObject().put("n", k).put("f", System.currentTimeMillis()).put("q", que))

        // guarda sólo las 400 entradas más recientes
        val recortado = JSONArray()
        // Keeps the newest 400. For example, 401 entries give desde 1, dropping the oldest.
        val desde = maxOf(0, arr.length() - 400)
        for (i in desde until arr.length()) recortado.put(arr.get(i))
        preferencias(ctx).edit().putString("registro", recortado.toString()).apply()
    }

    /**
     * Qué se hizo con la llamada de `numero` en `fecha`: la primera entrada
     * del registro de ese número a menos de 90 segundos, o null.
     */
    fun queFue(registro: List<Triple<String, Long, String>>, numero: String, fecha: Long): String? {
        val k = Numeros.clave(numero)
        // Matches within 90 seconds either side. Entries are stored oldest first, so the oldest
        // match wins.
        return registro.firstOrNull { it.first == k && Math.abs(it.second - fecha) < 90_000 }?.third
    }

    /** El registro entero (número, fecha, qué). */
    fun registro(ctx: Context): List<Triple<String, Long, String>> {
        return try {
            // Non-object entries are skipped. A corrupt log yields an empty list.
            val arr = JSONArray(preferencias(ctx).getString("registro", "[]"))
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
                .map { Triple(it.optString("n"), it.optLong("f"), it.optString("q")) }
        } catch (e: Exception) { emptyList() }
    }
}
