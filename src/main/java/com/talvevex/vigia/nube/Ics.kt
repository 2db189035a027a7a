package com.talvevex.vigia.nube

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * Lector y escritor de iCalendar (RFC 5545) para el calendario de reuniones.
 *
 * Generación: cada fecha se formatea con un `SimpleDateFormat` nuevo: [utc] (zona UTC)
 * para eventos con hora, derivados de `Evento.inicio/fin` (epoch ms absolutos), y
 * [dia] (zona por defecto) para `VALUE=DATE`. `DTSTAMP` usa [Evento.actualizado].
 * Eventos de DÍA COMPLETO: `VALUE=DATE` y `DTEND` al menos un día después del inicio.
 * En los demás `DTEND` nunca queda antes que `DTSTART`. `SUMMARY/LOCATION/DESCRIPTION`
 * van escapados. Líneas plegadas a 74 caracteres.
 *
 * Parseo: despliega el contenido plegado, recorre los eventos, extrae
 * `DTSTART/DTEND`, honra `TZID` (mapeo Windows→IANA) y `VALUE=DATE`,
 * y DES-escapa. Un evento SIN `DTSTART` válido se OMITE. Extrae `ORGANIZER`
 * (correo del mailto), `ATTENDEE` (correo + `PARTSTAT` → `acepta/rechaza/quizas/pendiente`)
 * y el `UID` (acotado a 200). `METHOD:CANCEL`/`STATUS:CANCELLED` marcan el evento `borrado`.
 */
object Ics {
    private fun utc(): SimpleDateFormat = SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    private fun dia(): SimpleDateFormat = SimpleDateFormat("yyyyMMdd", Locale.US).apply { timeZone = TimeZone.getDefault() }

    /** Escapado de texto para RFC 5545, conservando acentos/emoji. */
    private fun escapar(s: String): String =
        s.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\r\n", "\\n").replace("\n", "\\n")

    /** Inverso de [escapar]. Se consume el `\` + carácter juntos, así un `\\n` escapado
     *  queda como `\n` literal y no se convierte en salto de línea. */
    private fun desescapar(texto: String): String {
        val sb = StringBuilder(texto.length)
        var i = 0
        while (i < texto.length) {
            val c = texto[i]
            if (c == '\\' && i + 1 < texto.length) {
                when (val n = texto[i + 1]) {
                    'n', 'N' -> sb.append('\n')
                    '\\' -> sb.append('\\')
                    ';' -> sb.append(';')
                    ',' -> sb.append(',')
                    else -> { sb.append(c); i++; continue }
                }
                i += 2
            } else { sb.append(c); i++ }
        }
        return sb.toString()
    }

    /** Mapeo de zonas Windows (Outlook/Teams) a IANA. getTimeZone cae a GMT con un id desconocido (no lanza). */
    private val zonasWindows = mapOf(
        "romance standard time" to "Europe/Madrid", "w. europe standard time" to "Europe/Berlin",
        "central europe standard time" to "Europe/Budapest", "central european standard time" to "Europe/Warsaw",
        "gmt standard time" to "Europe/London", "greenwich standard time" to "Atlantic/Reykjavik", "utc" to "UTC",
        "coordinated universal time" to "UTC", "fle standard time" to "Europe/Kiev", "gtb standard time" to "Europe/Bucharest",
        "e. europe standard time" to "Europe/Chisinau", "russian standard time" to "Europe/Moscow",
        "turkey standard time" to "Europe/Istanbul", "eastern standard time" to "America/New_York",
        "central standard time" to "America/Chicago", "mountain standard time" to "America/Denver",
        "pacific standard time" to "America/Los_Angeles", "alaskan standard time" to "America/Anchorage",
        "hawaiian standard time" to "Pacific/Honolulu", "atlantic standard time" to "America/Halifax",
        "central standard time (mexico)" to "America/Mexico_City", "sa pacific standard time" to "America/Bogota",
        "sa western standard time" to "America/La_Paz", "pacific sa standard time" to "America/Santiago",
        "argentina standard time" to "America/Buenos_Aires", "e. south america standard time" to "America/Sao_Paulo",
        "tokyo standard time" to "Asia/Tokyo", "china standard time" to "Asia/Shanghai",
        "india standard time" to "Asia/Kolkata", "aus eastern standard time" to "Australia/Sydney",
        "new zealand standard time" to "Pacific/Auckland",
    )

    /** Resuelve el `TZID` de una línea: Windows→IANA o, si es IANA, tal cual; fallback a la
     *  zona local (evita la deriva GMT fija de un TZID desconocido). */
    internal fun resolverZona(tzid: String?): TimeZone {
        val id = tzid?.trim()?.trim('"')?.ifEmpty { null } ?: return TimeZone.getDefault()
        zonasWindows[id.lowercase()]?.let { return TimeZone.getTimeZone(it) }
        val z = TimeZone.getTimeZone(id)
        return when {
            z.id == "GMT" && !id.equals("GMT", true) && !id.equals("UTC", true) && !id.startsWith("GMT", true) -> TimeZone.getDefault()
            else -> z
        }
    }

