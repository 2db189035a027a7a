package com.talvevex.vigia.correo

import java.io.IOException
import java.util.Date
import java.util.Properties
import javax.mail.Address
import javax.mail.FetchProfile
import javax.mail.Flags
import javax.mail.Folder
import javax.mail.Message
import javax.mail.MessagingException
import javax.mail.Multipart
import javax.mail.Part
import javax.mail.Session
import javax.mail.Store
import javax.mail.UIDFolder
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeBodyPart
import javax.mail.internet.MimeMessage
import javax.mail.internet.MimeMultipart
import javax.mail.internet.MimeUtility
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Acceso al buzón por IMAP y envío por SMTP usando JavaMail.
 *
 * Todo son operaciones de red bloqueantes.
 * Nunca se marca un mensaje como leído salvo al abrirlo.
 */
object Buzon {

    /** Límite de tamaño por adjunto descargado. */
    private const val MAX_ADJUNTO_BYTES = 25 shl 20

    /** Propiedades de JavaMail para IMAP y SMTP, con sus timeouts. */
    internal fun propiedades(c: Cuenta): Properties = Properties().apply {
        // IMAP
        val imap = c.imap
        val seg = imap.seguridad.trim().lowercase()
        // Any security value other than "ssl", including an empty one, selects plain "imap" with
        // STARTTLS required below, so the connection never proceeds unencrypted.
        val imapStore = if (seg == "ssl") "imaps" else "imap"
        put("mail.store.protocol", imapStore)
        put("mail.$imapStore.host", imap.host)
        put("mail.$imapStore.port", imap.puerto.toString())
        // Connect timeout is 20 s and read timeout 30 s, given in milliseconds as strings, as
        // JavaMail reads them.
        put("mail.$imapStore.connectiontimeout", "20000")
        put("mail.$imapStore.timeout", "30000")
        put("mail.$imapStore.ssl.checkserveridentity", "true")
        if (seg != "ssl") {
            put("mail.imap.starttls.enable", "true")
            put("mail.imap.starttls.required", "true")
            put("mail.imap.ssl.checkserveridentity", "true")
        }
        // Cada parte se trae de una vez, sin FETCH por trozos.
        put("mail.$imapStore.partialfetch", "false")

        // SMTP
        val smtp = c.smtp
        val tls = smtp.seguridad.trim().lowercase()
        put("mail.smtp.host", smtp.host)
        put("mail.smtp.port", smtp.puerto.toString())
        put("mail.smtp.auth", "true")
        put("mail.smtp.connectiontimeout", "20000")
        put("mail.smtp.timeout", "30000")
        // As with IMAP, anything other than "ssl" means STARTTLS on the SMTP port, and the
        // connection fails if the server does not offer it.
        if (tls == "ssl") {
            put("mail.smtp.ssl.enable", "true")
            put("mail.smtp.ssl.checkserveridentity", "true")
        } else {
            put("mail.smtp.starttls.enable", "true")
            put("mail.smtp.starttls.required", "true")
            put("mail.smtp.ssl.checkserveridentity", "true")
        }

        // OAuth: forzar XOAUTH2 y no caer a LOGIN/PLAIN/NTLM si el
        // servidor ofrece varios métodos.
        if (c.esOAuth) {
            put("mail.$imapStore.auth.mechanisms", "XOAUTH2")
            // Both the imap and imaps keys are set, so XOAUTH2 is forced whichever protocol name
            // the store ends up using.
            put("mail.imap.auth.mechanisms", "XOAUTH2")
            put("mail.imaps.auth.mechanisms", "XOAUTH2")
            put("mail.$imapStore.auth.login.disable", "true")
            put("mail.$imapStore.auth.plain.disable", "true")
            put("mail.$imapStore.auth.ntlm.disable", "true")
            put("mail.smtp.auth.mechanisms", "XOAUTH2")
            put("mail.smtps.auth.mechanisms", "XOAUTH2")
            put("mail.smtp.auth.login.disable", "true")
            put("mail.smtp.auth.plain.disable", "true")
            put("mail.smtp.auth.ntlm.disable", "true")
        }
    }

    /** La sesión no abre nada, solo sirve para pedir stores y transports. */
    private fun sesion(c: Cuenta): Session = Session.getInstance(propiedades(c))

    /** Contraseña clásica o token OAuth, según el tipo de cuenta. */
    private fun credencial(c: Cuenta): String =
        if (c.esOAuth) c.oauthAccess else c.contrasena

