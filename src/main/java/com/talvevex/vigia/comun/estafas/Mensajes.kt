/*
 * Scores a message's text for scam signs and returns a Resultado holding a verdict, a title and
 * summary, reasons ordered by points, the checked links and advice. analizarMensaje first
 * normalizes the text to lowercase, strips accents and collapses whitespace. It then tests each
 * Senal's patterns with coincideCerca and adds that entry's points to one Analisis. Next it finds
 * the brands mentioned, extracts links with tramosEnlaces and extraerEnlaces, and hands them to
 * revisarEnlaces. revisarEnlaces unwraps known redirectors and penalizes listed, numeric,
 * lookalike, shortened, rare-ending or off-brand links into the same Analisis. The final point
 * total maps to ESTAFA, SOSPECHOSO or SIN_SENALES.
 */
package com.talvevex.vigia.comun.estafas

import java.net.URLDecoder
import java.text.Normalizer
import java.util.Locale

/**
 * analizarMensaje cuts any longer input to this many characters (65,536) before matching, so regex
 * work is bounded whatever the message size.
 */
const val MAX_TEXTO = 64 * 1024

/**
 * The patterns are compiled without IGNORE_CASE. They only match because they are run against
 * normalizar's output, which is lowercase and has no accents, so every pattern is written in
 * lowercase with unaccented letters.
 */
private fun re(p: String) = Regex(p)

/**
 * Each entry holds a key, the patterns that must all match (near each other, see coincideCerca), a
 * point value from 1 to 5, a reason and, optionally, advice; entries given no advice use Senal's
 * default. analizarMensaje walks this list in order and adds each entry at most once. hijo_apuros
 * must stay before pide_dinero, because pide_dinero's advice is dropped only when hijo_apuros was
 * already found.
 */
