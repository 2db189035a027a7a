package com.talvevex.vigia.mensajes

import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.provider.Telephony
import android.telephony.SmsManager
import com.talvevex.vigia.comun.Bloqueados
import com.talvevex.vigia.comun.Compartir
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.text.Normalizer
import java.util.Locale
import java.util.UUID

/**
 * Envío y recepción de MMS.
 *
 * Enviar: se compone la PDU (Pdu), se guarda copia en la bandeja de salida y
 * se entrega al gestor del sistema.
 *
 * Recibir: un MMS entra en dos tiempos — primero llega un AVISO (unas líneas,
 * la "notificación"); el teléfono debe DESCARGAR el cuerpo aparte. Sin la
 * descarga lo más que ves es "tienes un MMS". Aquí se descarga solo y, una
 * vez descargado, se lee el archivo y se guarda en las tablas.
 */
object Mms {

    private const val ENVIADO = "com.talvevex.vigia.mensajes.MMS_ENVIADO"
    private const val DESCARGADO = "com.talvevex.vigia.mensajes.MMS_DESCARGADO"

    private fun gestor(ctx: Context, subId: Int = -1): SmsManager {
        val base = if (Build.VERSION.SDK_INT >= 31) ctx.getSystemService(SmsManager::class.java)!!
        else @Suppress("DEPRECATION") SmsManager.getDefault()
        // A per-subscription manager is used only from API 31 and when subId is at least 0.
        // Otherwise the default subscription is used.
        return if (subId >= 0 && Build.VERSION.SDK_INT >= 31) base.createForSubscriptionId(subId) else base
    }

    /** Tamaño máximo de MMS que admite el operador (leído de su configuración). */
    fun maximo(ctx: Context): Int {
        // A missing config or an exception falls back to 300 KB. The value read is clamped to 100
        // KB–2 MB.
        return try {
            gestor(ctx).carrierConfigValues
                ?.getInt(SmsManager.MMS_CONFIG_MAX_MESSAGE_SIZE, 300 * 1024)
                ?.coerceIn(100 * 1024, 2048 * 1024) ?: 300 * 1024
        } catch (e: Exception) {
            300 * 1024
        }
    }

    /** Tipo de un adjunto. No todo proveedor da el tipo MIME: se cae a la extensión. */
    fun tipoDe(ctx: Context, uri: Uri): String {
        val s = uri.toString()
        // The provider's type wins. The extension check runs on the whole URI string and ignores
        // case.
        return ctx.contentResolver.getType(uri) ?: when {
            s.endsWith(".gif", true) -> "image/gif"
            s.endsWith(".png", true) -> "image/png"
            s.endsWith(".webp", true) -> "image/webp"
            s.endsWith(".mp4", true) -> "video/mp4"
            s.endsWith(".3gp", true) -> "video/3gpp"
            s.endsWith(".jpg", true) || s.endsWith(".jpeg", true) -> "image/jpeg"
            else -> "application/octet-stream"
        }
    }

    /** Lee entero o nulo si pesa más que `max`. */
    private fun leerTodo(ctx: Context, uri: Uri, max: Int): ByteArray? {
        return ctx.contentResolver.openInputStream(uri)?.use { ins ->
            val out = ByteArrayOutputStream()
            val buf = ByteArray(64 * 1024)
            var total = 0
            while (true) {
                val n = ins.read(buf)
                if (n < 0) break
                total += n
                // Reading stops as soon as the total passes max, so an oversized file is never
                // buffered whole. Exactly max bytes is accepted.
                if (total > max) return null
                out.write(buf, 0, n)
            }
            out.toByteArray()
        }
    }