    /**
     * Conecta, deja trabajar y cierra la conexión pase lo que pase. Antes de
     * conectar se renueva el token OAuth si hace falta.
     */
    fun <T> conStore(c: Cuenta, f: (Store) -> T): T {
        // Token refresh happens before the session is built, so the properties and the credential
        // both come from the refreshed account.
        val actual = OAuthCorreo.refrescarSiHaceFalta(c)
        val store = sesion(actual).getStore()
        // The connection is opened before the try block, so close in the finally only runs after a
        // successful connect.
        store.connect(actual.imap.host, actual.imap.puerto, actual.usuario, credencial(actual))
        try {
            return f(store)
        } finally {
            // Errors on close are swallowed so they never hide the result or the exception from f.
            try { store.close() } catch (_: Exception) {}
        }
    }

    /** Comprueba las dos conexiones (entrada y envío) para validar la configuración. */
    @Throws(IOException::class, MessagingException::class)
    fun probar(c: Cuenta) {
        val actual = OAuthCorreo.refrescarSiHaceFalta(c)
        conStore(actual) { store ->
            store.getFolder("INBOX").exists()
        }
        val transport = sesion(actual).getTransport("smtp")
        transport.connect(actual.smtp.host, actual.smtp.puerto, actual.usuario, credencial(actual))
        try { transport.close() } catch (_: Exception) {}
    }

    /**
     * Localiza la carpeta de una categoría. Primero consulta los atributos de
     * uso (SPECIAL-USE: \Sent, \Junk, \Trash); si el servidor no los
     * da, cae a la lista de nombres candidatos.
     */
    @Throws(MessagingException::class)
    private fun carpeta(s: Store, c: Carpeta): Folder? {
        if (c != Carpeta.ENTRADA) {
            try {
                val flag = when (c) {
                    Carpeta.ENVIADOS -> "\\Sent"
                    Carpeta.SPAM -> "\\Junk"
                    Carpeta.PAPELERA -> "\\Trash"
                    else -> ""
                }
                // list("*") walks every folder in the hierarchy; the first one whose attributes
                // carry the flag wins, compared case-insensitively.
                for (f in s.getDefaultFolder().list("*")) {
                    val attrs = (f as? com.sun.mail.imap.IMAPFolder)?.attributes
                        ?: emptyArray<String>()
                    if (attrs.any { it.equals(flag, ignoreCase = true) }) return f
                }
            } catch (_: Exception) {} // sin extensión SPECIAL-USE: vía nombres candidatos
        }
        // Candidate names are tried in order, and the first folder that exists is returned.
        // ENTRADA always resolves this way.
        for (nombre in c.candidatos) {
            val f = s.getFolder(nombre)
            if (f.exists()) return f
        }
        return null
    }

    private fun direccion(a: Address?): Pair<String, String> {
        // A non-Internet address yields an empty name and its toString form, which is not
        // lowercased.
        val ia = a as? InternetAddress ?: return "" to (a?.toString() ?: "")
        // Addresses are lowercased so later comparisons, such as reply-to against the sender,
        // ignore case.
        return (ia.personal ?: "") to (ia.address ?: "").lowercase()
    }

    private fun cabeceraAuth(m: Message): String = try {
        m.getHeader("Authentication-Results")?.joinToString("\n") ?: ""
    } catch (_: Exception) { "" }

    /**
     * Lista las últimas [max] conversaciones de una carpeta junto con su
     * UIDVALIDITY. Si esa validez es 0, el servidor no la da.
     */
    fun listarConValidez(c: Cuenta, que: Carpeta, max: Int = 60): Listado = conStore(c) { s ->
        val folder = carpeta(s, que) ?: return@conStore Listado(0, emptyList())
        folder.open(Folder.READ_ONLY)
        try {
            val uidFolder = folder as UIDFolder
            // Validity 0 means the server gave no UIDVALIDITY; callers treat it as unknown.
            val validez = try { uidFolder.uidValidity } catch (_: Exception) { 0L }
            val total = folder.messageCount
            if (total == 0) return@conStore Listado(validez, emptyList())
            // Window of the newest max messages. Example: total 100, max 60 gives messages
            // 41..100; total 30 gives 1..30.
            val desde = maxOf(1, total - max + 1)
            val mensajes = folder.getMessages(desde, total)
            val fp = FetchProfile().apply {
                add(FetchProfile.Item.ENVELOPE)
                add(FetchProfile.Item.FLAGS)
                add(FetchProfile.Item.CONTENT_INFO)
                add(UIDFolder.FetchProfileItem.UID)
            }
            // One batched fetch brings envelope, flags, content type and UID for the whole range
            // instead of one round trip per message.
            folder.fetch(mensajes, fp)
            val lista = mutableListOf<Resumen>()
            // El más reciente primero
            for (m in mensajes.reversed()) {
                try {
                    val (nombre, correo) = direccion(m.from?.firstOrNull())
                    lista.add(
                        Resumen(
                            uidFolder.getUID(m),
                            nombre,
                            correo,
                            m.subject ?: "",
                            (m.sentDate ?: m.receivedDate ?: Date(0)).time,
                            m.isSet(Flags.Flag.SEEN),
                            tieneAdjuntos(m)
                        )
                    )
                } catch (_: Throwable) {}
            }
            Listado(validez, lista)
        } finally { folder.close(false) }
    }

