package com.talvevex.vigia.telefono.video

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.security.SecureRandom

/**
 * Libreta de trato: con quién te carteas y qué clave tenéis. Solo se guarda la
 * pública (la privada no sale de su móvil). El número se normaliza a sus
 * últimos 9 dígitos para no tropezar con +34, espacios ni guiones.
 */
object Enlaces {
    /**
     * One SharedPreferences file holds the contact book, the outgoing invitations and your own
     * name and number.
     */
    private const val PREFS = "video_enlaces"
    const val WEB = "https://video.videollamada.example"   // la app vive en /v/

    /** Cualquier cambio en la libreta sube este número. */
    @Volatile
    var version = 0
        private set

    /** Clave canónica de un número: solo dígitos, últimos 9. */
    fun clave(numero: String): String {
        // Example: "+34 600-123 456" keeps "34600123456", which becomes "600123456". Input with
        // fewer than 9 digits comes back whole.
        val d = numero.filter { it.isDigit() }
        return d.takeLast(9)
    }

    @Synchronized
    fun todos(ctx: Context): List<Enlace> {
        val a = JSONArray(ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("enlaces", "[]"))
        return (0 until a.length()).map { val o = a.getJSONObject(it)
            Enlace(o.getString("id"), o.getString("pub"), o.getString("numero"),
                o.optString("nombre"), o.optBoolean("verificado", true)) }
    }

    @Synchronized private fun guardar(ctx: Context, lista: List<Enlace>) {
        val a = JSONArray()
        for (e in lista) a.put(JSONObject().put("id", e.id).put("pub", e.pub)
            .put("numero", e.numero).put("nombre", e.nombre)
            .put("verificado", e.verificado))
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString("enlaces", a.toString()).apply(); version++
    }

    fun porNumero(ctx: Context, numero: String?): Enlace? {
        if (numero.isNullOrBlank()) return null
        // Keys under 6 digits match nothing, so very short numbers can't collide.
        val k = clave(numero); if (k.length < 6) return null
        return todos(ctx).firstOrNull { clave(it.numero) == k }
    }
    fun porId(ctx: Context, id: String) = todos(ctx).firstOrNull { it.id == id }

    /** Añade o renueva (si ya tenías a esa persona, sustituye el enlace). */
    @Synchronized fun anadir(ctx: Context, e: Enlace) {
        // Drops any entry with the same id or the same canonical number, so each number keeps at
        // most one entry, the newest.
        val lista = todos(ctx).filterNot { it.id == e.id || clave(it.numero) == clave(e.numero) }
        guardar(ctx, lista + e)
    }

    /** Apunta al número sin pisar a alguien ya enlazado: un desconocido que
        diga llamarse como un enlace queda PENDIENTE hasta verificarse. */
    @Synchronized
    fun anadirDetectado(ctx: Context, e: Enlace): Enlace {
        val existente = porNumero(ctx, e.numero)
        // Only a verified entry under a different id survives. Anything else is stored, and
        // returned, as unverified.
        return if (existente == null || !existente.verificado || existente.id == e.id) {
            anadir(ctx, e.copy(verificado = false)); e.copy(verificado = false)
        } else existente
    }

    @Synchronized fun marcarVerificado(ctx: Context, id: String) {
        val e = porId(ctx, id) ?: return
        anadir(ctx, e.copy(verificado = true))
    }

    @Synchronized fun quitar(ctx: Context, id: String) =
        guardar(ctx, todos(ctx).filterNot { it.id == id })

    /** Apunta una invitación en la bandeja de salida (un solo uso). */
    @Synchronized
    fun nuevaInvitacion(ctx: Context, numero: String): String {
        val t = Identidad.b64(ByteArray(12).also { SecureRandom().nextBytes(it) })
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val a = JSONObject(prefs.getString("invitaciones", "{}"))
        val ahora = System.currentTimeMillis()
        // Keys are copied to a list first because removing while iterating keys() is unsafe. 30
        // days is 2,592,000,000 ms, which needs the Long literal.
        a.keys().asSequence().toList().forEach {   // poda: pasado un mes, muerta
            if (ahora - a.getJSONObject(it).getLong("cuando") > 30L * 86_400_000) a.remove(it)
        }
        a.put(t, JSONObject().put("numero", numero).put("cuando", ahora))
        prefs.edit().putString("invitaciones", a.toString()).apply()
        return t
    }

    /** Gasta (y borra) una invitación: da a qué número iba, o null si no era
        nuestra, ya gastada o caducada. */
    @Synchronized
    fun gastarInvitacion(ctx: Context, codigo: String): String? {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val a = JSONObject(prefs.getString("invitaciones", "{}"))
        val o = a.optJSONObject(codigo) ?: return null
        // Removed before the expiry check, so an expired code is consumed too and can never be
        // retried.
        a.remove(codigo); prefs.edit().putString("invitaciones", a.toString()).apply()
        if (System.currentTimeMillis() - o.getLong("cuando") > 30L * 86_400_000) return null
        return o.getString("numero")
    }

    /** El texto de invitación: {i,p,t,m,n} en base64 tras un '#'. */
    fun textoInvitacion(ctx: Context, numeroInvitado: String, miNombre: String, miNumero: String): String {
        val datos = JSONObject().put("i", Identidad.id(ctx)).put("p", Identidad.pub(ctx))
            .put("t", nuevaInvitacion(ctx, numeroInvitado)).put("m", miNombre).put("n", miNumero)
        return "Te invito a hacer videollamadas HD gratis y cifradas conmigo con Vigía Teléfono: " +
            "$WEB/v/#${Identidad.b64(datos.toString().toByteArray(Charsets.UTF_8))}"
    }

    /** Lee datos de invitación de un token (…#XYZ): el JSON, o null si no es
        válido — incluye la trampa de colar una pública que no corresponda al id. */
    fun leerInvitacion(datos: String): JSONObject? {
        return try {
            // With no '#', substringAfter returns the whole string, so a bare token also parses.
            val o = JSONObject(String(Identidad.deB64(datos.substringAfter('#')), Charsets.UTF_8))
            val id = Identidad.idDe(o.getString("p"))
            // A missing "p", "i" or "t", or bad base64, throws and yields null. An empty "t" is
            // rejected.
            if (id != o.getString("i")) null else o.takeIf { it.getString("t").isNotEmpty() }
        } catch (e: Exception) { null }
    }

    fun miNombre(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getString("mi_nombre", "") ?: ""
    fun miNumero(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getString("mi_numero", "") ?: ""

    fun guardarMisDatos(ctx: Context, nombre: String, numero: String) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("mi_nombre", nombre.trim()).putString("mi_numero", numero.trim()).apply()
}
