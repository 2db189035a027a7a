package com.talvevex.vigia.mensajes

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.provider.Telephony
import com.talvevex.vigia.comun.AppVigia
import com.talvevex.vigia.comun.Familia
import java.io.FileInputStream
import java.io.InputStream
import java.util.UUID
import org.json.JSONObject

internal object ViaVigia {

    internal fun mensajeriaUri(ctx: Context): Uri =
        Uri.parse("content://${Familia.paqueteDe(ctx, AppVigia.TELEFONO)}.mensajeria")

    // clave por los últimos 9 dígitos
    private fun clave(numero: String): String =
        numero.filter { it.isDigit() }.takeLast(9)

    private val cache = HashMap<String, Pair<Long, Boolean>>()
    private val verificados = HashMap<String, Boolean>()   // clave → lo que respondió el otro lado en "verificado"
    /**
     * 30 × 60 × 1000 = 1,800,000 ms.
     */
    private const val CACHE_MS = 30 * 60 * 1000L

    /** Si el número tiene Vigía. La respuesta se guarda en caché durante CACHE_MS. */
    fun tiene(ctx: Context, numero: String): Boolean {
        // For example, "+34 612 345 678" gives the key "612345678". Numbers with fewer than 9
        // digits are rejected below without querying and without caching.
        val k = clave(numero)
        if (k.length < 9) return false
        // A cached answer younger than CACHE_MS is returned without querying. Older entries are
        // replaced on the next query and never removed by age.
        synchronized(cache) { cache[k]?.let { if (System.currentTimeMillis() - it.first < CACHE_MS) return it.second } }
        val r = try {
            // A failed call leaves r null. The number then counts as not having Vigía, and that
            // false is cached for the full CACHE_MS like any other answer.
            ctx.contentResolver.call(mensajeriaUri(ctx), "tiene", numero, null)
        } catch (e: Exception) { null }
        val ok = r != null && r.getBoolean("tiene")
        // This is overwritten on every uncached query, so a failed query resets verificado to
        // false.
        synchronized(verificados) { verificados[k] = r != null && r.getBoolean("verificado") }
        synchronized(cache) { cache[k] = System.currentTimeMillis() to ok }
        return ok
    }

    /** ¿El otro lado respondió "verificado" en la última consulta de tiene? */
    fun verificado(numero: String): Boolean =
        synchronized(verificados) { verificados[clave(numero)] == true }

    /** Si ya lo sabemos (cacheado), sin consultar. null si aún no se preguntó. */
    fun tieneEnCache(numero: String): Boolean? = synchronized(cache) { cache[clave(numero)]?.second }