    fun listar(c: Cuenta, que: Carpeta, max: Int = 60): List<Resumen> =
        listarConValidez(c, que, max).mensajes

    /** Indica si el mensaje es multipart/mixed, sin descargar su contenido. */
    private fun tieneAdjuntos(m: Message): Boolean = try {
        // Only multipart/mixed counts, read from the already fetched content type.
        // multipart/related with inline images does not count.
        m.isMimeType("multipart/mixed") ||
            (m.contentType?.contains("multipart/mixed", true) == true)
    } catch (_: Exception) { false }

    private class Lectura {
        var indice = 0
        val plano = StringBuilder()
        val html = StringBuilder()
        val adjuntos = mutableListOf<AdjuntoInfo>()
        /** Partes text/calendar (texto ICS). */
        val ics = mutableListOf<String>()
    }

    /**
     * leerAcotado — lee a lo sumo [maxBytes] del flujo, para que ningún
     * trozo de texto desborde la memoria.
     */
    @Throws(IOException::class)
    private fun leerAcotado(input: java.io.InputStream, maxBytes: Int = 262_144): ByteArray {
        val salida = java.io.ByteArrayOutputStream()
        val buf = ByteArray(8192)
        var total = 0
        while (total < maxBytes) {
            // Each read is capped at the bytes still allowed. Example: maxBytes 10000 reads 8192,
            // then 1808, then stops.
            val leidos = input.read(buf, 0, minOf(buf.size, maxBytes - total))
            if (leidos <= 0) break
            salida.write(buf, 0, leidos)
            total += leidos
        }
        return salida.toByteArray()
    }

    /**
     * Charset del Content-Type de una parte; UTF-8 si falta o no es válido.
     */
    private fun charsetDe(contentType: String?): java.nio.charset.Charset = try {
        // Matches charset=utf-8 and charset="utf-8" case-insensitively. An unknown name makes
        // forName throw, and the catch falls back to UTF-8.
        val re = Regex("""(?i)\bcharset\s*=\s*"?([^;"\s]+)"?""")
        val nombre = re.find(contentType ?: "")?.groupValues?.get(1)
        if (nombre.isNullOrBlank()) Charsets.UTF_8 else java.nio.charset.Charset.forName(nombre)
    } catch (_: Exception) { Charsets.UTF_8 }

    /** Lee texto decodificado con charset declarado y límite de bytes. */
    private fun leerTextoAcotado(p: Part, maxBytes: Int): String {
        val ctIn = try { p.contentType } catch (_: Exception) { null }
        return try {
            val cs = charsetDe(ctIn)
            val bytes = p.inputStream.use { leerAcotado(it, maxBytes) }
            // A cut at the byte limit may split a multibyte character. The String constructor
            // replaces malformed bytes instead of throwing.
            String(bytes, cs)
        } catch (_: Exception) { "" }
    }

    /**
     * Keeps only the lowercased type without parameters. Example: "Text/HTML; charset=x" becomes
     * "text/html".
     */
    private fun mimeDe(p: Part): String = try {
        p.contentType?.substringBefore(';')?.trim()?.lowercase() ?: ""
    } catch (_: Exception) { "" }

    private fun esMimeBinarioRiesgo(mime: String): Boolean =
        mime in Proteccion.mimesPeligrosos || mime in Proteccion.mimesSospechosos

    /** Profundidad máxima del árbol MIME (anti DoS por anidado). */
    private const val PROFUNDIDAD_MAX = 16

    /** Antigüedad a partir de la cual se borran las copias para compartir. */
    private const val TTL_COMPARTIR_MS = 24 * 60 * 60 * 1000L

