package com.talvevex.vigia.mensajes

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Archivos en Vigía: cada archivo sube cifrado con una clave al azar por
 * adjunto, AES-256-GCM. Esa clave+iv viaja dentro del texto del mensaje
 * (codificar al enviar, decodificar al llegar), nunca al backend: el backend
 * solo guarda bytes opacos.
 */
object ArchivosVigia {

    private const val BASE = "https://video.backend.example/v1/adjunto"

    /** Tope de tamaño por archivo, en bytes. */
    const val MAX = 99_613_696L

    /** Marca del sobre de adjuntos en el texto del chat. */
    const val MARCA = "\u0001vigia-adj:"

    /** Un adjunto: id opaco (hex) + clave/iv + pistas de cómo mostrarlo. */
    class Archivo(
        val id: String,
        val clave: ByteArray,
        val iv: ByteArray,
        val tipo: String,   // MIME
        val nombre: String, // nombre del archivo
        val tam: Long,
    )

    private val azar = SecureRandom()

    private fun b64(b: ByteArray) = Base64.encodeToString(b, Base64.NO_WRAP)
    private fun deB64(s: String) = Base64.decode(s, Base64.NO_WRAP)

    /** Firma que autoriza las URLs del backend, o null si no se obtiene. */
    private fun firma(ctx: Context, uso: String): String? = try {
        val r = ctx.contentResolver.call(ViaVigia.mensajeriaUri(ctx), "firma", uso, null)
        r?.getString("q")
    } catch (_: Exception) { null }

