/*
 * Backs up the device's SMS and MMS messages to a remote server and restores them from it. hacer
 * writes a zip holding mensajes.json and the attachment bytes, encrypts it with AES-GCM using the
 * key returned by llave, and PUTs it to a URL built from the key id and the query string from
 * firma. recuperar downloads and decrypts the same layout to a cache file, then inserts only
 * messages the store lacks, streaming attachments back out of the zip through abrirEntrada. Shared
 * preferences hold the last result note and the automatic flag, and programar registers the daily
 * background job.
 */
package com.talvevex.vigia.mensajes

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.Telephony
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Copia de seguridad en la nube. El archivo (mensajes.json + adjuntos) se
 * cifra en el móvil con AES-GCM antes de subirlo; la llave la da Vigía Teléfono.
 */
object CopiaSeguridad {

    private const val BASE = "https://video.copias.example/v1/copia"
    /**
     * Budget across all attachments in one copy: 80 MiB, or 83,886,080 bytes. It is checked per
     * part, so after one large part is skipped a later smaller one can still fit.
     */
    private const val MAX_ADJUNTOS = 80L * 1024 * 1024

    /** id y llave que da Vigía Teléfono. */
    class Llave(val id: String, val clave: ByteArray)

    /**
     * Yields null if the provider call throws, returns no Bundle, or lacks either "id" or "clave";
     * the inner `?: return null` leaves the whole function.
     */
    fun llave(ctx: Context): Llave? { return try {
        val b = ctx.contentResolver.call(ViaVigia.mensajeriaUri(ctx), "copia", null, null)
        if (b == null) null else Llave(b.getString("id") ?: return null, b.getByteArray("clave") ?: return null)
    } catch (e: Exception) { null } }

    /**
     * The returned "q" string is appended after '?' on the upload and download URLs; null makes
     * either operation stop with a message.
     */
    private fun firma(ctx: Context): String? = try {
        ctx.contentResolver.call(ViaVigia.mensajeriaUri(ctx), "firma", "copia", null)?.getString("q")
    } catch (e: Exception) { null }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("copia", Context.MODE_PRIVATE)
    fun ultima(ctx: Context): String? = prefs(ctx).getString("ultima", null)
    fun automatica(ctx: Context): Boolean = prefs(ctx).getBoolean("auto", false)
    /**
     * Only the true case touches the scheduler; false just stores the flag.
     */
    fun ponerAutomatica(ctx: Context, si: Boolean) {
        prefs(ctx).edit().putBoolean("auto", si).apply()
        if (si) programar(ctx)
    }

