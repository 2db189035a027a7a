package com.talvevex.vigia.telefono.video

import android.content.Context
import android.content.SharedPreferences
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

// Los otros equipos de cada contacto, guardados en el aparato tras
// consultar su número. La puesta al día de cada contacto se hace a lo
// sumo una vez por hora.
object Equipos {
    private const val BASE = "https://video.servicio.example"
    /**
     * 60 × 60,000 ms = 3,600,000 ms, one hour between lookups of the same contact.
     */
    private const val REFRESCO_MS = 60 * 60_000L
    // La lista de equipos propios se pide al servidor a lo sumo cada media hora.
    private const val MIOS_MS = 30 * 60_000L
    /**
     * callTimeout bounds the whole call at 8 s. execute() blocks, so refrescarMios must not run on
     * the main thread.
     */
    private val http = OkHttpClient.Builder().callTimeout(8, TimeUnit.SECONDS).build()

    private fun preferencias(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("video_equipos", Context.MODE_PRIVATE)

    private fun tabla(ctx: Context): JSONObject = try {
        // Missing or unreadable stored JSON gives an empty table. The next guardar then overwrites
        // it.
        JSONObject(preferencias(ctx).getString("otros", "{}") ?: "{}")
    } catch (e: Exception) {
        JSONObject()
    }

    // Guarda los otros equipos de un principal (como mucho 4); el propio
    // principal no entra.
    @Synchronized
    fun guardar(ctx: Context, principal: String, otros: JSONArray?) {
        val datos = tabla(ctx)
        val lista = JSONArray()
        // Only the first 4 items are examined. A rejected item uses up a slot and is not replaced
        // by a later one.
        for (i in 0 until minOf(otros?.length() ?: 0, 4)) {
            val o = otros?.optJSONObject(i) ?: continue
            val id = o.optString("id")
            val pub = o.optString("pub")
            // Una llave pública que no cuadra con su id se descarta.
            if (id == principal || Identidad.idDe(pub) != id) continue
            lista.put(JSONObject()
                .put("i", id)
                .put("p", pub)
                .put("n", o.optString("nombre").take(40)))
        }
        // Replaces the principal's whole entry and stamps "t", which refrescar reads for the
        // hourly limit. An empty list is stamped too.
        datos.put(principal, JSONObject().put("t", System.currentTimeMillis()).put("o", lista))

        // Con más de 500 entradas se quitan las primeras.
        if (datos.length() > 500) {
            // Drops keys in iteration order, and Android's JSONObject iterates in insertion order.
            // With 503 entries the first 3 keys go. A principal saved again keeps its old
            // position.
            for (k in datos.keys().asSequence().toList().take(datos.length() - 500)) datos.remove(k)
        }
        preferencias(ctx).edit().putString("otros", datos.toString()).apply()
    }

    // Los otros equipos guardados de quien está enfrente, como contactos
    // de llamada listos para usar.
    fun de(ctx: Context, e: Enlace): List<Enlace> {
        val lista = tabla(ctx).optJSONObject(e.id)?.optJSONArray("o") ?: return emptyList()
        // Keeps every other field of the caller's contact and replaces only id and pub.
        return (0 until lista.length()).map { lista.getJSONObject(it) }
            .map { e.copy(id = it.getString("i"), pub = it.getString("p")) }
    }

    // El principal guardado al que pertenece este equipo, si lo hay.
    fun principalDe(ctx: Context, id: String, pub: String): String? {
        val datos = tabla(ctx)
        for (k in datos.keys()) {
            val lista = datos.optJSONObject(k)?.optJSONArray("o") ?: continue
            for (i in 0 until lista.length()) {
                val o = lista.optJSONObject(i) ?: continue
                // Both id and pub must match. The first principal in iteration order wins.
                if (o.optString("i") == id && o.optString("p") == pub) return k
            }
        }
        return null
    }

    // Un equipo guardado como contacto, con los datos de su principal.
    fun comoContacto(ctx: Context, id: String, pub: String): Enlace? {
        val padre = principalDe(ctx, id, pub) ?: return null
        return Enlaces.porId(ctx, padre)?.copy(id = id, pub = pub)
    }

    // Los equipos propios: los de PcVinculado y los guardados de la
    // cuenta, sin el de este móvil.
    fun mios(ctx: Context): List<Enlace> {
        val resultado = LinkedHashMap<String, Enlace>()
        // Linked PCs go in first. putIfAbsent keeps them over a stored entry with the same id.
        for (pc in PcVinculado.todos(ctx)) resultado[pc.id] = pc
        // A malformed stored list stops reading, but entries read before the fault are kept.
        try {
            val viejos = JSONArray(preferencias(ctx).getString("mios", "[]"))
            for (i in 0 until viejos.length()) {
                val v = viejos.optJSONObject(i) ?: continue
                resultado.putIfAbsent(v.getString("i"),
                    Enlace(v.getString("i"), v.getString("p"), "", v.optString("n"), true))
            }
        } catch (e: Exception) {
        }
        return resultado.values.filter { it.id != Identidad.id(ctx) }
    }

    // Si este equipo está entre los propios.
    fun esMio(ctx: Context, id: String, pub: String): Boolean =
        mios(ctx).any { it.id == id && it.pub == pub }

    // Pide la lista al servidor como mucho cada media hora, salvo que se
    // fuerce.
    fun refrescarMios(ctx: Context, forzar: Boolean = false) {
        if (!CuentaVigia.dentro(ctx)) return
        // "mios_t" is written only after a good answer, so a failed request is retried on the next
        // call.
        if (!forzar && System.currentTimeMillis() - preferencias(ctx).getLong("mios_t", 0L) < MIOS_MS) return
        try {
            http.newCall(Request.Builder()
                .url("$BASE/v1/equipos?${Senal.autenticacion(ctx, "equipos")}")
                .build()).execute().use { r ->
                if (!r.isSuccessful) return
                val j = JSONObject(r.body!!.string())
                if (!j.optBoolean("ok")) return
                // A reply without "pcs" stores an empty list and still counts as a refresh.
                val lista = j.optJSONArray("pcs") ?: JSONArray()
                val guardados = JSONArray()
                for (i in 0 until lista.length()) {
                    val o = lista.optJSONObject(i) ?: continue
                    // Una entrada cuyo id no cuadra con su llave pública
                    // queda descartada.
                    val pub = o.optString("pub")
                    if (Identidad.idDe(pub) != o.optString("id")) continue
                    guardados.put(JSONObject()
                        .put("i", o.optString("id"))
                        .put("p", o.optString("pub"))
                        .put("n", o.optString("nombre").take(40)))
                }
                preferencias(ctx).edit().putString("mios", guardados.toString())
                    .putLong("mios_t", System.currentTimeMillis()).apply()
            }
        } catch (e: Exception) {
            // Sin red o con respuesta mala, se deja lo guardado.
        }
    }

    // Vuelve a consultar el número de un contacto como mucho una vez por hora.
    fun refrescar(ctx: Context, e: Enlace) {
        // A contact with no entry reads as 0, so it is looked up at once.
        val viejo = tabla(ctx).optJSONObject(e.id)?.optLong("t") ?: 0L
        if (System.currentTimeMillis() - viejo < REFRESCO_MS) return
        if (e.numero.isBlank()) return
        // Un número del Vigía se consulta solo por sus dígitos.
        if (CuentaVigia.esNumeroVigia(e.numero)) {
            Directorio.quien(ctx, e.numero.filter { it.isDigit() })
        } else {
            Directorio.consultar(ctx, e.numero)
        }
    }
}