private val senales: List<Senal> = listOf(
    Senal(
        "hijo_apuros",
        listOf(
            re("\\b(mama|papa|mami|papi|abuela|abuelo|ama|aita)\\b"),
            re(
                "(nuevo (numero|movil|telefono)|numero nuevo|movil nuevo|" +
                    "(movil|telefono) (se me ha |se ha |esta )?(roto|estropeado|caido|mojado)|" +
                    "se me ha (roto|caido|mojado|estropeado) el (movil|telefono)|" +
                    "(perdi|he perdido|me han robado) el (movil|telefono)|" +
                    "este es mi (nuevo )?numero|" +
                    "guarda(lo|me)? (este|el|mi) (nuevo )?numero|" +
                    "(borra|elimina) el (numero|otro) (antiguo|viejo|de antes))"
            )
        ),
        5,
        "Es el timo del «hijo en apuros»: alguien se hace pasar por tu hijo o un familiar " +
            "con un número nuevo para pedirte dinero.",
        "Llama a tu familiar a su número de siempre antes de hacer nada. " +
            "No hagas Bizum ni transferencias a un número nuevo."
    ),
    Senal(
        "pide_codigo",
        listOf(
            re(
                "((dime|pasame|mandame|enviame|reenviame|dame|facilitame|comparteme|reenvia(me)?|envia(me)?|manda(me)?)" +
                    "|me (puedes|podrias|puede|podria) (pasar|enviar|mandar|dar|reenviar)" +
                    "|necesito)( el| ese| un| tu| su| los)? " +
                    "(codigo|numero de \\d cifras|pin que te)|" +
                    "(te|le) (he|hemos|han|ha) (enviado|mandado|llegado) (un|el) codigo[^.?!]{0,30}" +
                    "(por error|sin querer|por equivocacion)|" +
                    "codigo[^.?!]{0,60}(me lo|melo|nos lo) (puedes|podrias|puede|podria|pasas|mandas|reenvias|envias)"
            )
        ),
        5,
        "Te pide un código que te ha llegado por SMS. Con ese código te roban " +
            "la cuenta de WhatsApp, del banco o de Bizum.",
        "No des nunca a nadie un código que te llegue por SMS, aunque parezca un amigo o el banco."
    ),
    Senal(
        "control_remoto",
        listOf(
            re(
                "\\b(anydesk|any desk|teamviewer|team viewer|asistencia rapida|quick ?support|" +
                    "rustdesk|ultraviewer|supremo remote|airdroid)\\b"
            )
        ),
        4,
        "Te pide instalar un programa de control remoto (AnyDesk, TeamViewer…). Con él " +
            "pueden manejar tu ordenador o tu móvil y entrar en tu banco.",
        "No instales programas de control remoto porque te lo pida alguien por mensaje o por teléfono."
    ),
    Senal(
        "sextorsion",
        listOf(
            re(
                "(he (grabado|hackeado|accedido|infectado)" +
                    "|tengo (acceso|videos|grabaciones|fotos|tus contrasenas)" +
                    "|(tu|su) (camara|webcam)" +
                    "|contenido (para adultos|intimo|pornografico)" +
                    "|paginas (para adultos|porno|xxx))"
            ),
            re("(bitcoin|\\bbtc\\b|cartera|wallet|pagar|pago|euros|\\$|€)")
        ),
        5,
        "Es una extorsión de las que se mandan a miles de personas: dicen tener vídeos o datos " +
            "tuyos para que pagues. No tienen nada.",
        "No pagues ni contestes. Si incluye una contraseña tuya de verdad, cámbiala donde la uses."
    ),
    Senal(
        "datos_tarjeta",
        listOf(
            re(
                "(numero de (la |tu |su )?tarjeta|datos de (la |tu |su )?tarjeta|" +
                    "\\bcvv\\b|\\bcvc\\b|codigo de seguridad de (la |tu |su )?tarjeta|" +
                    "pin de (la |tu |su )?tarjeta|" +
                    "clave de (acceso|firma|operaciones)|" +
                    "tarjeta de coordenadas|\\bcoordenadas\\b)"
            )
        ),
        3,
        "Pide datos de tu tarjeta o claves del banco. Ningún banco ni empresa los pide por mensaje.",
        "No escribas nunca los datos de tu tarjeta ni tus claves del banco desde un enlace que te llegue."
    ),
    Senal(
        "inversion",
        listOf(
            re("(invers|invierte|invertir|trading|bitcoin|cripto|forex|broker)"),
            re(
                "(rentabilidad|ganancias?|beneficios?)\\s+(garantizad|asegurad|diari|semanal|mensual|rapido|sin riesgo|\\d+ ?%)" +
                    "|(duplica|multiplica)\\s+(tu |su |el )?(dinero|capital|inversion)" +
                    "|(garantizad[oa]|asegurad[oa])[^.?!]{0,30}(\\d+ ?%|ganancias?|rentabilidad|beneficios?)" +
                    "|\\bgana(r)?\\b[^.?!]{0,25}(\\d+ ?(€|euros|\\$)|dinero|al dia|al mes)"
            )
        ),
        4,
        "Promete ganar dinero invirtiendo (cripto, bolsa…). Nadie garantiza beneficios: es un timo de inversión.",
        "No inviertas por lo que te digan en un mensaje o en redes sociales. Comprueba la empresa en la web de la CNMV."
    ),
    Senal(
        "trabajo_falso",
        listOf(
            re(
                "(trabajo|empleo|oferta laboral|puesto|ganar dinero|ingresos extra|" +
                    "reclutador|recursos humanos)"
            ),
            re(
                "(desde (casa|el movil)|a tiempo parcial|\\d+ ?(€|euros|eur) (al|por|cada) (dia|hora)|" +
                    "dar (me gusta|like)|valorar (productos|hoteles|videos|apps)|tareas sencillas)"
            )
        ),
        4,
        "Ofrece un trabajo fácil y muy bien pagado (dar «me gusta», valorar productos…). " +
            "Es el timo de las «tareas»: al final te piden dinero.",
        "Ningún trabajo de verdad te contacta así ni te pide pagar para empezar."
    ),
    Senal(
        "autoridad_falsa",
        listOf(
            re(
                "(policia|guardia civil|europol|interpol|juzgado|fiscalia|brigada|" +
                    "ministerio del interior)"
            ),
            re(
                "(orden de (detencion|arresto)|citacion|denuncia contra (ti|usted)|pornografia|" +
                    "menores|responda en|en un plazo)"
            )
        ),
        3,
        "Se hace pasar por la Policía o un juzgado para asustarte. Las autoridades no avisan " +
            "de denuncias ni detenciones por correo o WhatsApp."
    ),
    Senal(
        "paquete",
        listOf(
            re("(paquete|envio|pedido|entrega|paqueteria|repartidor)"),
            re(
                "(retenid|pendiente|no (ha )?(podido|se ha podido|pudo) (ser )?entreg|en espera|" +
                    "devuelto|direccion (incorrecta|incompleta|erronea)|no se pudo entregar|" +
                    "reprogramar|nueva entrega|programar (la|una) entrega|" +
                    "tasas?\\b|aduana|gastos de envio)"
            )
        ),
        2,
        "Habla de un paquete retenido o pendiente de pago. Es el timo más común por SMS: " +
            "las empresas de envío no cobran así.",
        "Si esperas un paquete, mira el seguimiento en la web o app oficial de la tienda, no desde el enlace."
    ),
    Senal(
        "hacienda",
        listOf(
            re("(devolucion|reembolso|reintegro|ayuda|subsidio|bono)"),
            re(
                "(hacienda|agencia tributaria|\\baeat\\b|impuestos|declaracion de la renta|" +
                    "\\birpf\\b|seguridad social)"
            )
        ),
        2,
        "Promete una devolución o ayuda de Hacienda o de la Seguridad Social. Nunca avisan así " +
            "ni piden la tarjeta para pagarte.",
        "Para cualquier trámite con Hacienda o la Seguridad Social, entra tú en su sede " +
            "electrónica (agenciatributaria.gob.es, seg-social.es)."
    ),
    Senal(
        "multa",
        listOf(
            re("(multa|sancion|infraccion|denuncia de trafico|radar)"),
            re("(pagar|abonar|pago|descuento|evitar|consultar|recargo|plazo)")
        ),
        2,
        "Habla de una multa por pagar. La DGT notifica por la Dirección Electrónica Vial o " +
            "por carta, no por SMS con enlace."
    ),
    Senal(
        "cuenta_bloqueada",
        listOf(
            re(
                "(cuenta|tarjeta|acceso|banca|usuario|servicio|perfil|suscripcion|linea)" +
                    "( ha sido| sera| queda| quedara| esta| se ha| se va a| fue| podria ser)?" +
                    " (temporalmente )?" +
                    "(bloquead|suspendid|restringid|desactivad|cancelad|limitad|inhabilitad|retenid|congelad|caducad)"
            )
        ),
        2,
        "Dice que tu cuenta, tarjeta o servicio está bloqueado o se va a cancelar. Es la excusa " +
            "más usada para que pulses deprisa."
    ),
    Senal(
        "actividad_rara",
        listOf(
            re(
                "(acceso|inicio de sesion|actividad|movimiento|cargo|compra|operacion|transaccion|" +
                    "pago|transferencia|dispositivo)s? (inusual|sospechos|no autorizad|no reconocid|" +
                    "irregular|extran|nuevo)|" +
                    "si no (has sido|reconoces|fuiste|realizaste) (tu|esta|este)"
            )
        ),
        2,
        "Habla de un cargo, una compra o un acceso que no reconoces, para que te asustes y actúes rápido.",
        "Si te preocupa un cargo, mira los movimientos en la app de tu banco o llama al número de tu tarjeta."
    ),
    Senal(
        "verificar_datos",
        listOf(
            re(
                "(verifica|verificar|verifique|confirma|confirmar|confirme|actualiza|" +
                    "actualizar|actualice|valida|validar|valide|reactiva|reactivar|" +
                    "desbloquea|desbloquear|completa|completar|introduce|introducir)" +
                    "( tus| sus| los| la| tu| su| el)? (datos|identidad|cuenta|informacion|" +
                    "tarjeta|acceso|perfil|contrasena|clave|dni)"
            )
        ),
        2,
        "Te pide que «verifiques» o «actualices» tus datos. Los bancos y las empresas " +
            "no lo piden así."
    ),
    Senal(
        "premio",
        listOf(
            re(
                "(has (sido )?(ganado|ganador|seleccionad|elegid|premiad|agraciad)|" +
                    "(reclama|recoge|canjea|consigue|obten) (tu|el|su|un) " +
                    "(premio|regalo|recompensa|iphone|tarjeta regalo|cheque)|" +
                    "\\bsorteo\\b|tarjeta regalo|premio (de|en metalico)|has ganado)"
            )
        ),
        2,
        "Dice que has ganado un premio o un regalo. Si no has participado en nada, no puedes haber ganado."
    ),
    Senal(
        "pide_dinero",
        listOf(
            re(
                "(hazme|haz|enviame|mandame|pasame|me (puedes|podrias|puede|podria) (hacer|enviar|mandar|" +
                    "pasar|prestar)|necesito que me (hagas|envies|mandes|pases|prestes)|" +
                    "transfiere|ingresa|presta(me)?)[^.?!]{0,30}" +
                    "(bizum|transferencia|dinero|\\d+ ?(€|euros|eur)|pago)"
            )
        ),
        2,
        "Te pide dinero (por Bizum o transferencia).",
        "Antes de mandar dinero a alguien que te lo pide por mensaje, llámale a su número de siempre."
    ),
    Senal(
        "llamar_numero",
        listOf(
            re(
                "(llam[ae]|llamar|contact[ae]|ponte en contacto|pongase en contacto)" +
                    "[^.]{0,30}(al|a este|este|nuestro|el) (numero|telefono|\\+?\\d{3})"
            ),
            re(
                "(cargo|compra|fraude|operacion|movimiento|transferencia|bloque|incidencia|seguridad)"
            )
        ),
        2,
        "Te pide que llames a un número que viene en el mensaje. Al otro lado estaría " +
            "el estafador haciéndose pasar por tu banco.",
        "Llama solo al número que aparece en tu tarjeta o en la web oficial, nunca al del mensaje."
    ),
    Senal(
        "pago_pequeno",
        listOf(
            re("\\b[0-4][,.]\\d{2} ?(€|eur)"),
            re("(pag|abon|tasa|coste|importe|cargo)")
        ),
        1,
        "Pide un pago pequeño (como 1,99 €). Lo que buscan de verdad son los datos de tu tarjeta."
    ),
    Senal(
        "urgencia",
        listOf(
            re(
                "(urgente|inmediatamente|de inmediato|cuanto antes|lo antes posible|" +
                    "en (las )?(proximas )?\\d+ ?(horas|h)\\b|en 24 ?h|hoy mismo|ultimo aviso|" +
                    "aviso final|ultima oportunidad|antes de (que )?(sea tarde|medianoche)|" +
                    "plazo (de|maximo)|caduca(ra)? (hoy|manana|en)|" +
                    "evitar (la )?(suspension|cancelacion|bloqueo))"
            )
        ),
        1,
        "Mete prisa para que no te pares a pensar."
    ),
    Senal(
        "saludo_generico",
        listOf(
            re(
                "^(\\S+ )?(estimad[oa]s? (cliente|usuario|senor|sr|titular)|" +
                    "querid[oa] (cliente|usuario)|hola cliente|apreciad[oa] cliente|dear customer)"
            )
        ),
        1,
        "Empieza con un saludo genérico («Estimado cliente»): no sabe ni cómo te llamas."
    )
)