    /**
     * Recorre el árbol MIME recogiendo texto, adjuntos e invitaciones. El
     * índice de cada parte no textual coincide con el que busca [parteN].
     */
    @Throws(MessagingException::class)
    private fun recorrer(p: Part, l: Lectura, profundidad: Int = 0) {
        // The root is depth 0, so nesting up to depth 16 inclusive is read and anything deeper is
        // ignored.
        if (profundidad > PROFUNDIDAD_MAX) return
        val disposicion = try { p.disposition } catch (_: Exception) { null }
        val nombre = try { p.fileName?.let { MimeUtility.decodeText(it) } } catch (_: Exception) {
            try { p.fileName } catch (_: Exception) { null }
        }
        val mime = mimeDe(p)
        when {
            p.isMimeType("multipart/*") -> {
                val mp = try { p.content as? Multipart } catch (_: Exception) { null } ?: return
                val count = try { mp.count } catch (_: Exception) { 0 }
                // At most 64 children per multipart are visited. parteN uses the same cap so
                // numbering stays aligned.
                for (i in 0 until minOf(count, 64)) {
                    try { recorrer(mp.getBodyPart(i), l, profundidad + 1) } catch (_: Exception) {}
                }
            }
            // Only an unnamed embedded message is walked inline. A named one falls to the
            // attachment branch and is counted as one part.
            p.isMimeType("message/rfc822") && nombre == null -> {
                // reenviado: sigue recorriendo dentro, pero acotado
                val dentro = try { p.content as? Part } catch (_: Exception) { null }
                if (dentro != null) recorrer(dentro, l, profundidad + 1)
            }
            p.isMimeType("text/calendar") -> {
                // Invitación .ics: se guarda su texto (acotado). Si tiene nombre,
                // también cuenta como adjunto descargable.
                val ics = leerTextoAcotado(p, 256 * 1024)
                if (ics.isNotBlank()) l.ics.add(ics)
                if (nombre != null) {
                    l.adjuntos.add(AdjuntoInfo(l.indice++, nombre, p.size, "text/calendar"))
                } else {
                    // An unnamed calendar part still takes an index, because parteN counts every
                    // leaf that is not an unnamed text body.
                    l.indice++
                }
            }
            // This branch comes before the text branches, so a text/plain or text/html part with a
            // filename or attachment disposition becomes an attachment, not body text.
            nombre != null || "attachment".equals(disposicion, true) -> {
                l.adjuntos.add(AdjuntoInfo(l.indice++, nombre ?: "adjunto", p.size, mime))
                // Un .ics suelto como adjunto
                if (nombre != null && nombre.endsWith(".ics", ignoreCase = true)) {
                    val ics = leerTextoAcotado(p, 256 * 1024)
                    if (ics.isNotBlank()) l.ics.add(ics)
                }
            }
            p.isMimeType("text/plain") ->
                if (l.plano.length < 256 * 1024) {
                    val cabe = 256 * 1024 - l.plano.length
                    l.plano.append(leerTextoAcotado(p, cabe)).append('\n')
                }
            p.isMimeType("text/html") ->
                if (l.html.length < 512 * 1024) {
                    val cabe = 512 * 1024 - l.html.length
                    l.html.append(leerTextoAcotado(p, cabe)).append('\n')
                }
            // Una parte binaria de riesgo sin nombre de fichero se cuenta como
            // adjunto para que el análisis la vea.
            esMimeBinarioRiesgo(mime) -> {
                l.adjuntos.add(AdjuntoInfo(l.indice++, "adjunto", p.size, mime))
            }
            else -> l.indice++
        }
    }

    /**
     * Busca la N-ésima parte que no es cuerpo de texto (misma numeración que
     * [recorrer]) para descargarla como adjunto.
     */
    @Throws(MessagingException::class)
    private fun parteN(p: Part, objetivo: Int, cont: IntArray, profundidad: Int = 0): Part? {
        if (profundidad > PROFUNDIDAD_MAX) return null
        val nombre = try { p.fileName } catch (_: Exception) { null }
        val disposicion = try { p.disposition } catch (_: Exception) { null }
        return when {
            p.isMimeType("multipart/*") -> {
                val mp = try { p.content as? Multipart } catch (_: Exception) { null } ?: return null
                val count = try { mp.count } catch (_: Exception) { 0 }
                for (i in 0 until minOf(count, 64)) {
                    val encontrado = try { parteN(mp.getBodyPart(i), objetivo, cont, profundidad + 1) } catch (_: Exception) { null }
                    if (encontrado != null) return encontrado
                }
                null
            }
            p.isMimeType("message/rfc822") && nombre == null -> {
                val dentro = try { p.content as? Part } catch (_: Exception) { null }
                if (dentro != null) parteN(dentro, objetivo, cont, profundidad + 1) else null
            }
            (p.isMimeType("text/plain") || p.isMimeType("text/html")) &&
                nombre == null && !"attachment".equals(disposicion, true) -> null
            else -> if (cont[0]++ == objetivo) p else null
        }
    }

