/*
 * Builds and parses binary MMS PDUs. envio and acuse write outgoing messages into the private
 * Escritor buffer, and leer walks incoming bytes with the cursor-based Lector and returns a
 * PduMms. Both directions share the header code constants and the content-type table, so a type
 * that escribirTipo writes as a one-byte code is mapped back to text by leerTipo. Each header is a
 * code byte followed by its value. Content-Type is written last because the multipart body follows
 * it directly, and the reader ends header parsing once it has consumed that body. Decoding errors
 * surface as exceptions, which leer turns into null.
 */
package com.talvevex.vigia.mensajes

import java.io.ByteArrayOutputStream
import java.nio.charset.Charset

/**
 * Codificador y decodificador WAP PDU (OMA MMS Encapsulation) en Kotlin puro.
 *
 * Implementa los campos mínimos necesarios para m-send.req (envío) y para
 * extraer m-retrieve.conf (recepción): cabecera MIME, SMIL mínimo, partes con
 * contenido WSP y valores well-known de cabecera.
 */
object Pdu {

    // --- tipo de mensaje ---
    const val M_SEND_REQ = 0x80
    const val M_SEND_CONF = 0x81
    const val M_NOTIFICATION_IND = 0x82
    const val M_NOTIFYRESP_IND = 0x83
    const val M_RETRIEVE_CONF = 0x84
    const val M_ACKNOWLEDGE_IND = 0x85
    const val M_DELIVERY_IND = 0x86

    // --- cabeceras ---
    private const val BCC = 0x81
    private const val CC = 0x82
    private const val CONTENT_LOCATION = 0x83
    private const val CONTENT_TYPE = 0x84
    private const val DATE = 0x85
    private const val FROM = 0x89
    private const val MESSAGE_ID = 0x8B
    private const val MESSAGE_TYPE = 0x8C
    private const val MMS_VERSION = 0x8D
    private const val MESSAGE_SIZE = 0x8E
    private const val REPORT_ALLOWED = 0x91
    private const val RESPONSE_STATUS = 0x92
    private const val STATUS = 0x95
    private const val SUBJECT = 0x96
    private const val TO = 0x97
    private const val TRANSACTION_ID = 0x98

    // Well-Known Values de tipo de contenido (Assigned Numbers).
    private val tiposConocidos = mapOf(
        0x00 to "*/*",
        0x01 to "text/*",
        0x02 to "text/html",
        0x03 to "text/plain",
        0x07 to "text/x-vCard",
        0x06 to "text/x-vCalendar",
        0x0B to "multipart/*",
        0x0C to "multipart/mixed",
        0x0F to "multipart/alternative",
        0x10 to "application/*",
        0x1C to "image/*",
        0x1D to "image/gif",
        0x1E to "image/jpeg",
        0x1F to "image/tiff",
        0x20 to "image/png",
        0x21 to "image/vnd.wap.wbmp",
        0x22 to "application/vnd.wap.multipart.*",
        0x23 to "application/vnd.wap.multipart.mixed",
        0x26 to "application/vnd.wap.multipart.alternative",
        0x33 to "application/vnd.wap.multipart.related",
        0x3E to "application/vnd.wap.mms-message",
    )
    /**
     * Reverse lookup from MIME text to one-byte code, used when writing. Every text in
     * tiposConocidos is distinct, so no entry is lost when the map is inverted.
     */
    private val codigoDeTipo = tiposConocidos.entries.associate { (k, v) -> v to k }

    /**
     * Result of leerTipo. charset stays 0 when no Charset parameter was found.
     */
    private class Tipo(val tipo: String, val nombre: String?, val charset: Int)

    // ============ Codificación ============

    private class Escritor {
        private val buf = ByteArrayOutputStream()
        fun byte(v: Int) = buf.write(v and 0xFF)
        fun bytes(b: ByteArray) = buf.write(b, 0, b.size)
        /**
         * Text whose first UTF-8 byte is 128 or more gets a leading 127, so a reader does not take
         * that byte for a well-known code. The terminating zero marks the end of the string.
         */
        fun texto(s: String) {
            val b = s.toByteArray(Charsets.UTF_8)
            if (b.isNotEmpty() && (b[0].toInt() and 0xFF) >= 128) byte(127)
            bytes(b)
            byte(0)
        }