/**
 * Example: "  Mamá,\n  ÑOÑO " becomes "mama, nono": the text is lowercased, the accents are
 * dropped, the leading whitespace disappears and the inner run becomes one space.
 */
fun normalizar(texto: String): String {
    var t = texto.lowercase(Locale.ROOT)
    // NFD splits an accented letter into its base letter plus a combining mark, and the loop drops
    // the mark. So "ñ" becomes "n" and "contraseña" becomes "contrasena", which is the spelling
    // the patterns use.
    t = Normalizer.normalize(t, Normalizer.Form.NFD)
    val sb = StringBuilder(t.length)
    var espacioPendiente = false
    for (ch in t) {
        when {
            // Combining marks are skipped without touching the pending-space flag, so a mark
            // between two spaces cannot produce a double space.
            Character.getType(ch) == Character.NON_SPACING_MARK.toInt() -> {}
            ch.isWhitespace() -> {
                // Whitespace only sets a flag. One space is written just before the next visible
                // character, so runs collapse to a single space. Whitespace before the first
                // character and after the last one never reaches the output.
                if (sb.isNotEmpty()) espacioPendiente = true
            }
            else -> {
                if (espacioPendiente) {
                    sb.append(' ')
                    espacioPendiente = false
                }
                sb.append(ch)
            }
        }
    }
    return sb.toString().trim()
}