    /**
     * Devuelve el texto legible, el texto para análisis (plano y html juntos
     * si difieren) y los enlaces sin duplicados.
     */
    private fun combinarTextosYEnlaces(
        l: Lectura
    ): Triple<String, String, List<Pair<String, String>>> {
        val plano = l.plano.toString().trim()
        val html = l.html.toString()
        val htmlATexto = Html.aTexto(html).trim()

        // Cuerpo legible: el texto plano, o lo visible del html si no hay plano.
        val textoLegible = when {
            // With no plain text, the visible text of the HTML is the body.
            plano.isBlank() -> htmlATexto
            // Un plano corto cuando el html visible es más del doble de largo
            // no vale como cuerpo: se usa el html.
            htmlATexto.isNotBlank() && plano.length < 120 &&
                htmlATexto.length > plano.length * 2 -> htmlATexto
            else -> plano
        }
        // Para el análisis se juntan plano y html cuando existen los dos y difieren.
        val texto = if (plano.isBlank() || htmlATexto.isBlank() || plano == htmlATexto) textoLegible
                    else "$plano\n$htmlATexto"
        // Enlaces: href + visibles/embebidos como URL, sin duplicados.
        val enlaces = (Html.enlaces(html) + Html.enlacesEnTexto(plano) + Html.enlacesEnTexto(htmlATexto))
            .distinctBy { (rotulo, url) -> rotulo to url.trim().lowercase() }
        return Triple(textoLegible, texto, enlaces)
    }

    @Throws(MessagingException::class)
    private fun buscar(f: Folder, uid: Long): Message =
        (f as UIDFolder).getMessageByUID(uid)
            ?: throw IllegalStateException("Ese correo ya no está en el servidor.")

    /** Abre una conversación completa y la marca como leída. */
    fun abrir(c: Cuenta, que: Carpeta, uid: Long): Abierto = conStore(c) { s ->
        val folder = carpeta(s, que) ?: throw IllegalStateException("No se encuentra la carpeta.")
        // READ_WRITE is required to set \Seen. A failure to set it is ignored, and the summary
        // reports the message as read anyway.
        folder.open(Folder.READ_WRITE)
        try {
            val m = buscar(folder, uid)
            val l = Lectura()
            recorrer(m, l)
            if (!m.isSet(Flags.Flag.SEEN)) {
                try { m.setFlag(Flags.Flag.SEEN, true) } catch (_: Exception) {}
            }
            val (texto, textoAnalisis, enlaces) = combinarTextosYEnlaces(l)
            val (nombre, correo) = direccion(m.from?.firstOrNull())
            val resumen = Resumen(
                uid, nombre, correo, m.subject ?: "",
                (m.sentDate ?: m.receivedDate ?: Date(0)).time, true, l.adjuntos.isNotEmpty(),
                texto.take(160).replace(Regex("\\s+"), " ")
            )
            Abierto(
                resumen,
                m.getRecipients(Message.RecipientType.TO)?.map { direccion(it).second } ?: emptyList(),
                m.getRecipients(Message.RecipientType.CC)?.map { direccion(it).second } ?: emptyList(),
                m.replyTo?.firstOrNull()?.let { direccion(it).second }?.takeIf { it != correo },
                texto, enlaces, l.adjuntos, cabeceraAuth(m), l.ics,
                (m as? javax.mail.internet.MimeMessage)?.messageID, textoAnalisis
            )
        } finally { folder.close(false) }
    }

    /** Texto, enlaces y adjuntos de un mensaje leído sin marcarlo como leído. */
    data class VistaRapida(
        val texto: String,
        val enlaces: List<Pair<String, String>>,
        val adjuntos: List<AdjuntoInfo>,
        val autenticacion: String,
        val responderA: String?,
        val textoAnalisis: String = texto
    )