        /**
         * Writes 7 bits per byte, most significant group first, with the high bit set on every
         * byte except the last. For example, 300 is split into 44 (0x2C) and then 2, which is
         * tagged as 0x82, so the output is 0x82 0x2C.
         */
        fun uintvar(value: Long) {
            val grupos = ArrayList<Int>()
            var v = value
            grupos.add((v and 0x7F).toInt())
            v = v shr 7
            while (v > 0) {
                grupos.add((((v and 0x7F) or 0x80)).toInt())
                v = v shr 7
            }
            for (i in grupos.indices.reversed()) byte(grupos[i])
        }

        /**
         * Lengths up to 30 fit in one byte. Larger lengths use the marker 31 and then a uintvar,
         * so 200 becomes 0x1F 0x81 0x48.
         */
        fun longitud(n: Int) {
            if (n <= 30) byte(n) else {
                byte(31); uintvar(n.toLong())
            }
        }

        /**
         * Big-endian bytes preceded by their count. 0x1234 becomes 2, 0x12, 0x34. The do-while
         * still emits one zero byte for 0, so the count is never 0.
         */
        fun enteroLargo(value: Long) {
            val octetos = ArrayList<Int>()
            var v = value
            do {
                octetos.add((v and 0xFF).toInt()); v = v shr 8
            } while (v > 0)
            byte(octetos.size)
            for (i in octetos.indices.reversed()) byte(octetos[i])
        }

        /**
         * Prefixes the child buffer's byte count (in the form longitud uses) and then copies its
         * bytes. This is how bracketed values such as Subject and Content-Type get their length.
         */
        fun conLongitud(contenido: Escritor) =
            longitud(contenido.buf.size()).also { bytes(contenido.buf.toByteArray()) }

        fun toByteArray(): ByteArray = buf.toByteArray()
    }

    /**
     * Escribe un Content-Type con longitud y los parámetros opcionales
     * "charset", "type", "start" y "name".
     */
    private fun escribirTipo(
        w: Escritor,
        tipo: String,
        nombre: String? = null,
        charset: Int = 0,
        tipoInicio: String? = null,
        inicio: String? = null
    ) {
        // Parameters are built in a separate buffer so the total length is known before anything
        // goes into w.
        val p = Escritor()
        val codigo = codigoDeTipo[tipo]
        if (codigo != null) {
            // Well-Known: el bit alto marca código, no texto.
            p.byte(codigo or 0x80)
        } else {
            p.texto(tipo)
        }
        // Charset 106 fits the short form and is written as 106 or 0x80, which is 0xEA. Values of
        // 128 or more use the long-integer form.
        if (charset > 0) { p.byte(0x81); if (charset < 128) p.byte(charset or 0x80) else p.enteroLargo(charset.toLong()) } // Charset
        if (tipoInicio != null) { p.byte(0x89); p.texto(tipoInicio) } // Type
        if (inicio != null) { p.byte(0x8A); p.texto(inicio) }          // Start
        if (nombre != null) { p.byte(0x85); p.texto(nombre) }          // Name
        w.conLongitud(p)
    }

    /** Dirección para cabeceras A de MMS: los teléfonos se etiquetan /TYPE=PLMN. */
    private fun direccion(n: String): String {
        val limpio = n.trim()
        if (limpio.contains('@')) return limpio
        // Only digits and '+' are kept, so "+1 (555) 010" becomes "+1555010/TYPE=PLMN". Addresses
        // containing '@' are returned trimmed and unchanged.
        return limpio.filter { it.isDigit() || it == '+' }.let { "$it/TYPE=PLMN" }
    }