    /** Mismo instante del día siguiente en el calendario local; a diferencia de sumar
     *  86_400_000 ms, respeta los cambios de hora. */
    private fun masUnDia(inicioMs: Long): Long = Calendar.getInstance().apply {
        timeInMillis = inicioMs; add(Calendar.DATE, 1)
    }.timeInMillis

    private fun plegar(linea: String): String {
        if (linea.toByteArray(Charsets.UTF_8).size <= 74) return linea
        val sb = StringBuilder()
        var pos = 0
        while (pos < linea.length) {
            val limite = if (pos == 0) 74 else 73
            // The cut counts UTF-8 octets and falls between code points, so no line passes 75
            // octets and an accent or an emoji is never split.
            var corte = pos
            var octetos = 0
            while (corte < linea.length) {
                val siguiente = linea.offsetByCodePoints(corte, 1)
                octetos += linea.substring(corte, siguiente).toByteArray(Charsets.UTF_8).size
                if (octetos > limite) break
                corte = siguiente
            }
            if (pos > 0) sb.append("\r\n ")
            sb.append(linea.substring(pos, corte)); pos = corte
        }
        return sb.toString()
    }

    /** Escribe UN evento con el [metodo] indicado (REQUEST por defecto). CANCEL o un
     *  evento borrado emiten `STATUS:CANCELLED`. */
    fun escribir(evento: Evento, metodo: String = "REQUEST"): String {
        val l = mutableListOf(
            "BEGIN:VCALENDAR", "VERSION:2.0", "PRODID:-//Ejemplo//Vigia Calendario//ES",
            "METHOD:$metodo", "BEGIN:VEVENT", "UID:${evento.uid}", "DTSTAMP:${utc().format(evento.actualizado.coerceAtLeast(1L))}",
        )
        if (evento.todoElDia) {
            // DTEND de fecha es el día siguiente al último: vale con fin exclusivo (medianoche) o con el último milisegundo
            val finDia = maxOf(masUnDia(evento.fin - 1), masUnDia(evento.inicio))
            l += "DTSTART;VALUE=DATE:${dia().format(evento.inicio)}"
            l += "DTEND;VALUE=DATE:${dia().format(finDia)}"
        } else {
            l += "DTSTART:${utc().format(evento.inicio)}"
            l += "DTEND:${utc().format(maxOf(evento.fin, evento.inicio))}" // DTEND nunca antes que DTSTART
        }
        l += "SUMMARY:${escapar(evento.titulo)}"
        if (evento.lugar.isNotEmpty() || evento.video.isNotEmpty()) l += "LOCATION:${escapar(evento.lugar.ifEmpty { evento.video })}"
        val descripcion = listOf(evento.notas, if (evento.video.isNotEmpty()) "Videollamada cifrada de Vigía: ${evento.video}" else "")
            .filter { it.isNotEmpty() }.joinToString("\n\n")
        if (descripcion.isNotEmpty()) l += "DESCRIPTION:${escapar(descripcion)}"
        if (evento.video.isNotEmpty()) l += "URL:${evento.video}"
        if (evento.organizador.isNotEmpty()) l += "ORGANIZER:mailto:${evento.organizador}"
        for (a in evento.asistentes) {
            if (a.correo.isEmpty()) continue
            val cn = escapar(a.nombre.ifEmpty { a.correo }).replace(":", " ") // CN escapado y sin ':' crudos
            l += "ATTENDEE;CN=$cn;ROLE=REQ-PARTICIPANT;PARTSTAT=NEEDS-ACTION;RSVP=TRUE:mailto:${a.correo}"
        }
        if (metodo == "CANCEL" || evento.borrado) l += "STATUS:CANCELLED"
        l += listOf("END:VEVENT", "END:VCALENDAR")
        return l.joinToString("\r\n") { plegar(it) } + "\r\n"
    }