private fun conEsquema(s: String): String =
    if (s.lowercase(Locale.ROOT).startsWith("http://") ||
        s.lowercase(Locale.ROOT).startsWith("https://")
    ) {
        s
    } else {
        "http://$s"
    }

fun hostDe(raw: String): String {
    val direccion = partirDireccion(conEsquema(raw)) ?: return ""
    return direccion.host.lowercase(Locale.ROOT).trim('[', ']').removeSuffix(".").removePrefix("www.")
}

@Suppress("CyclomaticComplexMethod", "NestedBlockDepth", "LoopWithTooManyJumpStatements")
fun desenvolverURL(raw: String): String {
    // The host is computed on the trimmed text, but every early return hands back raw exactly as
    // received.
    val crudo = raw.trim()
    val host = hostDe(crudo)
    if (host.isEmpty()) return raw
    val q = crudo.indexOf('?')
    if (q < 0) return raw
    // The query is everything after the first '?', with any fragment dropped.
    val query = crudo.substring(q + 1).substringBefore('#')

    if (host == "safelinks.protection.outlook.com" ||
        host.endsWith(".safelinks.protection.outlook.com") ||
        host == "safelinks.protection.office365.us"
    ) {
        desenvolverURLParam(query, "url")?.trim()?.let {
            if (it.startsWith("http://", true) || it.startsWith("https://", true)) return it
        }
    }

    if (host == "urldefense.proofpoint.com" ||
        host.endsWith(".urldefense.proofpoint.com")
    ) {
        // Proofpoint links carry the target in "u". That value has already been URL-decoded once
        // by desenvolverURLParam and is decoded again here after its own substitutions.
        val r = desenvolverURLParam(query, "u")?.trim()
        if (r != null) {
            val decodificada = try {
                val res = r.replace('_', '/')
                URLDecoder.decode(Regex("-([0-9A-Fa-f]{2})").replace(res, "%\$1"), "UTF-8")
            } catch (_: Exception) {
                null
            }
            if (decodificada != null &&
                (decodificada.startsWith("http://", true) || decodificada.startsWith("https://", true))
            ) {
                return decodificada
            }
        }
    }

    return raw
}

private fun desenvolverURLParam(texto: String, nombre: String): String? {
    for (par in texto.split('&')) {
        val eq = par.indexOf('=')
        if (eq <= 0) continue
        if (par.substring(0, eq).equals(nombre, ignoreCase = true)) {
            return try {
                URLDecoder.decode(par.substring(eq + 1), "UTF-8")
            } catch (_: Exception) {
                null
            }
        }
    }
    return null
}

/**
 * Compares dominioPropio's result, not the full host, with the fixed tracker set. revisarEnlaces
 * uses this only for authenticated mail, so tracked links are not taken as foreign to a mentioned
 * brand.
 */
fun esRastreadorCorreo(host: String): Boolean = dominioPropio(host) in rastreadoresCorreo

/**
 * Input is trimmed, lowercased and stripped of a trailing dot, and an empty result is never
 * webmail. A domain counts if either the full name or its dominioPropio base is in the set, or if
 * the base begins with one of the listed labels, whatever its ending.
 */
fun esWebmailPublico(dom: String): Boolean {
    val d = dom.trim().lowercase(Locale.ROOT).removeSuffix(".")
    if (d.isEmpty()) return false
    val base = dominioPropio(d)
    return d in webmailsPublicos || base in webmailsPublicos ||
        base.startsWith("outlook.") || base.startsWith("hotmail.") ||
        base.startsWith("live.") || base.startsWith("yahoo.") ||
        base.startsWith("gmx.")
}

/**
 * Returns false as soon as either host is public webmail, because a shared mailbox domain cannot
 * tie a sender to a brand. Otherwise both hosts must resolve through marcaLegitima to brands with
 * the same nombre; a null on either side gives false.
 */
fun mismaMarca(h1: String, h2: String): Boolean {
    if (esWebmailPublico(h1) || esWebmailPublico(h2)) return false
    val a = marcaLegitima(h1)
    val b = marcaLegitima(h2)
    return a != null && b != null && a.nombre == b.nombre
}