    /**
     * Construye un m-send.req MMS (multipart/related con SMIL + partes).
     * Charset UTF-8 (106), Content-Type tipado con Start, cabecera Name con el
     * nombre de la parte y Content-Location.
     * @param para destinatarios.
     * @param asunto asunto opcional.
     * @param partes contenido multimedia ya preparado.
     * @param transaccion identificador único de la transacción (texto).
     */
    fun envio(para: List<String>, asunto: String?, partes: List<ParteMms>, transaccion: String): ByteArray {
        // Message-Type must be the first header. The remaining headers follow in a fixed order,
        // and Content-Type comes last.
        val w = Escritor()
        w.byte(MESSAGE_TYPE); w.byte(M_SEND_REQ)
        w.byte(TRANSACTION_ID); w.texto(transaccion)
        w.byte(MMS_VERSION); w.byte(0x92) // 1.2 (Well-Known)
        w.byte(FROM); w.byte(1); w.byte(129) // insert-address: la inserta la red
        // Each recipient gets its own To header, so an empty list writes none.
        for (dst in para) { w.byte(TO); w.texto(direccion(dst)) }
        if (!asunto.isNullOrBlank()) {
            w.byte(SUBJECT)
            val s = Escritor()
            // 0xEA is the short-integer form of charset 106 (UTF-8), giving the Encoded-string
            // layout [length][charset][text] that textoCodificado reads.
            s.byte(0xEA); s.texto(asunto)
            w.conLongitud(s)
        }
        w.byte(0x8A); w.byte(0x80) // Message-Class: personal
        w.byte(REPORT_ALLOWED); w.byte(129) // no
        w.byte(CONTENT_TYPE)
        // charset UTF-8 == MIBEnum 106.
        val hijos = listOf(ParteMms("application/smil", "smil.xml", smil(partes).toByteArray(Charsets.UTF_8), 106))
            .plus(partes)
        // The generated SMIL part is put first in hijos, and its Content-ID is written as "<smil>"
        // below, which matches the Start parameter set here.
        escribirTipo(
            w, "application/vnd.wap.multipart.related",
            tipoInicio = "application/smil", inicio = "<smil>"
        )
        // Part count, then for each part: header length, data length, header bytes and data bytes.
        // Both lengths must be written before their contents, which is why the header is built in
        // its own buffer first.
        w.uintvar(hijos.size.toLong())
        for (p in hijos) {
            val cab = Escritor()
            // Charset 106 is declared only for parts that are text or SMIL. For the rest, 0 leaves
            // the parameter out.
            escribirTipo(cab, p.tipo, p.nombre, charset = if (p.esTexto || p.esSmil) 106 else 0)
            cab.byte(0xC0) // Content-ID
            cab.texto("<${if (p.esSmil) "smil" else p.nombre}>")
            cab.byte(0x8E) // Content-Location
            cab.texto(p.nombre)
            val cabBytes = cab.toByteArray()
            w.uintvar(cabBytes.size.toLong())
            w.uintvar(p.datos.size.toLong())
            w.bytes(cabBytes)
            w.bytes(p.datos)
        }
        return w.toByteArray()
    }

    /** SMIL mínimo para adjuntos: imagen arriba (80%), texto abajo (20%). */
    private fun smil(partes: List<ParteMms>): String {
        val sb = StringBuilder()
            .append("<smil><head><layout><root-layout/>")
            .append("<region id=\"Image\" top=\"0\" left=\"0\" height=\"80%\" width=\"100%\" fit=\"meet\"/>")
            .append("<region id=\"Text\" top=\"80%\" left=\"0\" height=\"20%\" width=\"100%\" fit=\"scroll\"/>")
            .append("</layout></head><body>")
        // Each part gets its own 5-second par. The when picks the first matching branch, so an
        // image/ type never reaches the esTexto test.
        for (p in partes) {
            sb.append("<par dur=\"5000ms\">")
            when {
                p.tipo.startsWith("image/") -> sb.append("<img src=\"${p.nombre}\" region=\"Image\"/>")
                p.tipo.startsWith("video/") -> sb.append("<video src=\"${p.nombre}\" region=\"Image\"/>")
                p.tipo.startsWith("audio/") -> sb.append("<audio src=\"${p.nombre}\"/>")
                p.esTexto -> sb.append("<text src=\"${p.nombre}\" region=\"Text\"/>")
                else -> sb.append("<ref src=\"${p.nombre}\"/>")
            }
            sb.append("</par>")
        }
        sb.append("</body></smil>")
        return sb.toString()
    }