    /** Parsea un instante de la propiedad según su `TZID`/`VALUE`, o null si está malformado. */
    private fun fecha(valor: String, params: Map<String, String>): Pair<Long, Boolean>? {
        val v = valor.trim()
        return try {
            when {
                params["VALUE"] == "DATE" || Regex("\\d{8}").matches(v) -> {
                    val c = java.util.Calendar.getInstance()
                    c.clear()
                    c.set(v.substring(0, 4).toInt(), v.substring(4, 6).toInt() - 1, v.substring(6, 8).toInt())
                    c.timeInMillis to true
                }
                v.endsWith("Z") -> utc().parse(v)!!.time to false
                else -> SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US).apply { timeZone = resolverZona(params["TZID"]) }.parse(v)!!.time to false
            }
        } catch (e: Exception) {
            null
        }
    }

    private val reMailto = Regex("(?i)^mailto:")

    /** Lee un .ics en una lista de eventos. Tolerante a plegado,
     *  TZID Windows y VALUE=DATE; omite eventos sin DTSTART. */
    fun leer(texto: String): List<Evento> {
        val lineas = ArrayList<String>()
        for (l in texto.replace("\r\n", "\n").split("\n")) {
            if ((l.startsWith(" ") || l.startsWith("\t")) && lineas.isNotEmpty()) lineas[lineas.lastIndex] += l.substring(1)
            else if (l.isNotEmpty()) lineas += l
        }
        val eventos = ArrayList<Evento>()
        var campos = mutableMapOf<String, Pair<String, Map<String, String>>>()
        // Asistentes del VEVENT en curso (se vacían al empezar cada uno).
        var asistentes = ArrayList<Asistente>()
        var dentro = false    // dentro de un BEGIN:VEVENT
        var enValarm = false  // dentro de su VALARM anidado (ignorado)
        // METHOD:CANCEL fuera de un VEVENT marca como borrados todos los eventos que siguen.
        var cancelacion = false
        for (ln in lineas) {
            val idx = ln.indexOf(':'); if (idx <= 0) continue
            val izq = ln.substring(0, idx); val valor = ln.substring(idx + 1)
            val trozos = izq.split(';')
            val nombre = trozos[0].uppercase()
            val params = trozos.drop(1).mapNotNull {
                val kv = it.split('=', limit = 2); if (kv.size == 2) kv[0].uppercase() to kv[1] else null
            }.toMap()
            if (!dentro && nombre == "METHOD" && valor.trim().equals("CANCEL", true)) { cancelacion = true; continue }
            when {
                nombre == "BEGIN" && valor.trim().equals("VEVENT", true) -> { campos = mutableMapOf(); asistentes.clear(); dentro = true; enValarm = false }
                dentro && nombre == "BEGIN" && valor.trim().equals("VALARM", true) -> enValarm = true
                dentro && nombre == "END" && valor.trim().equals("VALARM", true) -> enValarm = false
                enValarm -> { /* dentro del VALARM: no contamina campos ni cierra el evento */ }
                nombre == "END" && valor.trim().equals("VEVENT", true) && dentro -> {
                    val ds = campos["DTSTART"]
                    val inicioPar = ds?.let { fecha(it.first, it.second) }
                    if (inicioPar != null) {                         // sin DTSTART ⇒ se omite (tolerancia)
                        val (inicio, toda) = inicioPar
                        val fin = campos["DTEND"]?.let { fecha(it.first, it.second)?.first } ?: if (toda) masUnDia(inicio) else inicio + 3_600_000
                        val desc = campos["DESCRIPTION"]?.first?.let { desescapar(it) } ?: ""
                        val video = campos["URL"]?.first ?: Regex("https://video\\.salas\\.example/r/[0-9a-f]{16}#[A-Za-z0-9_-]{22}").find(desc)?.value ?: ""
                        // ORGANIZER → correo limpio (mailto quitado, espacios fuera); sin mailto
                        // solo se acepta si contiene '@'.
                        val orgRaw = campos["ORGANIZER"]?.first?.trim().orEmpty()
                        val organizador = when {
                            reMailto.containsMatchIn(orgRaw) -> reMailto.replaceFirst(orgRaw, "").trim()
                            orgRaw.contains('@') -> orgRaw
                            else -> ""
                        }
                        val uid = campos["UID"]?.first?.trim()?.take(200)?.takeIf { it.isNotEmpty() } ?: UUID.randomUUID().toString()
                        val organizadorPresente = campos.containsKey("ORGANIZER")
                        val tipo = if (asistentes.isEmpty() && !organizadorPresente) "cita" else "reunion"  // sin asistentes ni organizador ⇒ cita
                        eventos += Evento(
                            uid = uid, tipo = tipo, titulo = (campos["SUMMARY"]?.first?.let { desescapar(it) } ?: "").take(300),
                            inicio = inicio, fin = maxOf(fin, inicio), todoElDia = toda,
                            lugar = campos["LOCATION"]?.first?.let { desescapar(it) }?.take(300) ?: "",
                            notas = desc.replace(Regex("\\n*Videollamada cifrada de Vigía: \\S+"), "").trim().take(8000),
                            video = if (Evento.esEnlaceVideo(video)) video else "", organizador = organizador, asistentes = asistentes.toList(),
                            borrado = cancelacion || campos["STATUS"]?.first.equals("CANCELLED", true), // por METHOD:CANCEL o STATUS:CANCELLED
                            actualizado = System.currentTimeMillis(),
                        )
                    }
                    dentro = false
                }
                dentro && nombre == "ATTENDEE" -> {
                    val correo = reMailto.replaceFirst(valor.trim(), "").trim()
                    val rsvp = when (params["PARTSTAT"]?.uppercase()) { "ACCEPTED" -> "acepta"; "DECLINED" -> "rechaza"; "TENTATIVE" -> "quizas"; else -> "pendiente" }
                    asistentes += Asistente(desescapar(params["CN"]?.trim('"') ?: ""), correo, "", rsvp)
                }
                dentro && nombre !in campos -> campos[nombre] = valor to params   // solo cuenta la primera aparición
            }
        }
        return eventos
    }
}