// Every pattern must match; in long texts each one also needs a match within `ventana` characters of a match of the first.
private fun coincideCerca(texto: String, regs: List<Regex>, ventana: Int = 260): Boolean {
    // An empty pattern list never matches.
    if (regs.isEmpty()) return false
    // A single pattern is a plain search with no distance rule.
    if (regs.size == 1) return regs[0].containsMatchIn(texto)
    // Only the first 30 matches of each pattern are kept. This bounds the pairing work to 30 by 30
    // per extra pattern, and a match past the 30th is never considered.
    val primeros = regs[0].findAll(texto).take(30).map { it.range }.toList()
    if (primeros.isEmpty()) return false
    // When the whole text is no longer than the window (260 by default), any two matches are
    // within reach, so finding each pattern anywhere is enough.
    if (texto.length <= ventana) {
        return regs.drop(1).all { it.containsMatchIn(texto) }
    }
    val otros = regs.drop(1).map { r -> r.findAll(texto).take(30).map { it.range }.toList() }
    // A pattern with no match at all fails the signal without any pairing.
    if (otros.any { it.isEmpty() }) return false
    return primeros.any { rango ->
        otros.all { lista ->
            lista.any { otro ->
                val gap = if (rango.first > otro.last) rango.first - otro.last else otro.first - rango.last
                gap <= ventana
            }
        }
    }
}

private val reURLCompleta = Regex("(?i)\\bhttps?://[^\\s<>\"']+")

/**
 * Group 1 is a bare domain: one or more labels of 1 to 63 letters, digits or hyphens, with no
 * hyphen at either end, followed by a 2–24 letter ending or an xn-- label. The lookbehind rejects
 * a domain preceded by a letter, digit, '@', '.', '/' or '-'. That skips the domain part of an
 * e-mail address and pieces of longer hosts or paths. Group 2 is an optional path.
 */
private val reDominio = Regex(
    "(?i)(?<![\\p{L}\\p{N}@./-])((?:[\\p{L}\\p{N}](?:[\\p{L}\\p{N}-]{0,61}[\\p{L}\\p{N}])?\\.)+" +
        "(?:[a-z]{2,24}|xn--[a-z0-9-]{1,59}))(?![\\p{L}\\p{N}@-])(/[^\\s<>\"']*)?"
)

/**
 * A bare domain without a scheme counts as a link only when the ending returned by tld is in this
 * set or is punycode. So "archivo.txt" is not reported, because "txt" is absent.
 */
val tldSueltos = setOf(
    "com", "es", "net", "org", "eu", "info", "biz", "io", "co", "me", "app", "dev", "cc", "tv", "ws",
    "online", "site", "shop", "store", "top", "xyz", "click", "link", "live", "club", "vip", "gg", "ly",
    "uk", "de", "fr", "it", "pt", "nl", "be", "ch", "at", "ie", "pl", "ru", "cn", "us", "mx", "ar", "br"
)

/**
 * Entries are compared with dominioPropio results, so subdomains of a listed tracker match too.
 */
private val rastreadoresCorreo: Set<String> = setOf(
    "sendgrid.net", "list-manage.com", "mailchimp.com", "awstrack.me", "mandrillapp.com",
    "hubspotlinks.com", "mailgun.org", "brevo.com", "sendinblue.com", "mailjet.com", "",
    "exacttarget.com", "pardot.com", "klclick.com", "createsend.com", "cmail19.com", "cmail20.com",
    "rs6.net", "", "", "", "clickdimensions.com"
)

private val webmailsPublicos: Set<String> = setOf(
    "gmail.com", "googlemail.com", "icloud.com", "", "", "proton.me", "protonmail.com", "",
    "ymail.com", "", "zohomail.eu", "telefonica.net", "movistar.es"
)

/**
 * Unlike the tracker and webmail sets, this set is checked against the full host from hostDe. A
 * subdomain of a listed shortener therefore does not match it.
 */
private val acortadores: Set<String> = setOf(
    "bit.ly", "bitly.com", "tinyurl.com",
    "t.co", "goo.gl", "ow.ly", "is.gd", "v.gd", "buff.ly", "rebrand.ly", "cutt.ly", "shorturl.at", "t.ly",
    "rb.gy", "tiny.cc", "bl.ink", "s.id", "lnkd.in", "shorte.st", "adf.ly", "short.io", "qrco.de", "x.gd",
    "u.to", "clck.ru", "tiny.one", "urlz.fr", "soo.gd", "y2u.be", "surl.li", "did.li", "acortar.link", "2u.pw"
)

// Una marca sin nombre (entrada en blanco) no se busca en el texto.
private val marcasTexto: List<MarcaTexto> = Marcas.filter { it.nombre.isNotEmpty() }.map { m ->
    val cs = m.texto.ifEmpty { listOf(m.nombre) }
    // A brand is matched case-sensitively when any of its text forms is all capitals and contains
    // letters, or is "Orange" or "Correos", whose lowercase forms are ordinary words. Other brands
    // match ignoring case.
    val sensible = cs.any {
        (it == it.uppercase(Locale.ROOT) && it != it.lowercase(Locale.ROOT)) ||
            it == "Orange" || it == "Correos"
    }
    // Each form is regex-escaped, so dots or plus signs in a name are literal, and the alternation
    // is bounded by \b on both sides.
    val patron = "\\b(" + cs.joinToString("|") { Regex.escape(it) } + ")\\b"
    MarcaTexto(m, if (sensible) Regex(patron) else Regex(patron, RegexOption.IGNORE_CASE), sensible)
}

fun extraerEnlaces(texto: String): List<String> {
    val resultado = ArrayList<String>()
    val vistos = HashSet<String>()
    for ((_, u) in tramosEnlaces(texto)) {
        val clave = u.lowercase(Locale.ROOT).removePrefix("https://").removePrefix("http://")
            .removeSuffix("/")
        if (vistos.add(clave)) resultado.add(u)
    }
    return resultado.take(40)
}