    /** Copia inmediata. Devuelve el texto para el usuario. */
    fun hacer(ctx: Context): String {
        val k = llave(ctx) ?: return "Primero une Vigía Teléfono con tu cuenta de nube.example " +
                "(Vigía Teléfono → Ajustes → Copia en la nube)."

        // Both temporary files live in the cache directory under nanoTime-based names and are
        // removed in the finally block whatever happens.
        val zip = File(ctx.cacheDir, "copia-${System.nanoTime()}.zip")
        val bin = File(ctx.cacheDir, "copia-${System.nanoTime()}.bin")
        return try {
            // 1) mensajes a un zip: el json y los adjuntos al lado.
            var nSms = 0; var nMms = 0; var saltados = 0; var bytesAdj = 0L
            ZipOutputStream(zip.outputStream()).use { z ->
                // SMS
                val smsJ = JSONArray()
                // Projection order fixes the cursor indexes used below: 0 address, 1 body, 2 date,
                // 3 type, 4 read.
                ctx.contentResolver.query(Telephony.Sms.CONTENT_URI, arrayOf("address", "body", "date", "type", "read"),
                    null, null, "date ASC")?.use { c ->
                    while (c.moveToNext()) {
                        val tipo = c.getInt(3)
                        // Only inbox and sent rows are copied; any other type is skipped without
                        // being counted.
                        if (tipo != Telephony.Sms.MESSAGE_TYPE_INBOX && tipo != Telephony.Sms.MESSAGE_TYPE_SENT) continue
                        smsJ.put(JSONObject()
                            .put("a", c.getString(0) ?: "").put("b", c.getString(1) ?: "")
                            .put("d", c.getLong(2)).put("t", tipo).put("r", c.getInt(4)))
                        nSms++
                    }
                }
                // MMS
                val mmsJ = JSONArray()
                // msg_box 1 and 2 are the platform's inbox and sent boxes, the same values later
                // stored as "caja".
                ctx.contentResolver.query(Telephony.Mms.CONTENT_URI, arrayOf("_id", "date", "msg_box"),
                    "msg_box IN (1,2)", null, "date ASC")?.use { c ->
                    while (c.moveToNext()) {
                        val id = c.getLong(0); val caja = c.getInt(2)
                        val partes = JSONArray()
                        ctx.contentResolver.query(Uri.parse("content://mms/part"),
                            arrayOf("_id", "ct", "text", "name"), "mid=?", arrayOf("$id"), null)?.use { pc ->
                            while (pc.moveToNext()) {
                                // Lowercased so the smil and text/plain tests match regardless of
                                // the case the store used.
                                val ct = (pc.getString(1) ?: "").lowercase()
                                if (ct == "application/smil") continue
                                if (ct.startsWith("text/plain")) {
                                    partes.put(JSONObject().put("tipo", "text/plain")
                                        .put("texto", pc.getString(2) ?: ""))
                                    continue
                                }
                                // A part whose bytes cannot be read is dropped silently and is not
                                // counted in saltados.
                                val bytes = Mms.leerParte(ctx, pc.getLong(0)) ?: continue
                                if (bytesAdj + bytes.size > MAX_ADJUNTOS) { saltados++; continue }
                                // Entry name pairs the MMS id with the part id, for example
                                // adj/42_317; recuperar looks it up by this exact string.
                                val nombreZip = "adj/${id}_${pc.getLong(0)}"
                                z.putNextEntry(ZipEntry(nombreZip)); z.write(bytes); z.closeEntry()
                                bytesAdj += bytes.size
                                partes.put(JSONObject().put("tipo", ct)
                                    .put("nombre", pc.getString(3) ?: "adjunto")
                                    .put("zip", nombreZip))
                            }
                        }
                        // The MMS date column is in seconds, so it is scaled to milliseconds like
                        // the SMS dates; recuperar divides by 1000 to compare.
                        mmsJ.put(JSONObject().put("caja", caja).put("d", c.getLong(1) * 1000)
                            .put("a", Mms.direccionDe(ctx, id, caja))
                            // Marca de cifrado, para restaurarla al recuperar.
                            .put("cifrado", ViaVigia.esCifradoMms(ctx, id))
                            .put("partes", partes))
                        nMms++
                    }
                }
                // The index is written after every attachment, so readers must scan the whole zip
                // to find it.
                z.putNextEntry(ZipEntry("mensajes.json"))
                z.write(JSONObject().put("formato", "vigia-mensajes-copia-1")
                    .put("sms", smsJ).put("mms", mmsJ).toString().toByteArray())
                z.closeEntry()
            }

            // 2) cifrado AES-GCM: nonce de 12 bytes al frente y detrás el
            //    cifrado con su etiqueta de 128 bits.
            val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
            // File layout: 12-byte nonce, then ciphertext with its 16-byte tag. The AAD string
            // must match the one in recuperar or decryption cannot succeed.
            val cifrador = Cipher.getInstance("AES/GCM/NoPadding")
            cifrador.init(Cipher.ENCRYPT_MODE, SecretKeySpec(k.clave, "AES"), GCMParameterSpec(128, nonce))
            cifrador.updateAAD("vigia-copia-1".toByteArray())
            bin.outputStream().use { out ->
                out.write(nonce)
                CipherOutputStream(out, cifrador).use { c -> zip.inputStream().use { it.copyTo(c, 65536) } }
            }

            // 3) a la nube. Límite de 95 MB sobre el archivo cifrado.
            if (bin.length() > 95L * 1024 * 1024)
                // The limit is 99,614,720 bytes on the encrypted file, including nonce and tag.
                return "La copia pasa de 95 MB. Borra algunos vídeos grandes y prueba otra vez."
            val q = firma(ctx) ?: return "Vigía Teléfono no responde."
            val u = URL("$BASE/${k.id}?$q")
            (u.openConnection() as HttpURLConnection).apply {
                requestMethod = "PUT"; doOutput = true
                connectTimeout = 15000; readTimeout = 180000
                // Fixed-length streaming sends the body without buffering the whole file in
                // memory.
                setFixedLengthStreamingMode(bin.length())
            }.also { c ->
                bin.inputStream().use { i -> c.outputStream.use { o -> i.copyTo(o, 65536) } }
                val r = c.responseCode
                // Only 200 counts as success; any other status, including other 2xx codes, returns
                // this message.
                if (r != 200) return "El servidor respondió $r. Prueba más tarde."
            }
            val nota = "Copia hecha: $nSms SMS y $nMms MMS" +
                (if (saltados > 0) " ($saltados adjuntos grandes no caben)" else "") +
                " · " + SimpleDateFormat("dd/MM HH:mm", Locale("es", "ES")).format(Date())
            // The note is stored only after a successful upload; ultima reads it back.
            prefs(ctx).edit().putString("ultima", nota).apply()
            nota
        } catch (e: Exception) {
            "No se ha podido hacer la copia (${e.javaClass.simpleName})."
        } finally {
            zip.delete(); bin.delete()
        }
    }