    /** Construye un m-acknowledge.ind para la transacción indicada. */
    fun acuse(transaccion: String): ByteArray {
        // Carries only type, transaction and version. The transaction text must match the one of
        // the message being acknowledged.
        val w = Escritor()
        w.byte(MESSAGE_TYPE); w.byte(M_ACKNOWLEDGE_IND)
        w.byte(TRANSACTION_ID); w.texto(transaccion)
        w.byte(MMS_VERSION); w.byte(0x92)
        return w.toByteArray()
    }

    // ============ Decodificación ============

    private class Lector(val datos: ByteArray, var pos: Int = 0, val fin: Int = datos.size) {
        /**
         * fin bounds the readable region. pico and byte index datos directly, so reading past the
         * array throws, and leer catches that.
         */
        val hay get() = pos < fin
        fun pico() = datos[pos].toInt() and 0xFF
        fun byte(): Int = datos[pos++].toInt() and 0xFF

        /**
         * Inverse of Escritor.uintvar: 0x82 0x2C gives 2, then (2 shl 7) or 44 = 300. Reading
         * continues while the high bit is set.
         */
        fun uintvar(): Long {
            var resultado = 0L
            var b: Int
            do {
                b = byte(); resultado = (resultado shl 7) or (b and 0x7F).toLong()
            } while (b and 0x80 != 0)
            return resultado
        }

        fun texto(): String {
            // A leading 127 or a quote byte is dropped before the text starts.
            if (pico() == 127 || pico() == 34) pos++ // comillado o escape
            val inicio = pos
            // Stops at a zero byte or at fin. Without a terminator, the string runs to fin.
            while (pos < fin && datos[pos].toInt() != 0) pos++
            val s = String(datos, inicio, pos - inicio, Charsets.UTF_8)
            if (pos < fin) pos++ // saltar el cero
            return s
        }

        /** Longitud con forma corta/larga/uintvar; -1 si no reconocible. */
        fun longitud(): Int {
            // 0–30 is the length itself, 31 introduces a uintvar, and anything else is not a
            // length and returns -1.
            val b = byte()
            return when {
                b <= 30 -> b
                b == 31 -> uintvar().toInt()
                else -> -1
            }
        }

        fun enteroLargo(): Long {
            val n = byte()
            var v = 0L
            repeat(n) { v = (v shl 8) or byte().toLong() }
            return v
        }

        /**
         * A byte with the high bit set is a short integer (0xEA reads as 106). Otherwise the byte
         * is the count for enteroLargo.
         */
        fun entero(): Long = if (pico() >= 128) (byte() and 0x7F).toLong() else enteroLargo()

        /** Salta un valor de cabecera con codificación desconocida. */
        fun saltar() {
            // The first byte decides the encoding. For 0–30 it skips that many bytes plus the
            // length byte itself, 31 reads a uintvar length and skips that, 32–127 consumes a
            // terminated string, and 128 or more is a single-byte value.
            val b = pico()
            when {
                b <= 30 -> pos += 1 + b
                b == 31 -> { pos++; pos += uintvar().toInt() }
                b < 128 -> texto()
                else -> pos++ // well-known corto
            }
        }

        /** Valor textual tipo Encoded-string: cadena o [LEN][charset][text]. */
        fun textoCodificado(): String {
            // A first byte above 31 means plain text. Otherwise it is a length, followed by a
            // charset number and the text.
            if (pico() > 31) return texto()
            val len = longitud()
            val finBloque = pos + len
            val charset = entero().toInt()
            if (pico() == 127) pos++
            val inicio = pos
            while (pos < finBloque && datos[pos].toInt() != 0) pos++
            val s = String(datos, inicio, pos - inicio, charsetDe(charset))
            // The cursor jumps to the end of the declared block whether or not a zero was found,
            // so trailing bytes inside the block are ignored.
            pos = finBloque
            return s
        }
    }