    /**
     * Texto de varios mensajes SIN marcarlos como leídos. Los que fallan se
     * omiten del resultado.
     */
    fun textoSinLeer(c: Cuenta, que: Carpeta, uids: List<Long>): Map<Long, VistaRapida> = conStore(c) { s ->
        val folder = carpeta(s, que) ?: return@conStore emptyMap()
        // READ_ONLY: no toma el flag \Seen al leer
        folder.open(Folder.READ_ONLY)
        try {
            // A uid that is gone or fails to parse is left out of the map rather than aborting the
            // batch.
            uids.mapNotNull { uid ->
                try {
                    val m = buscar(folder, uid)
                    val l = Lectura()
                    recorrer(m, l)
                    val remitente = direccion(m.from?.firstOrNull()).second
                    // Mismo cuerpo que la apertura completa.
                    val (texto, textoAnalisis, enlaces) = combinarTextosYEnlaces(l)
                    uid to VistaRapida(
                        texto,
                        enlaces,
                        l.adjuntos,
                        cabeceraAuth(m),
                        m.replyTo?.firstOrNull()?.let { direccion(it).second }?.takeIf { it != remitente },
                        textoAnalisis
                    )
                } catch (_: Exception) { null }
            }.toMap()
        } finally { folder.close(false) }
    }

    /** Borra carpetas de compartir con más de 24h para no acumular adjuntos viejos. */
    private fun limpiarCompartirAntiguos(raiz: java.io.File) {
        val limite = System.currentTimeMillis() - TTL_COMPARTIR_MS
        raiz.listFiles()?.forEach { dir ->
            try {
                // Age is taken from the directory's modification time. Anything older than 24 h is
                // removed with its contents.
                if (dir.lastModified() < limite) dir.deleteRecursively()
            } catch (_: Exception) {}
        }
    }

    /** Descarga un adjunto a cachedir/compartir para poder compartirlo desde fuera. */
    fun guardarAdjunto(ctx: android.content.Context, c: Cuenta, que: Carpeta, uid: Long, a: AdjuntoInfo): java.io.File =
        conStore(c) { s ->
            val folder = carpeta(s, que) ?: throw IllegalStateException("No se encuentra la carpeta.")
            folder.open(Folder.READ_ONLY)
            try {
                val m = buscar(folder, uid)
                // The index comes from recorrer on this same message, and the counter starts at 0
                // so both numberings agree.
                val encontrado = parteN(m, a.indice, intArrayOf(0))
                    ?: throw IllegalStateException("No se encuentra el adjunto.")

                val raiz = java.io.File(ctx.cacheDir, "compartir")
                raiz.mkdirs()
                limpiarCompartirAntiguos(raiz)
                // One directory per uid. A second download with the same name overwrites the
                // earlier file.
                val dir = java.io.File(raiz, uid.toString())
                dir.mkdirs()
                // Nombre de fichero seguro: sin separadores, "." ni "..",
                // caracteres de control ni marcas BiDi
                val nombreLimpio = a.nombre
                    .replace(Regex("[\\\\/:*?\"<>|\\u0000-\\u001f\\u202a-\\u202e\\u2066-\\u2069\\u200e\\u200f\\u061c]"), "_")
                    .trim()
                    .take(120)
                val nombre = if (nombreLimpio.isEmpty() || nombreLimpio == "." || nombreLimpio == "..")
                    "adjunto" else nombreLimpio
                val destino = java.io.File(dir, nombre)
                try {
                    encontrado.inputStream.use { input ->
                        java.io.FileOutputStream(destino).use { output ->
                            val buf = ByteArray(16 * 1024)
                            var total = 0
                            while (true) {
                                val leidos = input.read(buf)
                                if (leidos <= 0) break
                                total += leidos
                                // The size is checked before writing, so the file never holds more
                                // than MAX_ADJUNTO_BYTES (25 shl 20 = 26214400 bytes).
                                if (total > MAX_ADJUNTO_BYTES) {
                                    throw java.io.IOException("El adjunto supera el límite de 25 MB.")
                                }
                                output.write(buf, 0, leidos)
                            }
                        }
                    }
                } catch (e: Exception) {
                    // No dejar un fichero parcial.
                    try { destino.delete() } catch (_: Exception) {}
                    // The partial file is deleted and the original exception is rethrown to the
                    // caller.
                    throw e
                }
                destino
            } finally { folder.close(false) }
        }