    /** Tamaño del archivo elegido, o -1 si no se sabe. */
    fun tamano(ctx: Context, uri: Uri): Long = try {
        ctx.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { c ->
            if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) else -1L
        } ?: -1L
    } catch (_: Exception) { -1L }

    /**
     * Cifra el contenido del Uri con AES-256-GCM y lo sube. Devuelve el
     * Archivo (id+clave+iv) o null si falla. Se cifra primero a un borrador
     * en cache y se sube desde disco con su tamaño exacto; el límite MAX se
     * vigila a mano.
     */
    fun subir(ctx: Context, uri: Uri, tipo: String, nombre: String): Archivo? {
        // A fresh 32-byte key (AES-256) and 12-byte nonce are made per file, so no key and nonce
        // pair is ever reused.
        val clave = ByteArray(32).also { azar.nextBytes(it) }
        val iv = ByteArray(12).also { azar.nextBytes(it) }
        // borrador cifrado en cache
        val borrador = File(ctx.cacheDir, "subida-${System.nanoTime()}.bin")
        try {
            val cifrador = Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.ENCRYPT_MODE, SecretKeySpec(clave, "AES"), GCMParameterSpec(128, iv))
            }
            var tam = 0L
            (ctx.contentResolver.openInputStream(uri) ?: return null).use { src ->
                CipherOutputStream(borrador.outputStream(), cifrador).use { out ->
                    val buf = ByteArray(65_536); var n: Int
                    while (src.read(buf).also { n = it } >= 0) {
                        tam += n
                        // The limit applies to plaintext bytes read, not ciphertext. Returning
                        // here closes both streams, and the finally block still deletes the
                        // partial draft.
                        if (tam > MAX) return null
                        out.write(buf, 0, n)
                    }
                }
            }
            val q = firma(ctx, "adjunto") ?: return null
            val conn = URL("$BASE?$q").openConnection() as HttpURLConnection
            try {
                conn.apply {
                    requestMethod = "PUT"; doOutput = true
                    connectTimeout = 15_000; readTimeout = 120_000
                    setRequestProperty("content-type", "application/octet-stream")
                    // el borrador cifrado sale desde disco, con su tamaño exacto
                    setFixedLengthStreamingMode(borrador.length())
                }
                // GCM appends a 16-byte tag, so the fixed length is the plaintext size plus 16.
                // For example, a 1,000-byte file uploads as 1,016 bytes, which is why the draft is
                // sized on disk.
                borrador.inputStream().use { entra -> conn.outputStream.use { sale -> entra.copyTo(sale, 65_536) } }
                if (conn.responseCode != 200) return null
                val resp = JSONObject(conn.inputStream.bufferedReader().readText())
                val id = resp.optString("id")
                // Only a 32-character lowercase hex id is accepted, so it can go straight into the
                // download URL path.
                if (!id.matches(Regex("^[0-9a-f]{32}$"))) return null
                return Archivo(id, clave, iv, tipo, nombre, tam)
            } finally { conn.disconnect() }
        } catch (_: Exception) {
            return null
        } finally {
            // This runs on success too, since the key travels in the message, not the draft.
            borrador.delete() // el cifrado temporal nunca sobrevive al envío
        }
    }

    /** Baja el blob cifrado, lo descifra en streaming a un temporal de cache
     *  y lo devuelve, o null. */
    fun bajar(ctx: Context, a: Archivo): File? {
        val q = firma(ctx, "bajar") ?: return null
        val salida = File(ctx.cacheDir, "bajada-${System.nanoTime()}.bin")
        return try {
            val conn = URL("$BASE/${a.id}?$q").openConnection() as HttpURLConnection
            try {
                conn.apply {
                    connectTimeout = 15_000; readTimeout = 120_000
                }
                if (conn.responseCode != 200) { salida.delete(); return null }
                val cifrador = Cipher.getInstance("AES/GCM/NoPadding").apply {
                    init(Cipher.DECRYPT_MODE, SecretKeySpec(a.clave, "AES"), GCMParameterSpec(128, a.iv))
                }
                // Any exception while decrypting or copying lands in the catch, which deletes the
                // partial output.
                CipherInputStream(conn.inputStream, cifrador).use { entra ->
                    salida.outputStream().use { sale -> entra.copyTo(sale, 65_536) }
                }
                salida
            } finally { conn.disconnect() }
        } catch (_: Exception) {
            salida.delete() // no dejar un descifrado a medias
            null
        }
    }

    /** El texto con el sobre de adjuntos dentro. */
    @Throws(JSONException::class)
    fun codificar(texto: String, archivos: List<Archivo>): String {
        val arr = JSONArray()
        archivos.forEach { a -> arr.put(JSONObject()
            .put("id", a.id).put("k", b64(a.clave)).put("iv", b64(a.iv))
            .put("tipo", a.tipo).put("n", a.nombre).put("s", a.tam)) }
        return MARCA + JSONObject().put("t", texto).put("a", arr)
    }

    /** De vuelta: (texto, archivos) o null si no es mensaje-adjunto (texto suelto). */
    fun decodificar(s: String): Pair<String, List<Archivo>>? = try {
        // Without the MARCA prefix the string is parsed as is. Anything that is not a JSON object
        // with an "a" array returns null.
        val o = JSONObject(s.removePrefix(MARCA))
        val arr = o.getJSONArray("a")
        val texto = o.optString("t")
        val lista = ArrayList<Archivo>()
        // Entries past the tenth are dropped silently.
        for (i in 0 until minOf(arr.length(), 10)) { // máx 10 por mensaje
            val x = arr.getJSONObject(i)
            // Anything outside ASCII letters, digits, dot, underscore and hyphen becomes an
            // underscore. For example, "mi foto.jpg" becomes "mi_foto.jpg" and "año.txt" becomes
            // "a_o.txt". The result is cut to 60 characters, and empty becomes "archivo".
            val nombre = x.optString("n").replace(Regex("[^A-Za-z0-9._-]"), "_").take(60)
                .ifEmpty { "archivo" }
            val id = x.getString("id")
            // A bad id throws, so the whole message yields null rather than just skipping this
            // entry.
            require(id.matches(Regex("^[0-9a-f]{32}$"))) // a la defensiva
            lista.add(Archivo(id, deB64(x.getString("k")), deB64(x.getString("iv")),
                x.optString("tipo").lowercase().ifEmpty { "application/octet-stream" },
                nombre, x.optLong("s")))
        }
        Pair(texto, lista)
    } catch (_: Exception) { null }
}