    /** Lee un Content-Type de valor (con parámetros) devolviendo tipo, nombre y charset. */
    private fun leerTipo(lector: Lector): Tipo {
        // Used when a one-byte code is not in tiposConocidos.
        var tipo = "application/octet-stream"
        var nombre: String? = null
        var charset = 0
        // Short forms (a one-byte code or bare text) carry no parameters, so nombre and charset
        // stay at their defaults.
        if (lector.pico() >= 128) {
            val codigo = lector.byte() and 0x7F
            tipo = tiposConocidos[codigo] ?: tipo
            return Tipo(tipo, nombre, charset)
        }
        if (lector.pico() > 31) {
            return Tipo(lector.texto(), nombre, charset)
        }
        // Forma larga: [LEN][tipo][parámetros]
        val len = lector.longitud()
        // finBloque lets the parameter loop stop at the declared end, and the cursor is reset
        // there afterwards.
        val finBloque = lector.pos + len
        // Tipo al inicio del bloque.
        val b = lector.pico()
        if (b >= 128) {
            lector.pos++
            tipo = tiposConocidos[b and 0x7F] ?: tipo
        } else {
            tipo = lector.texto()
        }
        while (lector.pos < finBloque) {
            val p = lector.pico()
            if (p >= 128) {
                lector.pos++
                when (p) {
                    // Only the Charset parameter is decoded into a number. Every other unknown
                    // coded parameter is skipped through saltar.
                    0x81 -> charset = lector.entero().toInt() // Charset
                    0x85, 0x97 -> nombre = lector.texto() // Name
                    // A name from 0x85 or 0x97 always overwrites an earlier one. 0x98 only fills
                    // an empty name.
                    0x98 -> { // solo si aún no hay nombre
                        if (nombre == null) nombre = lector.texto()
                    }
                    else -> lector.saltar()
                }
            } else {
                // Parámetro textual: [token][valor].
                val token = lector.texto().lowercase()
                // A coded value after a text token is skipped and leaves valor empty, so such a
                // parameter can set nombre to "".
                var valor = ""
                if (lector.pos < finBloque && lector.pico() >= 128) {
                    lector.pos++ // valor well-known
                } else if (lector.pos < finBloque) {
                    valor = lector.texto()
                }
                if (token == "name" || token == "filename") nombre = valor
                if (token == "charset" && valor.equals("utf-8", true)) charset = 106
            }
        }
        // Forces the cursor to the block end even if a parameter read ran short of it or past it.
        lector.pos = finBloque
        return Tipo(tipo, nombre, charset)
    }

    /** Quita el sufijo /TYPE= de una dirección MMS y los espacios sobrantes. */
    private fun limpiarDireccion(s: String): String =
        s.substringBefore("/TYPE=").trim()

    /** Decodifica un PDU MMS; null si el PDU es irreconocible. */
    fun leer(a: ByteArray): PduMms? {
        // Any exception from leerSinControl, including index errors from truncated input, makes
        // the whole PDU null.
        return try { leerSinControl(a) } catch (e: Exception) { null }
    }