    /** Mueve un mensaje a otra carpeta; sin destino, lo borra. */
    private fun mover(c: Cuenta, que: Carpeta, uid: Long, a: Carpeta?) {
        // Moving a message to its own category is a no-op. This also makes aEntrada from Entrada
        // do nothing.
        if (a == que) return
        conStore(c) { s ->
            val folder = carpeta(s, que) ?: return@conStore
            folder.open(Folder.READ_WRITE)
            try {
                val m = buscar(folder, uid)
                val destino = a?.let { carpeta(s, it) }
                if (a != null && destino == null) {
                    throw IllegalStateException("No se encuentra la carpeta ${a.nombre}.")
                }
                // Two categories may resolve to the same server folder. In that case nothing is
                // copied or deleted.
                if (destino != null && destino.fullName == folder.fullName) return@conStore
                // Copying comes before flagging \Deleted, so a failed copy throws and leaves the
                // original untouched.
                destino?.let { folder.copyMessages(arrayOf(m), it) }
                m.setFlag(Flags.Flag.DELETED, true)
                // Borrado selectivo si el servidor soporta UIDPLUS, para no borrar
                // otros mensajes marcados \Deleted por otro cliente
                val selectivo = try {
                    (folder as? com.sun.mail.imap.IMAPFolder)?.expunge(arrayOf(m))
                } catch (_: Exception) { null }
                // A null result means the folder is not an IMAPFolder or the selective expunge
                // threw. Both fall back to expunging the whole folder.
                if (selectivo == null) {
                    try { folder.expunge() } catch (_: Exception) {}
                }
            } finally { folder.close(false) }
        }
    }

    /** A la papelera desde Entrada/Enviados/Spam; borrado definitivo desde la papelera. */
    fun borrar(c: Cuenta, que: Carpeta, uid: Long) =
        mover(c, que, uid, if (que == Carpeta.PAPELERA) null else Carpeta.PAPELERA)

    fun aSpam(c: Cuenta, que: Carpeta, uid: Long) = mover(c, que, uid, Carpeta.SPAM)
    fun aEntrada(c: Cuenta, que: Carpeta, uid: Long) = mover(c, que, uid, Carpeta.ENTRADA)

    /**
     * Envía un correo y guarda copia en "Enviados", salvo en Gmail y
     * Office 365. Asunto y remitente van en UTF-8.
     *
     * Si viene [ics], va como segunda parte text/calendar (invitación).
     */
    @Throws(java.io.IOException::class, MessagingException::class)
    fun enviar(
        c: Cuenta, para: List<String>, cc: List<String>,
        asunto: String, texto: String,
        enRespuestaA: String? = null,
        ics: String? = null
    ) {
        val actual = OAuthCorreo.refrescarSiHaceFalta(c)
        val sesion = sesion(actual)
        val m = MimeMessage(sesion)
        // The display name is left out when it equals the address.
        m.setFrom(InternetAddress(actual.correo, actual.nombre.takeIf { it != actual.correo }, "UTF-8"))
        // Strict parsing: a malformed recipient throws AddressException before anything is sent.
        m.setRecipients(Message.RecipientType.TO, para.map { InternetAddress(it, true) }.toTypedArray())
        if (cc.isNotEmpty()) {
            m.setRecipients(Message.RecipientType.CC, cc.map { InternetAddress(it, true) }.toTypedArray())
        }
        m.setSubject(asunto, "UTF-8")
        m.sentDate = Date()
        if (enRespuestaA != null) {
            m.setHeader("In-Reply-To", enRespuestaA)
            m.setHeader("References", enRespuestaA)
        }
        m.setHeader("X-Mailer", "Vigia Correo (Android)")

        if (ics == null) {
            m.setText(texto, "UTF-8")
        } else {
            val cuerpo = MimeBodyPart().apply { setText(texto, "UTF-8") }
            // Only a line reading exactly METHOD:CANCEL, with an optional CR, yields CANCEL. Any
            // other ICS is sent as REQUEST.
            val metodo = if (Regex("(?m)^METHOD:CANCEL\\r?$", RegexOption.IGNORE_CASE).containsMatchIn(ics)) {
                "CANCEL"
            } else {
                "REQUEST"
            }
            val invitacion = MimeBodyPart().apply {
                dataHandler = javax.activation.DataHandler(
                    javax.mail.util.ByteArrayDataSource(
                        ics.toByteArray(Charsets.UTF_8),
                        "text/calendar; charset=UTF-8; method=$metodo"
                    )
                )
                setHeader("Content-Type", "text/calendar; charset=UTF-8; method=$metodo")
                fileName = "invitacion.ics"
            }
            m.setContent(MimeMultipart("mixed").apply {
                addBodyPart(cuerpo)
                addBodyPart(invitacion)
            })
        }
        // Headers are finalised here, because the same object is later appended to Enviados as
        // sent.
        m.saveChanges()

        val transport = sesion.getTransport("smtp")
        transport.connect(actual.smtp.host, actual.smtp.puerto, actual.usuario, credencial(actual))
        // A send failure propagates from here, so no copy is stored for a message that was not
        // sent.
        try { transport.sendMessage(m, m.allRecipients) } finally { transport.close() }

        // Copia en Enviados con APPEND, salvo en Gmail y Office 365.
        val guarda = actual.imap.host != "imap.gmail.com" && !actual.imap.host.endsWith("office365.com")
        if (guarda) {
            try {
                conStore(actual) { s ->
                    val enviados = carpeta(s, Carpeta.ENVIADOS) ?: return@conStore
                    // The flag is set on the local message, so the appended copy arrives already
                    // read.
                    m.setFlag(Flags.Flag.SEEN, true)
                    enviados.appendMessages(arrayOf(m))
                }
            } catch (_: Exception) { /* fallar al guardar copia no debe tumbar un envío ya hecho */ }
        }
    }