    /** Restaura la copia al almacén. Sin borrar nada: lo que ya está no se duplica. */
    fun recuperar(ctx: Context): String {
        // Writing to the SMS and MMS provider requires being the default SMS app, so restoring
        // stops early otherwise.
        if (!Sms.esPredeterminada(ctx)) return "Primero haz que Vigía Mensajes sea tu app de SMS."
        val k = llave(ctx) ?: return "Primero une Vigía Teléfono con tu cuenta de nube.example."
        val q = firma(ctx) ?: return "Vigía Teléfono no responde."
        // Despite the name, this file holds the decrypted plaintext zip.
        val bin = File(ctx.cacheDir, "recuperar-${System.nanoTime()}.zip")
        return try {
            val u = URL("$BASE/${k.id}?$q")
            (u.openConnection() as HttpURLConnection).apply { connectTimeout = 15000; readTimeout = 180000 }
                .also { c ->
                    if (c.responseCode == 404) return "No hay ninguna copia en tu cuenta todavía."
                    // These returns leave recuperar directly from the inline lambda; finally still
                    // deletes bin.
                    if (c.responseCode != 200) return "El servidor respondió ${c.responseCode}."
                    // Desciframos a disco.
                    c.inputStream.use { inp ->
                        val nonce = ByteArray(12)
                        var n = 0
                        // read can return fewer bytes than asked, so it loops until all 12 nonce
                        // bytes are in; end of stream first means a truncated copy.
                        while (n < 12) { val r = inp.read(nonce, n, 12 - n); if (r < 0) return "Copia dañada."; n += r }
                        val cifrador = Cipher.getInstance("AES/GCM/NoPadding")
                        cifrador.init(Cipher.DECRYPT_MODE, SecretKeySpec(k.clave, "AES"), GCMParameterSpec(128, nonce))
                        cifrador.updateAAD("vigia-copia-1".toByteArray())
                        CipherInputStream(inp, cifrador).use { cin ->
                            bin.outputStream().use { out -> cin.copyTo(out, 65536) }
                        }
                    }
                }

            // Leemos el json sin extraer adjuntos todavía.
            var json: JSONObject? = null
            // Every entry is walked but only mensajes.json is parsed; if it is absent json stays
            // null and the copy is reported damaged.
            ZipInputStream(bin.inputStream()).use { z ->
                var e = z.nextEntry
                while (e != null) {
                    if (e.name == "mensajes.json") json = JSONObject(z.readBytes().toString(Charsets.UTF_8))
                    e = z.nextEntry
                }
            }
            val o = json ?: return "Copia dañada."

            // Qué ya tenemos, para no duplicar nada.
            val conoces = HashSet<String>()
            // Keys are "address|date" in milliseconds, for example 600111222|1700000000123.
            ctx.contentResolver.query(Telephony.Sms.CONTENT_URI, arrayOf("address", "date"), null, null, null)?.use { c ->
                while (c.moveToNext()) conoces.add("${c.getString(0) ?: ""}|${c.getLong(1)}")
            }
            // Existing MMS are matched by their date in seconds alone.
            val fechasMms = HashSet<Long>()
            ctx.contentResolver.query(Telephony.Mms.CONTENT_URI, arrayOf("date"), null, null, null)?.use { c ->
                while (c.moveToNext()) fechasMms.add(c.getLong(0))
            }

            var nuevos = 0
            // Messages of the copy that the phone did not take, so the note does not say all is there.
            var fallidos = 0
            val sms = o.getJSONArray("sms")
            for (i in 0 until sms.length()) {
                val s = sms.getJSONObject(i)
                // add returns false both for messages already on the device and for repeats inside
                // the copy, so each key is inserted at most once.
                if (!conoces.add("${s.getString("a")}|${s.getLong("d")}")) continue
                try {
                    ctx.contentResolver.insert(Telephony.Sms.CONTENT_URI, ContentValues().apply {
                        put("address", s.getString("a")); put("body", s.getString("b")); put("date", s.getLong("d"))
                        put("type", s.getInt("t")); put("read", s.optInt("r", 1)); put("seen", 1)
                    }) ?: error("el sistema no creo la fila")
                    nuevos++
                } catch (_: Exception) { fallidos++ }
            }

            // Los adjuntos se leen por stream desde el mismo zip: nunca todos en RAM.
            val mms = o.getJSONArray("mms")
            for (i in 0 until mms.length()) {
                val m = mms.getJSONObject(i)
                val fecha = m.getLong("d")
                // A copy date of 1700000000000 becomes 1700000000, matching the store's seconds.
                // The date is recorded even if the message is then skipped for a blank address.
                if (!fechasMms.add(fecha / 1000)) continue
                // An MMS without an address is skipped and counts as neither recovered nor failed.
                val direccion = m.optString("a").takeIf { it.isNotBlank() } ?: continue
                val partesJ = m.getJSONArray("partes")
                val partes = ArrayList<ParteMms>()
                // Gives guardar one lazy opener per attachment part, so only one attachment stream
                // is opened at a time.
                val streams = HashMap<ParteMms, () -> InputStream?>()
                for (j in 0 until partesJ.length()) {
                    val pj = partesJ.getJSONObject(j)
                    val tipo = pj.getString("tipo")
                    if (tipo == "text/plain") {
                        // 106: juego de caracteres UTF-8.
                        partes.add(ParteMms("text/plain", "text${j}.txt",
                            pj.optString("texto").toByteArray(), 106))
                    } else {
                        // The j prefix keeps names distinct even when two names clean up to the
                        // same text.
                        val nombre = "$j" + "_" + pj.optString("nombre").replace(Regex("[^A-Za-z0-9._-]"), "_").take(50)
                        val entrada = pj.getString("zip")
                        // vacío en el modelo; los bytes se leen luego del zip.
                        val parte = ParteMms(tipo, nombre, ByteArray(0))
                        partes.add(parte)
                        // Each call reopens bin and scans from its start, so bin must exist until
                        // guardar returns.
                        streams[parte] = { abrirEntrada(bin, entrada) }
                    }
                }
                // The thread is looked up from the address, and the transaction id is unique per
                // call through nanoTime.
                val uri = Mms.guardar(ctx, m.getInt("caja"), Sms.hiloDe(ctx, direccion), direccion,
                    partes, "R${System.nanoTime()}", null, fecha, leido = true,
                    flujos = streams)
                // The encrypted mark is kept under "m" plus the new row's last path segment in the
                // "cifrados" preferences.
                if (m.optBoolean("cifrado") && uri != null)
                    uri.lastPathSegment?.let {
                        ctx.getSharedPreferences("cifrados", Context.MODE_PRIVATE)
                            .edit().putBoolean("m$it", true).apply()
                    }
                // An MMS that guardar could not store counts as not recovered.
                if (uri != null) nuevos++ else fallidos++
            }
            // Failures take priority in the message; zero new with zero failed means everything
            // was already present.
            if (fallidos > 0) "Recuperados $nuevos mensajes; $fallidos no se han podido guardar."
            else if (nuevos == 0) "Ya tenías todos los mensajes de la copia." else "Recuperados $nuevos mensajes."
        } catch (e: Exception) {
            "No se ha podido recuperar (${e.javaClass.simpleName}). ¿Es la misma cuenta de nube.example?"
        } finally {
            bin.delete()
        }
    }

    /** Abre el zip y devuelve el flujo colocado en la entrada pedida, o null si no está. */
    private fun abrirEntrada(zip: File, nombre: String): InputStream? {
        // When the entry is found the caller owns the returned stream and must close it.
        val z = ZipInputStream(zip.inputStream())
        var e = z.nextEntry
        while (e != null) {
            if (e.name == nombre) return z
            e = z.nextEntry
        }
        z.close(); return null
    }

    // ===== automática: una vez al día, con red sin medir y enchufado =====

    fun programar(ctx: Context) {
        // A fixed job id means scheduling again replaces the existing job instead of adding a
        // second one.
        val js = ctx.getSystemService(JobScheduler::class.java) ?: return
        // Runs every 24 hours (86,400,000 ms), only on unmetered network while charging, and
        // persists across reboots.
        js.schedule(JobInfo.Builder(7402, ComponentName(ctx, TrabajoCopia::class.java))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
            .setRequiresCharging(true)
            .setPeriodic(24L * 60 * 60 * 1000)
            .setPersisted(true).build())
    }
}