    private fun leerSinControl(datos: ByteArray): PduMms {
        val lector = Lector(datos)
        var tipo = 0; var estado = 0
        var tx: String? = null; var ubicacion: String? = null
        var de: String? = null; val para = ArrayList<String>()
        var asunto: String? = null; var fecha = 0L; var tamano = 0L
        var idMensaje: String? = null; val partes = ArrayList<ParteMms>()
        var tipoContenido: String? = null

        // Headers are read as code/value pairs until the data ends, or until Content-Type moves
        // the cursor to the end.
        while (lector.hay) {
            val b = lector.byte()
            // A byte below 128 starts an application header (text name and text value). Both are
            // consumed and ignored.
            if (b < 128) { lector.pos--; lector.texto(); if (lector.hay) lector.texto(); continue }
            when (b) {
                MESSAGE_TYPE -> tipo = lector.byte()
                TRANSACTION_ID -> tx = lector.texto()
                CONTENT_LOCATION -> ubicacion = lector.texto()
                MESSAGE_ID -> idMensaje = lector.texto()
                FROM -> { // [LEN][0x80 dirección] o [LEN][0x81 insert-address]
                    val len = lector.longitud(); val finBloque = lector.pos + len
                    // The byte after the length is 128 when an address follows. Any other token
                    // leaves de null. In both cases the cursor moves to the block end.
                    if (lector.byte() == 128 && lector.pos < finBloque) de = limpiarDireccion(lector.textoCodificado())
                    lector.pos = finBloque
                }
                TO, CC, BCC -> para.add(limpiarDireccion(lector.textoCodificado()))
                SUBJECT -> asunto = lector.textoCodificado()
                DATE -> fecha = lector.enteroLargo()
                MESSAGE_SIZE -> tamano = lector.entero()
                STATUS -> estado = lector.byte()
                // STATUS and RESPONSE_STATUS share estado, so whichever comes later in the PDU
                // wins.
                RESPONSE_STATUS -> estado = lector.byte()
                CONTENT_TYPE -> {
                    tipoContenido = leerTipo(lector).tipo
                    // Any type containing "multipart" is read as a part list. Any other type makes
                    // the rest of the data one body.
                    if (tipoContenido.contains("multipart")) {
                        val numPartes = lector.uintvar().toInt()
                        for (i in 0 until numPartes) {
                            val lenCab = lector.uintvar().toInt()
                            val lenDatos = lector.uintvar().toInt()
                            val finCab = lector.pos + lenCab
                            val ct = leerTipo(lector) // tipo + parámetros (charset, name)
                            var nombre = ct.nombre
                            // Reads part headers until finCab. The name comes from, in priority
                            // order: the Content-Type parameter, the Content-ID without angle
                            // brackets, then Content-Location.
                            while (lector.pos < finCab) {
                                val campo = lector.byte()
                                when {
                                    campo == 0xC0 -> { // Content-ID
                                        val cid = lector.texto()
                                        if (nombre == null) nombre = cid.trim('<', '>')
                                    }
                                    // Once a name is known, a Content-Location is not matched here
                                    // and is consumed by saltar as a text value.
                                    campo == 0x8E && nombre == null -> { // Content-Location: nombre del adjunto
                                        nombre = lector.texto()
                                    }
                                    // A byte below 128 is a textual header. The cursor backs up so
                                    // the name is read whole, and the value is read only if bytes
                                    // remain in the header.
                                    campo < 128 -> { lector.pos--; lector.texto(); if (lector.pos < finCab) lector.texto() } // cabecera textual: [nombre][valor]
                                    else -> lector.saltar()  // Charset, Content-Disposition, Content-Transfer-Encoding, etc.
                                }
                            }
                            // Aligns to the declared header end regardless of how far the header
                            // loop read.
                            lector.pos = finCab
                            // The copy is clamped to the array, so a truncated body yields fewer
                            // bytes. The cursor still advances by the full lenDatos.
                            val cuerpo = datos.copyOfRange(lector.pos, minOf(lector.pos + lenDatos, datos.size))
                            lector.pos += lenDatos
                            // Unnamed parts get "parte" plus their index in the list, for example
                            // "parte2" for the third.
                            partes.add(ParteMms(ct.tipo, nombre ?: "parte${partes.size}", cuerpo, ct.charset))
                        }
                    } else {
                        // no multipart: el resto del PDU es una sola parte
                        val cuerpo = datos.copyOfRange(lector.pos, datos.size)
                        partes.add(ParteMms(tipoContenido, "parte0", cuerpo))
                    }
                    // Content-Type is treated as the last header. Any bytes after the body are not
                    // parsed.
                    lector.pos = datos.size
                }
                else -> lector.saltar()
            }
        }
        return PduMms(tipo, tx, ubicacion, de, para, asunto, fecha, tamano, idMensaje, tipoContenido, partes, estado)
    }
}

/** charset numérico IANA usado en las cabeceras MMS. */
internal fun charsetDe(mib: Int): Charset = try {
    // Only these MIB numbers are recognised. 106 and any unknown number fall back to UTF-8.
    when (mib) {
        3 -> Charsets.US_ASCII
        4 -> Charsets.ISO_8859_1
        1000 -> Charsets.UTF_16BE
        1013 -> Charsets.UTF_16BE
        1014 -> Charsets.UTF_16LE
        1015 -> Charsets.UTF_16
        else -> Charsets.UTF_8          // 106 (UTF-8) y el resto
    }
} catch (_: Exception) {
    Charsets.UTF_8
}