    // --- registro local de envoltorios propios ---
    // Cuando enviamos o guardamos vía Vigía, marcamos aquí el id de la fila local como mensaje Vigía.
    private fun preferencias(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("cifrados", Context.MODE_PRIVATE)
    /** ¿El envoltorio guardado con este id (SMS) es un mensaje Vigía (propio o recibido cifrado)? */
    fun esCifrado(ctx: Context, id: Long): Boolean =
        preferencias(ctx).getBoolean("s$id", false)
    /** ¿La fila MMS con este id es un mensaje Vigía cifrado? */
    fun esCifradoMms(ctx: Context, id: Long): Boolean =
        preferencias(ctx).getBoolean("m$id", false)
    private fun marcarCifradoMms(ctx: Context, fila: Uri?) {
        // A row whose last path segment is not a number, or a null uri, is left unmarked.
        val id = fila?.lastPathSegment?.toLongOrNull() ?: return
        preferencias(ctx).edit().putBoolean("m$id", true).apply()
    }

    // --- MMS cifrado (archivos) por Vigía ---

    /** Envía archivos a un contacto Vigía: los sube con ArchivosVigia, manda por el otro lado un envoltorio
     *  con sus referencias y guarda en este celular un MMS enviado marcado como Vigía.
     *  false si no se pudo enviar. */
    fun enviarArchivos(ctx: Context, direccion: String, texto: String, adjuntos: List<Preparado>): Boolean {
        if (adjuntos.isEmpty() || adjuntos.any { it.uri == null }) return false
        if (!tiene(ctx, direccion)) return false
        val archivos = adjuntos.map { a ->
            ArchivosVigia.subir(ctx, a.uri!!, a.tipo, a.nombre) ?: return false  // si alguno no se sube, no se envía
        }
        val mid = UUID.randomUUID().toString()
        val tempSeg = Extras.temporal(ctx, direccion)
        // el envoltorio que recibe el otro lado
        val enviado = try {
            ctx.contentResolver.call(mensajeriaUri(ctx), "enviar", direccion, Bundle().apply {
                putString("texto", ArchivosVigia.codificar(texto, archivos))
                putString("mid", mid)
                // The extra {"x": seconds} is sent only for a positive expiry.
                if (tempSeg > 0) putString("extra", JSONObject().put("x", tempSeg).toString())
            })?.getBoolean("ok") == true
        } catch (e: Exception) { false }
        // On a failed send the cached answer is dropped, so the next tiene asks again instead of
        // trusting a stale true.
        if (!enviado) { synchronized(cache) { cache.remove(clave(direccion)) }; return false }
        // copia local: MMS enviado con cada adjunto y el texto
        val partes = adjuntos.map { a -> ParteMms(a.tipo, a.nombre, ByteArray(0)) }
        val texPartes = if (texto.isNotBlank()) listOf(
            ParteMms("text/plain", "text.txt", texto.toByteArray(Charsets.UTF_8), 106)
        ) else emptyList()
        val todas = partes + texPartes
        // cada adjunto se lee de su uri al guardarse
        val flujos: Map<ParteMms, () -> InputStream?> = partes.zip(adjuntos).associate { (p, a) -> p to { ctx.contentResolver.openInputStream(a.uri!!) } }
        val hiloId = Sms.hiloDe(ctx, direccion)
        // The local id is "V" followed by the first 20 of the UUID's 32 hex digits.
        val localUri = Mms.guardar(ctx, Telephony.BaseMmsColumns.MESSAGE_BOX_SENT, hiloId, direccion.trim(), todas, "V" + UUID.randomUUID().toString().replace("-", "").take(20), null, System.currentTimeMillis(), true, null, flujos)
        marcarCifradoMms(ctx, localUri)
        // The "m" prefix keeps MMS row ids apart from SMS ids, which use "s", because both share
        // the same preference keys.
        localUri?.lastPathSegment?.let { Extras.recordar(ctx, "m$it", mid, direccion, true); Extras.caducara(ctx, "m$it", tempSeg) }
        return true
    }

    /** Guarda un MMS cifrado ENTRANTE: baja los archivos a un temporal, crea el MMS local
     *  y BORRA el temporal. Devuelve hiloId y un resumen para la notif. */
    fun guardarArchivos(ctx: Context, de: String, texto: String, archivos: List<ArchivosVigia.Archivo>, fecha: Long, mid: String? = null, caduca: Long = 0L): Pair<Long, String> {
        // bajo cada archivo a un temporal
        val bajados = archivos.mapNotNull { f -> ArchivosVigia.bajar(ctx, f)?.let { f to it } }   // mantiene MIME+nombre por archivo
        val perdidos = archivos.size - bajados.size
        // For example, with 3 files of which 1 was downloaded, a note about 2 lost files is
        // appended. trim drops the leading newline when texto is empty.
        val txt = (texto + (if (perdidos > 0) "\n(⚠ $perdidos archivo(s) no se pudieron bajar o ya caducaron)" else "")).trim()
        val todas = bajados.map { (f, _) -> ParteMms(f.tipo, f.nombre, ByteArray(0)) } + if (txt.isNotBlank()) listOf(
            ParteMms("text/plain", "text.txt", txt.toByteArray(Charsets.UTF_8), 106)
        ) else emptyList()
        val hiloId = Sms.hiloDe(ctx, de)
        val flujos: Map<ParteMms, () -> InputStream?> = todas.zip(bajados).associate { (p, b) -> p to { FileInputStream(b.second) } }
        val nuevo = Mms.guardar(ctx, Telephony.BaseMmsColumns.MESSAGE_BOX_INBOX, hiloId, de, todas, "V" + UUID.randomUUID().toString().replace("-", "").take(20), null, fecha, false, null, flujos)
        // The temporary files are deleted only after Mms.guardar returns, because each stream in
        // flujos opens its file lazily when the part is stored. Deleting them earlier would leave
        // those parts without content.
        bajados.forEach { (_, tmp) -> tmp.delete() }   // borra los temporales
        marcarCifradoMms(ctx, nuevo)                    // marca la fila (por _id) como MMS de Vigía
        if (mid != null) nuevo?.lastPathSegment?.let { Extras.recordar(ctx, "m$it", mid, de, false); Extras.caducara(ctx, "m$it", caduca); Extras.acusarEntregado(ctx, de, mid) }  // "m"=MMS
        // Receiving from this number proves it has Vigía, so the cache is refreshed to true.
        synchronized(cache) { cache[clave(de)] = System.currentTimeMillis() to true }
        // resumen de los adjuntos para la notificación; si no hay uno, "📎 Archivo" cuando se bajó alguno
        val resumen = Mms.resumenAdjuntos(bajados.map { it.first.tipo }) ?: if (bajados.isNotEmpty()) "📎 Archivo" else null
        // For example, a summary of "📎 Archivo" with the text "hola" gives "📎 Archivo hola".
        val etiqueta = listOfNotNull(resumen, txt.ifBlank { null }).joinToString(" ")
        return hiloId to etiqueta
    }

    private fun marcarCifrado(ctx: Context, fila: Uri?) {
        val id = fila?.lastPathSegment?.toLongOrNull() ?: return
        preferencias(ctx).edit().putBoolean("s$id", true).apply()
    }

    /** Envía cifrado por el otro lado y guarda en este celular el envoltorio marcado como Vigía.
     *  Si el envío NO se confirma, borra la copia local. */
    fun enviar(ctx: Context, direccion: String, texto: String): Boolean {
        if (texto.isBlank() || !tiene(ctx, direccion)) return false
        val hiloId = Sms.hiloDe(ctx, direccion)
        // 1) guarda el envoltorio en este celular (en la bandeja de salida) y lo marca como Vigía
        var fila: Uri? = null
        // The envelope is inserted as OUTBOX before sending and is moved to SENT only when the
        // send is confirmed.
        try {
            fila = ctx.contentResolver.insert(Telephony.Sms.CONTENT_URI, ContentValues().apply {
                put(Telephony.Sms.ADDRESS, direccion.trim())
                put(Telephony.Sms.BODY, texto)
                put(Telephony.Sms.DATE, System.currentTimeMillis())
                put(Telephony.Sms.READ, 1)
                put(Telephony.Sms.SEEN, 1)
                put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_OUTBOX)
                // A thread id of 0 means none was found, so the provider is left to assign one.
                if (hiloId != 0L) put(Telephony.Sms.THREAD_ID, hiloId)
            })
        } catch (e: Exception) { fila = null }
        // If the insert failed, fila is null and nothing is marked. The message is still sent, but
        // no local copy or mid is kept.
        marcarCifrado(ctx, fila)
        // 2) manda por Vigía; recordamos el id del mensaje y su vencimiento
        val mid = UUID.randomUUID().toString()
        val temporalSeg = Extras.temporal(ctx, direccion)
        val ok = try {
            ctx.contentResolver.call(mensajeriaUri(ctx), "enviar", direccion, Bundle().apply {
                putString("texto", texto); putString("mid", mid)
                if (temporalSeg > 0) putString("extra", JSONObject().put("x", temporalSeg).toString())
            })?.getBoolean("ok") == true
        } catch (e: Exception) { false }
        if (ok) {
            if (fila != null) { Sms.marcar(ctx, fila, Telephony.Sms.MESSAGE_TYPE_SENT); Extras.recordar(ctx, "s${fila.lastPathSegment}", mid, direccion, true); Extras.caducara(ctx, "s${fila.lastPathSegment}", temporalSeg) }
        } else {
            // no se pudo enviar: borra la copia local
            if (fila != null) try { ctx.contentResolver.delete(fila, null, null) } catch (_: Exception) {}
            // invalida el cache de "tiene"
            synchronized(cache) { cache.remove(clave(direccion)) }
        }
        return ok
    }