    private fun tamanoDe(ctx: Context, uri: Uri): Long {
        return try {
            ctx.contentResolver.query(uri, arrayOf(android.provider.OpenableColumns.SIZE), null, null, null)
                ?.use { c -> if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) else -1L } ?: -1L
        } catch (e: Exception) { -1L }
    }

    /**
     * Una foto reducida y recomprimida para que quepa. Si no cabe aunque baje
     * mucho la calidad, devuelve nulo. Los GIF que no caben enteros también
     * pasan por aquí y quedan como foto fija.
     */
    private fun fotoQueQuepa(ctx: Context, uri: Uri, max: Int): ByteArray? {
        val bmp: Bitmap = try {
            // Decodificación REDUCIDA: una foto hecha con el móvil tiene
            // 4.000+ píxeles de lado; se decodifica ya al tamaño útil.
            ImageDecoder.decodeBitmap(ImageDecoder.createSource(ctx.contentResolver, uri)) { dec, info, _ ->
                val lado = maxOf(info.size.width, info.size.height)
                // The decode is capped at 1600 px on the longest side. For example, 4000x3000
                // gives f=0.4 and decodes to 1600x1200. coerceAtLeast(1) stops a very thin image
                // from getting a zero side.
                if (lado > 1600) {
                    val f = 1600f / lado
                    dec.setTargetSize((info.size.width * f).toInt().coerceAtLeast(1),
                        (info.size.height * f).toInt().coerceAtLeast(1))
                }
                // The Canvas below needs a software bitmap, because a hardware bitmap cannot be
                // drawn into a software Canvas.
                dec.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            }
        } catch (e: Exception) { return null }

        var lado = 1280
        var calidad = 85
        // Up to 12 attempts. Quality steps 85, 75, 65, 55; below 60 the side shrinks by 0.75 and
        // quality resets to 80. Sides tried are 1280, 960, 720 and 540, and the last attempt is
        // 540 at quality 70.
        repeat(12) {
            // f is capped at 1, so small images are never scaled up.
            val f = minOf(1f, lado.toFloat() / maxOf(bmp.width, bmp.height))
            val r = if (f < 1f) Bitmap.createScaledBitmap(bmp, (bmp.width * f).toInt().coerceAtLeast(1),
                (bmp.height * f).toInt().coerceAtLeast(1), true) else bmp
            val out = ByteArrayOutputStream()
            // Las transparencias se ponen sobre blanco: en JPEG no existen
            // y quedarían en negro.
            val conFondo = if (r.hasAlpha()) {
                val b = Bitmap.createBitmap(r.width, r.height, Bitmap.Config.ARGB_8888)
                Canvas(b).apply { drawColor(android.graphics.Color.WHITE); drawBitmap(r, 0f, 0f, null) }
                b
            } else r
            conFondo.compress(Bitmap.CompressFormat.JPEG, calidad, out)
            if (out.size() <= max) return out.toByteArray()
            if (calidad > 60) calidad -= 10 else { lado = (lado * 0.75).toInt(); calidad = 80 }
        }
        return null
    }

    /** @return el adjunto y un mensaje para el usuario si algo se redujo o descartó. */
    fun preparar(ctx: Context, uri: Uri, ocupado: Int, tipoDado: String? = null): Pair<Preparado?, String?> {
        val max = maximo(ctx)
        // The free space is the carrier maximum minus what is already used minus 4096 for headers.
        // For example, 307200 - 100000 - 4096 = 203104. Below 20 KB, nothing more is accepted.
        val libre = max - ocupado - 4096   // margen para cabeceras
        if (libre < 20 * 1024) return null to "El mensaje ya va lleno. Mándalo y añade el resto en otro."
        // `tipoDado` si se conoce; si no, el mime del proveedor y, en último
        // recurso, la extensión del nombre.
        val tipo = tipoDado?.lowercase() ?: tipoDe(ctx, uri)
        // The last five digits of the millisecond clock keep names short, for example
        // img12345.jpg.
        val stamp = System.currentTimeMillis() % 100000

        return when {
            // GIF: si no cabe entero se congela en un fotograma en JPEG.
            tipo == "image/gif" -> {
                val bytes = leerTodo(ctx, uri, libre)
                if (bytes != null) Preparado("image/gif", "gif$stamp.gif", bytes) to null
                else {
                    val jpg = fotoQueQuepa(ctx, uri, libre)
                    if (jpg != null) Preparado("image/jpeg", "img$stamp.jpg", jpg) to
                        "El GIF era muy grande y va como foto fija."
                    else null to "No se ha podido preparar el GIF."
                }
            }
            tipo.startsWith("image/") -> {
                val jpg = fotoQueQuepa(ctx, uri, libre)
                if (jpg != null) Preparado("image/jpeg", "img$stamp.jpg", jpg) to null
                else null to "No se ha podido preparar la foto."
            }
            tipo.startsWith("video/") || tipo.startsWith("audio/") -> {
                val size = tamanoDe(ctx, uri)
                // The file is read only when its size is known and fits, or when the size is
                // unknown (-1). The read is still capped at libre. A reported size of 0 skips the
                // read.
                val bytes = if (size in 1..libre.toLong() || size < 0) leerTodo(ctx, uri, libre) else null
                if (bytes != null) {
                    // video/quicktime is relabelled as video/mp4. Other types keep their own.
                    Preparado(if (tipo == "video/quicktime") "video/mp4" else tipo,
                        (if (tipo.startsWith("video/")) "video" else "audio") + stamp +
                            extension(tipo), bytes) to null
                } else if (tipo.startsWith("video/")) {
                    // Vídeo que no cabe: se reduce, y se recorta si hace falta.
                    val r = VideoMms.reducir(ctx, uri, libre)
                    if (r != null) Preparado("video/mp4", "video$stamp.mp4", r.datos) to
                        (if (r.recortado) "El vídeo era largo: van los primeros ${r.segundos} segundos, en calidad reducida para que quepa."
                         else "Vídeo reducido para que quepa en el mensaje.")
                    else null to "No se ha podido reducir el vídeo (pesa ${mb(size)} y caben ${kb(maximo(ctx))}). Prueba con uno más corto."
                } else null to "Ese audio pesa ${mb(size)} y por mensaje solo caben ${kb(maximo(ctx))}."
            }
            else -> {
                val size = tamanoDe(ctx, uri)
                val bytes = if (size in 1..libre.toLong() || size < 0) leerTodo(ctx, uri, libre) else null
                if (bytes != null) Preparado(tipo, nombreDe(ctx, uri, "archivo$stamp"), bytes) to null
                else null to "Ese archivo pesa ${mb(size)} y por mensaje solo caben ${kb(maximo(ctx))}. " +
                    "Para archivos grandes usa el correo o WhatsApp."
            }
        }
    }

    fun nombreDe(ctx: Context, uri: Uri, porDefecto: String): String {
        var n: String? = null
        try {
            ctx.contentResolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { c -> if (c.moveToFirst()) n = c.getString(0) }
        } catch (e: Exception) {}
        // Sin acentos ni eñes, solo caracteres seguros y como mucho 60.
        return n
            ?.let { Normalizer.normalize(it, Normalizer.Form.NFD) }
            ?.replace(Regex("\\p{M}+"), "")          // café → cafe
            ?.replace(Regex("[^A-Za-z0-9._-]"), "_")
            ?.trim('_')?.takeLast(60)?.takeIf { it.isNotEmpty() }
            ?: porDefecto
    }

    private fun extension(tipo: String) = when (tipo) {
        "video/3gpp" -> ".3gp"; "audio/mp4", "audio/aac" -> ".m4a"; "audio/mpeg" -> ".mp3"
        "audio/amr" -> ".amr"; else -> ".mp4"
    }

    private fun kb(bytes: Int) = "${bytes / 1024} KB"
    /**
     * A negative size means unknown and is shown as "demasiado".
     */
    private fun mb(bytes: Long) = if (bytes < 0) "demasiado" else
        String.format(Locale("es", "ES"), "%.1f MB", bytes / 1_048_576.0)

    /** Envía. Parte `texto` + adjuntos en una sola PDU. */
    @Suppress("DEPRECATION")
    fun enviar(ctx: Context, direccion: String, texto: String, adjuntos: List<Preparado>): Boolean {
        val dir = direccion.trim()
        // A blank address, or no text and no attachments, sends nothing.
        if (dir.isEmpty() || (texto.isBlank() && adjuntos.isEmpty())) return false

        val partes = ArrayList<ParteMms>()
        adjuntos.forEach { partes += ParteMms(it.tipo, it.nombre, it.datos) }
        if (texto.isNotBlank())
            // The text goes last, after the attachments.
            partes += ParteMms("text/plain", "text.txt", texto.toByteArray(Charsets.UTF_8),
                106) // UTF-8

        // The transaction id is "T" plus 20 hex characters from a random UUID. The same value goes
        // into the PDU, the outbox row's tr_id and the file name, which ties the three together.
        val trans = "T" + UUID.randomUUID().toString().replace("-", "").take(20)
        val pdu = Pdu.envio(listOf(dir), null, partes, trans)

        // Copia en la bandeja de salida ANTES de entregar.
        val fila = guardar(ctx, Telephony.Mms.MESSAGE_BOX_OUTBOX, Sms.hiloDe(ctx, dir), dir,
            partes, trans, null, System.currentTimeMillis(), leido = true)

        // Se escribe a fichero y se comparte: el gestor del sistema lee la PDU
        // desde otro proceso.
        val archivo = File(Compartir.carpeta(ctx, "mms"), "envio-$trans.pdu")
        archivo.writeBytes(pdu)
        val uri = Compartir.uriDe(ctx, archivo)
        // Grant failures are ignored, since a given package may not exist on the device.
        listOf("com.android.phone", "com.android.mms.service").forEach {
            try { ctx.grantUriPermission(it, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) } catch (e: Exception) {}
        }
        // The request code comes from nanoTime, masked to a non-negative Int, so each send gets
        // its own PendingIntent. With a fixed code, FLAG_UPDATE_CURRENT would overwrite the extras
        // of a send still in flight. The intent is mutable because the system adds its result
        // extras to it.
        val intent = PendingIntent.getBroadcast(ctx, (System.nanoTime() and 0x7fffffff).toInt(),
            Intent(ctx, ResultadoMms::class.java).setAction(ENVIADO)
                .putExtra("fila", fila?.toString()).putExtra("archivo", archivo.absolutePath),
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return try {
            gestor(ctx).sendMultimediaMessage(ctx, uri, null, null, intent)
            true
        } catch (e: Exception) {
            // If the system call throws, no result broadcast will arrive. The outbox copy moves to
            // failed here and the PDU file is removed.
            if (fila != null) moverA(ctx, fila, Telephony.Mms.MESSAGE_BOX_FAILED)
            archivo.delete(); false
        }
    }

    fun moverA(ctx: Context, fila: Uri, caja: Int) {
        try { ctx.contentResolver.update(fila, ContentValues().apply { put(Telephony.Mms.MESSAGE_BOX, caja) }, null, null) }
        catch (e: Exception) {}
    }

    // --- Recepción ---

    /** Llega un MMS (el aviso, no el cuerpo): se descarga por su cuenta. */
    fun alLlegarAviso(ctx: Context, pdu: ByteArray, subId: Int) {
        val p = Pdu.leer(pdu) ?: return
        // Other PDU types arriving here are ignored.
        if (p.tipoMensaje != Pdu.M_NOTIFICATION_IND) return   // solo notification.ind

        // Se le da al gestor del sistema un archivo donde volcar el cuerpo y
        // lo descarga él; por eso se le deja escribir en él.
        val ubicacion = p.ubicacion?.takeIf { it.isNotBlank() } ?: return
        val de = p.de.orEmpty()
        // A blocked sender is dropped before downloading, so nothing is stored or notified.
        if (de.isNotEmpty() && Bloqueados.estaBloqueado(ctx, de)) return

        // If the notice has no transaction id, a random one names the file and travels in the
        // result intent.
        val trans = p.transaccion ?: UUID.randomUUID().toString()
        // Only letters and digits of the network-supplied transaction id are kept, up to 40, so it
        // cannot add path separators to the file name.
        val archivo = File(Compartir.carpeta(ctx, "mms"), "descarga-${trans.filter { it.isLetterOrDigit() }.take(40)}.pdu")
        // Deleting and then creating leaves an empty file, so a leftover from an earlier download
        // with the same transaction id is never read as this body.
        archivo.delete(); archivo.createNewFile()
        val uri = Compartir.uriDe(ctx, archivo)
        listOf("com.android.phone", "com.android.mms.service").forEach {
            try { ctx.grantUriPermission(it, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION) }
            catch (e: Exception) {}
        }
        val intent = PendingIntent.getBroadcast(ctx, (System.nanoTime() and 0x7fffffff).toInt(),
            Intent(ctx, ResultadoMms::class.java).setAction(DESCARGADO)
                .putExtra("archivo", archivo.absolutePath).putExtra("trans", trans)
                .putExtra("de", de).putExtra("sub", subId),
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        try {
            gestor(ctx, subId).downloadMultimediaMessage(ctx, ubicacion, uri, null, intent)
        } catch (e: Exception) {
            AvisosSms.mmsFallido(ctx, de)
        }
    }

    /** Volvió del gestor: leerlo y, si se pudo, guardarlo. */
    internal fun descargado(ctx: Context, archivo: File, trans: String, deAviso: String, subId: Int, ok: Boolean) {
        val bytes = if (ok && archivo.exists()) archivo.readBytes() else null
        // The download file is deleted whether or not the download succeeded.
        archivo.delete()

        val p = bytes?.let { Pdu.leer(it) }
        // Anything that is not retrieve.conf (0x84), including a missing or unreadable file, is
        // reported to the user as a failed MMS.
        if (p == null || p.tipoMensaje != Pdu.M_RETRIEVE_CONF) {
            AvisosSms.mmsFallido(ctx, deAviso)
            return
        }

        // The sender in the body wins; the one from the notice is the fallback.
        val de = p.de?.takeIf { it.isNotBlank() } ?: deAviso
        // SMIL parts are neither stored nor shown.
        val cuerpo = p.partes.filter { !it.esSmil }   // el SMIL es el guion, no se muestra
        val hilo = Sms.hiloDe(ctx, de)

        // Se guarda en la tabla estándar de MMS.
        guardar(ctx, Telephony.Mms.MESSAGE_BOX_INBOX, hilo, de, cuerpo,
            trans, p.idMensaje, if (p.fecha > 0) p.fecha * 1000 else System.currentTimeMillis(),
            leido = false, asunto = p.asunto)

        // Acuse de recibo al operador.
        try {
            // The acknowledgement is sent with no result intent, and any error is ignored so the
            // message is still notified.
            val ack = File(Compartir.carpeta(ctx, "mms"), "acuse-${System.nanoTime()}.pdu")
            ack.writeBytes(Pdu.acuse(trans))
            gestor(ctx, subId).sendMultimediaMessage(ctx, Compartir.uriDe(ctx, ack), null, null, null)
        } catch (e: Exception) {}

        // Vista previa para la notificación: el texto y un resumen de qué lleva.
        val texto = cuerpo.filter { it.esTexto }.joinToString("\n") { it.texto() }
        val resumen = listOfNotNull(resumenAdjuntos(cuerpo.map { it.tipo }),
            texto.takeIf { it.isNotBlank() }).joinToString(" ")

        // El texto también pasa por el Vigilante.
        val nivel = if (texto.isNotBlank()) Vigilante.revisar(ctx, "sms", de, texto, false, hilo) else null
        AvisosSms.nuevo(ctx, hilo, de, resumen.ifBlank { "Mensaje multimedia" }, nivel)
    }

    fun resumenAdjuntos(tipos: List<String>): String? {
        // GIFs are counted apart from photos. Contacts are found by "vcard" anywhere in the type.
        val fotos = tipos.count { it.startsWith("image/") && it != "image/gif" }
        val gifs = tipos.count { it == "image/gif" }
        val videos = tipos.count { it.startsWith("video/") }
        val audios = tipos.count { it.startsWith("audio/") }
        return buildList {
            if (fotos > 0) add(if (fotos == 1) "📷 Foto" else "📷 $fotos fotos")
            if (gifs > 0) add("🎞 GIF")
            if (videos > 0) add(if (videos == 1) "🎬 Vídeo" else "🎬 $videos vídeos")
            if (audios > 0) add("🎤 Audio")
            if (tipos.any { it.contains("vcard", true) }) add("👤 Contacto")
        }.joinToString(" · ").ifEmpty { null }
    }

    /**
     * Guarda un mensaje en la tabla de MMS: la fila, sus partes y sus
     * direcciones.
     */
    internal fun guardar(ctx: Context, caja: Int, hilo: Long, otro: String,
                         partes: List<ParteMms>, trans: String, idMensaje: String?,
                         fecha: Long, leido: Boolean, asunto: String? = null,
                         flujos: Map<ParteMms, () -> InputStream?> = emptyMap(),
                         otros: List<String> = emptyList()
    ): Uri? {
        // Primero la fila; si no se crea, no se guarda nada más.
        val fila: Uri = try {
            val v = ContentValues().apply {
                // A thread of 0 is treated as unknown and not written.
                if (hilo != 0L) put(Telephony.Mms.THREAD_ID, hilo)
                // The column holds seconds and fecha is in milliseconds. For example, 12345678 ms
                // is stored as 12345.
                put(Telephony.Mms.DATE, fecha / 1000)
                put(Telephony.Mms.DATE_SENT, fecha / 1000)
                put(Telephony.Mms.MESSAGE_BOX, caja)
                put(Telephony.Mms.READ, if (leido) 1 else 0)
                put(Telephony.Mms.SEEN, if (leido) 1 else 0)
                // 0x84 is retrieve.conf for received messages and 0x80 is send.req for anything
                // else. 0x12 is MMS version 1.2, and 106 is the MIBenum for UTF-8.
                put("m_type", if (caja == Telephony.Mms.MESSAGE_BOX_INBOX) Pdu.M_RETRIEVE_CONF else Pdu.M_SEND_REQ)
                put(Telephony.Mms.MMS_VERSION, 0x12)
                put(Telephony.Mms.CONTENT_TYPE, "application/vnd.wap.multipart.related")
                put("tr_id", trans)
                if (idMensaje != null) put("m_id", idMensaje)
                if (asunto != null) { put("sub", asunto); put("sub_cs", 106) }
                put(Telephony.Mms.MESSAGE_SIZE, partes.sumOf { it.datos.size })
                put("text_only", if (partes.all { it.esTexto }) 1 else 0)
            }
            ctx.contentResolver.insert(Telephony.Mms.CONTENT_URI, v)
                ?: error("el sistema no creo la fila")
        } catch (e: Exception) { return null }
        // Parts and addresses are keyed by the numeric id from the inserted row's last path
        // segment.
        val mid: String = fila.lastPathSegment ?: return null

        return try {
            partes.forEach { p ->
                val v = ContentValues().apply {
                    put(Telephony.Mms.Part.MSG_ID, mid.toLong())
                    put(Telephony.Mms.Part.CONTENT_TYPE, p.tipo)
                    put(Telephony.Mms.Part.NAME, p.nombre)
                    put("cid", "<${p.nombre}>")
                    put("cl", p.nombre)
                    if (p.esTexto) { put(Telephony.Mms.Part.CHARSET, 106); put(Telephony.Mms.Part.TEXT, p.texto()) }
                }
                // Los datos binarios se escriben en la parte; si hay un flujo
                // para esa parte, se copian de él.
                val u = ctx.contentResolver.insert(Uri.parse("content://mms/$mid/part"), v) ?: return@forEach
                // Text parts already carry their text in the TEXT column. Other parts get their
                // bytes streamed, from the part's own flujo if one exists.
                if (!p.esTexto) ctx.contentResolver.openOutputStream(u)?.use { out ->
                    val abrir = flujos[p]
                    if (abrir == null) out.write(p.datos)
                    else abrir()?.use { it.copyTo(out, 64 * 1024) }
                }
            }
            if (caja == Telephony.Mms.MESSAGE_BOX_INBOX) {
                guardarDir(ctx, mid, otro, 0x89)
            } else {
                // Outgoing rows get the placeholder token as sender (0x89) and the other party as
                // recipient (0x97). direccionDe skips the token.
                guardarDir(ctx, mid, "insert-address-token", 0x89)
                guardarDir(ctx, mid, otro, 0x97)
            }
            // Grupo: los demás destinatarios van también como A.
            otros.forEach { guardarDir(ctx, mid, it, 0x97) }
            fila
        } catch (e: Exception) {
            null
        }
    }

    private fun guardarDir(ctx: Context, mid: String, direccion: String, tipo: Int): Uri? =
        ctx.contentResolver.insert(Uri.parse("content://mms/$mid/addr"),
            ContentValues().apply {
                put(Telephony.Mms.Addr.ADDRESS, direccion); put(Telephony.Mms.Addr.TYPE, tipo)
                put(Telephony.Mms.Addr.CHARSET, 106)
            })

    // --- Adjuntos y texto de un MMS ya guardado (la vista) ---

    /** El texto y los adjuntos de un MMS, leídos de sus partes. */
    fun adjuntos(ctx: Context, id: Long): Pair<String, List<Adjunto>> {
        val texto = ArrayList<String>()
        val adj = ArrayList<Adjunto>()
        try {
            ctx.contentResolver.query(Uri.parse("content://mms/part"),
                arrayOf("_id", "ct", "text", "name", "cl"), "mid=?",
                arrayOf(id.toString()), "_id ASC")?.use { c ->
                while (c.moveToNext()) {
                    val tipo = c.getString(1).orEmpty().lowercase()
                    if (tipo == "application/smil") continue
                    if (tipo.startsWith("text/plain")) {
                        // El texto suele venir en la propia columna; si no, de la parte.
                        val t = c.getString(2) ?: leerParte(ctx, c.getLong(0))?.let { String(it, Charsets.UTF_8) }
                        if (t != null) texto += t
                    } else {
                        val pid = c.getLong(0)
                        // The name falls back to name, then cl, then "adjunto".
                        adj += Adjunto(pid, tipo, c.getString(3) ?: c.getString(4) ?: "adjunto")
                    }
                }
            }
        } catch (e: Exception) {}
        return texto.joinToString("\n") to adj
    }

    fun leerParte(ctx: Context, id: Long): ByteArray? = try {
        ctx.contentResolver.openInputStream(Uri.parse("content://mms/part/$id"))?.use { it.readBytes() }
    } catch (e: Exception) { null }

    /** Copia un adjunto a la carpeta de compartir y devuelve el fichero. */
    fun copiar(ctx: Context, adjunto: Adjunto): File? {
        val bytes = leerParte(ctx, adjunto.id) ?: return null
        // The part id prefix keeps attachments with the same name from overwriting each other.
        val nombre = adjunto.nombre.replace(Regex("[^A-Za-z0-9._-]"), "_").ifEmpty { "adjunto" }
        return File(Compartir.carpeta(ctx, "compartir"), "${adjunto.id}-$nombre")
            .apply { writeBytes(bytes) }
    }

    /** El número de un MMS: de quién viene (entrada) o a quién se mandó (salida). */
    fun direccionDe(ctx: Context, id: Long, caja: Int): String {
        // Received messages are matched on the sender type 0x89, and all others on the recipient
        // type 0x97. The first match wins, and "" is returned when there is no match or on error.
        val tipo = if (caja == Telephony.Mms.MESSAGE_BOX_INBOX) 0x89 else 0x97
        try {
            ctx.contentResolver.query(Uri.parse("content://mms/$id/addr"),
                arrayOf("address", "type"), null, null, null)?.use { c ->
                while (c.moveToNext()) {
                    val d = c.getString(0) ?: continue
                    if (c.getInt(1) == tipo && d != "insert-address-token") return d
                }
            }
        } catch (e: Exception) {}
        return ""
    }
}