fun tramosEnlaces(texto: String): List<Pair<IntRange, String>> {
    val resultado = ArrayList<Pair<IntRange, String>>()
    // Characters covered by a full URL are marked so the bare-domain pass does not report that
    // URL's host a second time.
    val ocupado = BooleanArray(texto.length)

    fun añadir(inicio: Int, u: String) {
        val limpio = limpiarFinal(u)
        if (limpio.isEmpty()) return
        // The range covers the cleaned text only, so trailing punctuation is outside it.
        resultado.add(inicio until inicio + limpio.length to limpio)
    }

    for (m in reURLCompleta.findAll(texto)) {
        añadir(m.range.first, m.value)
        for (i in m.range) ocupado[i] = true
    }
    for (m in reDominio.findAll(texto)) {
        val g1 = m.groups[1] ?: continue
        // Only the domain's first character is tested; a bare domain starting inside a full URL is
        // skipped.
        if (ocupado[g1.range.first]) continue
        // The span ends at the end of the path when there is one, otherwise at the end of the
        // domain.
        val fin = m.groups[2]?.range?.last ?: g1.range.last
        val dom = g1.value.lowercase(Locale.ROOT)
        if (tld(dom) !in tldSueltos && !tld(dom).startsWith("xn--")) continue
        // Domains shorter than 5 characters, such as "a.es", are dropped.
        if (dom.length < 5) continue
        añadir(g1.range.first, texto.substring(g1.range.first, fin + 1))
    }
    // Full URLs and bare domains were found in two passes, so sorting restores text order before
    // the cap of 80.
    return resultado.sortedBy { it.first.first }.take(80)
}

private fun limpiarFinal(s: String): String {
    var fin = s.length
    // Trailing closing punctuation, quotes and brackets are removed repeatedly, so "banco.es/x)."
    // becomes "banco.es/x". If nothing is left, añadir skips the item.
    while (fin > 0 && s[fin - 1] in ".,;:!?)]}>'\"»”’…") fin -= 1
    return s.substring(0, fin)
}

/**
 * Runs the whole message analysis on the given text and returns the first checked link. It returns
 * null when no link was found or every link was skipped for having no host. Text signals are still
 * scored but then discarded.
 */
fun revisarEnlace(raw: String, listas: Listas? = null): Enlace? =
    analizarMensaje(raw, listas).enlaces.firstOrNull()

fun paraAbrir(raw: String): String =
    if (raw.lowercase(Locale.ROOT).startsWith("http://") ||
        raw.lowercase(Locale.ROOT).startsWith("https://")
    ) {
        raw
    } else {
        "https://$raw"
    }

fun marcasMencionadas(original: String, sinTildes: String): List<Marca> =
    marcasTexto.filter { mt ->
        if (mt.sensible) {
            // Case-sensitive brands are searched only in the original text, because the normalized
            // copy is all lowercase and could never match them.
            mt.re.containsMatchIn(original)
        } else {
            // Other brands are also searched in the accent-stripped copy, so an accented spelling
            // in the message still matches an unaccented form.
            mt.re.containsMatchIn(original) || mt.re.containsMatchIn(sinTildes)
        }
    }.map { it.marca }

/**
 * A host belongs to a brand when cuelgaDe accepts it for any of that brand's domains.
 */
private fun esDeMarca(host: String, m: Marca): Boolean = m.dominios.any { cuelgaDe(host, it) }

@Suppress("CyclomaticComplexMethod", "LongMethod", "LongParameterList")
fun analizarMensaje(
    entrada: String,
    listas: Listas? = null,
    esCorreo: Boolean = false,
    cabeceraMarcas: String = "",
    authOk: Boolean = false,
    remitenteMarca: Marca? = null,
    enlacesExtra: List<String> = emptyList()
): Resultado {
    // Everything below, including link extraction and brand search, works on the truncated text.
    val texto = if (entrada.length > MAX_TEXTO) entrada.substring(0, MAX_TEXTO) else entrada
    val a = Analisis()

    val norm = normalizar(texto)
    val senalesHalladas = HashSet<String>()
    for (s in senales) {
        if (coincideCerca(norm, s.todas)) {
            senalesHalladas.add(s.clave)
            val consejo =
                if (s.clave == "pide_dinero" && "hijo_apuros" in senalesHalladas) "" else s.consejo
            a.sumar(s.puntos, s.motivo, consejo)
        }
    }

    // For e-mail, brands are looked for in cabeceraMarcas. The first 250 characters of the body
    // are added only when authentication failed and at least one text signal fired. Otherwise a
    // body that merely names a brand cannot trigger the brand-mismatch penalty.
    val mencionadas = if (esCorreo) {
        val base = if (!authOk && senalesHalladas.isNotEmpty()) {
            cabeceraMarcas + " " + texto.take(250)
        } else {
            cabeceraMarcas
        }
        marcasMencionadas(base, normalizar(base))
    } else {
        marcasMencionadas(texto, norm)
    }

    // Extra links go first and are merged with the ones found in the text. They are deduplicated
    // with the same key as extraerEnlaces, with blank entries ignored, and stop at 200. Without
    // extras, extraerEnlaces' cap of 40 applies.
    val crudos = if (enlacesExtra.isNotEmpty()) {
        val vistos = HashSet<String>()
        val fusion = ArrayList<String>()
        for (raw in enlacesExtra + extraerEnlaces(texto)) {
            val u = raw.trim()
            if (u.isEmpty()) continue
            val cl = u.lowercase(Locale.ROOT).removePrefix("https://").removePrefix("http://")
                .removeSuffix("/")
            if (!vistos.add(cl)) continue
            fusion.add(u)
            if (fusion.size >= 200) break
        }
        fusion
    } else {
        extraerEnlaces(texto)
    }
    val (enlaces, intentos) = revisarEnlaces(a, crudos, mencionadas, listas, authOk, remitenteMarca)

    if (enlaces.isNotEmpty() && !a.fuertes) {
        // When every link is official and a.fuertes is false, 2 points are removed, never going
        // below 0. Example: 3 points from signals with only official links drops to 1, giving
        // SIN_SENALES.
        if (enlaces.all { it.estado == "oficial" }) a.puntos = maxOf(0, a.puntos - 2)
    }

    // An authenticated e-mail with no a.fuertes and no link penalties (intentos == 0) loses one
    // more point, provided it has any.
    if (esCorreo && authOk && !a.fuertes && intentos == 0 && a.puntos > 0) a.puntos -= 1

    val veredicto = when {
        // Example: 4 points with a.fuertes set gives ESTAFA, while 4 points without it gives
        // SOSPECHOSO; 1 point or fewer gives SIN_SENALES.
        a.puntos >= 5 || (a.fuertes && a.puntos >= 4) -> Veredicto.ESTAFA
        a.puntos >= 2 -> Veredicto.SOSPECHOSO
        else -> Veredicto.SIN_SENALES
    }

    // sortedByDescending is stable, so reasons with equal points keep the order in which they were
    // added.
    val motivosOrdenados = a.motivos.sortedByDescending { it.puntos }
    val (titulo, resumen) = titulos(veredicto, enlaces.isNotEmpty())

    return Resultado(
        veredicto,
        titulo,
        resumen,
        a.puntos,
        motivosOrdenados,
        enlaces,
        consejos(veredicto, a.consejos, enlaces.isNotEmpty())
    )
}