    /** Guarda en este celular un envoltorio cifrado que se envió desde el PC. */
    fun guardarEnviadoDesdePc(ctx: Context, para: String, texto: String, fecha: Long, mid: String?, caduca: Long = 0L) {
        val hiloId = Sms.hiloDe(ctx, para)
        var fila: Uri? = null
        try { fila = ctx.contentResolver.insert(Telephony.Sms.CONTENT_URI, ContentValues().apply {
            put(Telephony.Sms.ADDRESS, para); put(Telephony.Sms.BODY, texto); put(Telephony.Sms.DATE, fecha)
            put(Telephony.Sms.READ, 1); put(Telephony.Sms.SEEN, 1); put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_SENT)
            if (hiloId != 0L) put(Telephony.Sms.THREAD_ID, hiloId)
        }) } catch (_: Exception) {}
        marcarCifrado(ctx, fila)
        if (mid != null) fila?.lastPathSegment?.let { Extras.recordar(ctx, "s$it", mid, para, true); Extras.caducara(ctx, "s$it", caduca) }
    }

    /** Guarda en este celular un envoltorio cifrado recibido, como no leído en la bandeja de entrada. */
    fun guardarRecibido(ctx: Context, de: String, texto: String, fecha: Long, mid: String? = null, caduca: Long = 0L): Long {
        val hiloId = Sms.hiloDe(ctx, de)
        var fila: Uri? = null
        try {
            fila = ctx.contentResolver.insert(Telephony.Sms.Inbox.CONTENT_URI, ContentValues().apply {
                put(Telephony.Sms.ADDRESS, de)
                put(Telephony.Sms.BODY, texto)
                // DATE is the local arrival time, while DATE_SENT keeps the sender's fecha.
                put(Telephony.Sms.DATE, System.currentTimeMillis())            // hora de llegada
                put(Telephony.Sms.DATE_SENT, fecha)                            // hora de envío
                put(Telephony.Sms.READ, 0)
                put(Telephony.Sms.SEEN, 0)
                put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_INBOX)
                if (hiloId != 0L) put(Telephony.Sms.THREAD_ID, hiloId)
            })
        } catch (e: Exception) { fila = null }
        marcarCifrado(ctx, fila)
        // recibido: guarda el id y acusa "entregado" al otro lado
        if (mid != null) fila?.lastPathSegment?.let { Extras.recordar(ctx, "s$it", mid, de, false); Extras.caducara(ctx, "s$it", caduca); Extras.acusarEntregado(ctx, de, mid) }
        synchronized(cache) { cache[clave(de)] = System.currentTimeMillis() to true }
        return hiloId
    }
}