    // ── Caché local de las listas, en ficheros JSON ────────────────────

    /**
     * Mensajes cacheados junto con el UIDVALIDITY del servidor al guardarlos.
     * La validez viaja dentro del sobre JSON en disco; las cachés viejas (una
     * lista plana sin validez) se leen con validez 0. Si no hay caché o no se
     * puede leer, lista vacía.
     */
    fun enCacheConValidez(ctx: android.content.Context, c: Cuenta, que: Carpeta): Listado {
        return try {
            val texto = archivo(ctx, c, que).readText().trim()
            val lista: List<Resumen>
            val validez: Long
            // The current format is an object with "v" (validity) and "m" (messages). A bare array
            // is the older format and gets validity 0.
            if (texto.startsWith("{")) {
                val env = org.json.JSONObject(texto)
                val arr = env.optJSONArray("m") ?: org.json.JSONArray()
                validez = env.optLong("v", 0L)
                lista = (0 until arr.length()).map { Resumen.de(arr.getJSONObject(it)) }
            } else {
                val arr = org.json.JSONArray(texto)
                lista = (0 until arr.length()).map { Resumen.de(arr.getJSONObject(it)) }
                validez = 0L
            }
            Listado(validez, lista)
        } catch (_: Exception) { Listado(0L, emptyList()) }
    }

    fun enCache(ctx: android.content.Context, c: Cuenta, que: Carpeta): List<Resumen> =
        enCacheConValidez(ctx, c, que).mensajes

    /**
     * Writes and clears are serialised on the Buzon object. Reads through enCacheConValidez are
     * not synchronised.
     */
    @Synchronized
    @Throws(JSONException::class)
    fun guardarCache(
        ctx: android.content.Context,
        c: Cuenta,
        que: Carpeta,
        l: List<Resumen>,
        uidValidity: Long = 0L
    ) {
        val f = archivo(ctx, c, que)
        // Temporal único + renameTo: escrituras concurrentes no se pisan el temporal.
        val tmp = java.io.File(f.parentFile, f.name + "." + java.util.UUID.randomUUID() + ".tmp")
        tmp.writeText(JSONObject().put("v", uidValidity)
            .put("m", JSONArray().also { arr -> l.forEach { arr.put(it.json()) } }).toString())
        // If the rename fails, the temp file is removed and the previous cache file stays as it
        // was.
        if (!tmp.renameTo(f)) tmp.delete()
    }

    /** Borra la caché en disco de todas las carpetas de una cuenta. */
    @Synchronized
    fun limpiarCache(ctx: android.content.Context, cuentaId: String) {
        Carpeta.entries.forEach { c ->
            try {
                archivo(ctx, cuentaId, c).delete()
            } catch (_: Exception) {}
        }
    }

    private fun archivo(ctx: android.content.Context, cuentaId: String, que: Carpeta): java.io.File {
        val dir = java.io.File(ctx.filesDir, "buzon").apply { mkdirs() }
        // Nombre a partir del hash del id, sin caracteres de la cuenta en la ruta
        val id = cuentaId.hashCode().toUInt().toString()
        return java.io.File(dir, "$id-${que.name}.json")
    }

    private fun archivo(ctx: android.content.Context, c: Cuenta, que: Carpeta): java.io.File =
        archivo(ctx, c.id, que)
}