/**
 * Only the SIN_SENALES summary changes with whether links were found.
 */
private fun titulos(v: Veredicto, hayEnlaces: Boolean): Pair<String, String> = when (v) {
    Veredicto.ESTAFA ->
        "Es una estafa" to
            ("Este mensaje tiene las señales claras de un timo. " +
                "No pulses los enlaces, no contestes y no des ningún dato.")
    Veredicto.SOSPECHOSO ->
        "Cuidado: parece una estafa" to
            ("Este mensaje tiene señales típicas de los timos. " +
                "Mejor no uses sus enlaces ni sus teléfonos.")
    Veredicto.SIN_SENALES ->
        "No vemos señales de estafa" to
            (if (hayEnlaces) {
                "No hemos encontrado nada sospechoso en el texto ni en los enlaces. " +
                    "Aun así, desconfía si te piden dinero, claves o códigos."
            } else {
                "No hemos encontrado nada sospechoso. " +
                    "Aun así, desconfía si te piden dinero, claves o códigos."
            })
}

/**
 * The order is the verdict-specific line first, then the advice gathered from signals, then, for
 * any verdict other than SIN_SENALES, the line on what to do after clicking or paying. The list is
 * passed to unicos with a limit of 5.
 */
private fun consejos(v: Veredicto, propios: List<String>, hayEnlaces: Boolean): List<String> {
    val out = ArrayList<String>()
    when (v) {
        Veredicto.ESTAFA -> out.add(
            if (hayEnlaces) {
                "No pulses el enlace, no contestes y no llames a ningún número del mensaje. Bórralo y bloquea al remitente."
            } else {
                "No contestes ni llames a ningún número del mensaje. Bórralo y bloquea al remitente."
            }
        )
        Veredicto.SOSPECHOSO -> out.add(
            "Si dudas, no uses el enlace: entra tú en la app o la web oficial, o llama al número de siempre."
        )
        Veredicto.SIN_SENALES -> {}
    }
    out.addAll(propios)
    if (v != Veredicto.SIN_SENALES) {
        out.add(
            "Si ya has pulsado y has metido datos o has pagado: llama ahora a tu banco para bloquear la tarjeta, " +
                "cambia la contraseña y llama al 017 (ayuda gratuita de INCIBE en ciberseguridad)."
        )
    }
    return unicos(out, 5)
}

/**
 * Turns a list category code into a sentence. Any code other than the four handled gets the
 * generic text.
 */
private fun textoCategoria(cat: String): String = when (cat) {
    "phishing" ->
        "Web de phishing: imita a un banco, una tienda o un servicio para robar contraseñas o tarjetas."
    "estafa" -> "Web marcada como estafa (tienda falsa o fraude)."
    "usuario" -> "Web que has bloqueado tú en Vigía."
    "malware" -> "Web que reparte virus o programas maliciosos."
    else -> "Web marcada como peligrosa."
}

@Suppress("CyclomaticComplexMethod", "ComplexMethod", "ReturnCount", "CyclicComplexity", "LongParameterList")
private fun revisarEnlaces(
    a: Analisis,
    crudos: List<String>,
    marcas: List<Marca>,
    listas: Listas?,
    authOk: Boolean,
    remitenteMarca: Marca?
): Pair<List<Enlace>, Int> {
    // Returns the checked links and intentos, the total points added by link checks.
    // analizarMensaje uses intentos to decide whether an authenticated e-mail earns the extra
    // one-point reduction.
    val enlaces = ArrayList<Enlace>()
    val hosts = ArrayList<String>()
    val vistos = HashSet<String>()
    var intentos = 0

    // Link penalties stop adding up once they reach 10 points.
    fun sumar(puntos: Int, motivo: String) {
        // The cap is checked before adding, so the total can go past 10. Example: with 8 points so
        // far, a listed link adds 10 to reach 18, and every later link penalty is ignored.
        if (intentos >= 10) return
        intentos += puntos
        a.sumar(puntos, motivo, "")
    }

    for (crudo in crudos) {
        // The redirector is unwrapped first so the real target is the one judged and shown.
        val resuelto = desenvolverURL(crudo)
        val url = conEsquema(resuelto)
        val host = hostDe(resuelto)
        if (host.isEmpty() || !vistos.add(url.lowercase(Locale.ROOT))) continue

        val analisis = analizarDireccion(url)
        // When analizarDireccion returns an empty dominio, the displayed name falls back to the
        // host.
        val mostrado = analisis.dominio.ifEmpty { host }

        val lr = listas?.buscar(url)
        // A list hit overrides every other check: 10 points, state "peligroso" and a description
        // naming the list file when one is known.
        if (lr != null) {
            val (cat, archivo) = lr
            val base = textoCategoria(cat)
            val fuente = if (archivo.isNotEmpty()) " (lista: $archivo)" else ""
            sumar(
                10,
                "El enlace $mostrado está en las listas de webs peligrosas: " +
                    base.replaceFirstChar { it.lowercase(Locale.ROOT) }
            )
            enlaces.add(Enlace(resuelto, mostrado, "peligroso", base + fuente))
            // hosts is appended together with enlaces on every path, so hosts[i] is always the
            // host of enlaces[i]. The brand loop below depends on that alignment.
            hosts.add(host)
            continue
        }

        var estado = "desconocido"
        val motivo: String
        // The first matching branch decides, in this order: numeric address, lookalike ("aviso"),
        // shortener, legitimate brand, "sospecha", rare ending, and finally the default. So a
        // shortener is never checked for a rare ending, and a legitimate host takes priority over
        // "sospecha".
        when {
            analisis.ip -> {
                estado = "sospechoso"
                sumar(
                    3,
                    "Un enlace lleva a una dirección numérica ($host), no a una web con nombre. " +
                        "Las empresas de verdad no lo hacen."
                )
                motivo = "Lleva a una dirección numérica en vez de a una web con nombre."
            }
            analisis.nivel == "aviso" -> {
                estado = "sospechoso"
                sumar(4, "El enlace imita a otra web: ${analisis.motivos[0]}")
                motivo = analisis.motivos[0]
            }
            host in acortadores -> {
                estado = "sospechoso"
                sumar(
                    2,
                    "Usa un acortador de enlaces ($host) que esconde adónde lleva de verdad."
                )
                motivo = "Es un acortador: esconde adónde lleva de verdad."
            }
            analisis.legitima != null -> {
                estado = "oficial"
                motivo = "Es una web de verdad de ${analisis.legitima.nombre}."
            }
            analisis.nivel == "sospecha" -> {
                // A "sospecha" link adds no points when the mail is authenticated and its brand is
                // the sender's own brand.
                if (authOk && remitenteMarca != null && analisis.marca == remitenteMarca.nombre) {
                    estado = "desconocido"
                    motivo = "No está en ninguna lista de webs peligrosas, pero eso no garantiza que sea de fiar."
                } else {
                    estado = "sospechoso"
                    sumar(2, analisis.motivos[0])
                    motivo = analisis.motivos[0]
                }
            }
            // A rare ending adds 1 point, but the link stays "desconocido" rather than
            // "sospechoso".
            tld(mostrado) in tldRaros -> {
                estado = "desconocido"
                sumar(
                    1,
                    "El enlace usa una terminación (.${tld(mostrado)}) muy usada en webs falsas."
                )
                motivo = "La terminación .${tld(mostrado)} se usa mucho en webs falsas."
            }
            else -> {
                estado = "desconocido"
                motivo =
                    "No está en ninguna lista de webs peligrosas, pero eso no garantiza que sea de fiar."
            }
        }
        enlaces.add(Enlace(resuelto, mostrado, estado, motivo))
        hosts.add(host)
    }

    // A brand named in the text whose links all go elsewhere.
    for (m in marcas) {
        // With no links there is nothing to compare against, so the loop ends.
        if (enlaces.isEmpty()) break
        // A brand is skipped if any link host belongs to it.
        if (hosts.any { esDeMarca(it, m) }) continue
        // This picks the first link that is not official, ignoring mail-tracking hosts when the
        // mail is authenticated.
        val ajeno = enlaces.withIndex().firstOrNull { (i, en) ->
            en.estado != "oficial" && !(authOk && esRastreadorCorreo(hosts[i]))
        }?.value
        // yaDicho avoids a second reason for a brand that an earlier reason already named.
        if (ajeno == null || yaDicho(a, m.nombre)) continue
        sumar(3, "El mensaje habla de " + m.nombre + ", pero el enlace lleva a " + ajeno.dominio + ", que no es de " + m.nombre + ".")
        // At most one brand-mismatch penalty of 3 points is added per message.
        break
    }

    return enlaces to intentos
}

/**
 * Checks whether any reason text contains "nombre de " or "habla de " followed by the brand name.
 * The second phrase matches the wording used by the brand-mismatch reason in revisarEnlaces.
 */
private fun yaDicho(a: Analisis, marca: String): Boolean =
    a.motivos.any { "nombre de $marca" in it.texto || ("habla de " + marca) in it.texto }
