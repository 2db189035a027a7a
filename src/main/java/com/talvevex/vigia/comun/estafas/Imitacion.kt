/*
 * Decides whether a web address imitates a watched brand, through analizarDireccion. It splits the
 * address with partirDireccion and stops early for non-web schemes, IP hosts, single-label hosts
 * and hosts under a brand's own domains. Otherwise it compares the host with every entry of
 * Marcas. The comparisons use the own domain from dominioPropio (which consults sufijosDobles and
 * alojamientos), punycode decoding, the esqueleto letter folding and cercano near-misses. Findings
 * raise a shared level, brand and reason list through the local subir helper, and the result is an
 * Imitacion with at most three distinct reasons.
 */
package com.talvevex.vigia.comun.estafas

import java.net.IDN

/**
 * Result of analizarDireccion. ip is set only for IP hosts, and legitima only when the host lies
 * under one of a brand's own domains. dominio carries the bare IP or the own domain once the
 * analysis gets that far.
 */
data class Imitacion(
    val nivel: String,
    val marca: String = "",
    val motivos: List<String> = emptyList(),
    val dominio: String = "",
    val legitima: Marca? = null,
    val ip: Boolean = false
)

/** Marcas vigiladas. d = los dominios REALES de cada marca. */
internal val Marcas: List<Marca> = listOf(
    Marca("PayPal", listOf("paypal"), listOf("paypal.com", "paypal.me", "paypalobjects.com", "paypal-community.com")),
    Marca("Banco Santander", listOf("santander"), listOf("santander.com", "bancosantander.es", "santander.es", "santanderconsumer.es"), listOf("santander")),
    Marca("", listOf(""), listOf("", "", "")),
    Marca("CaixaBank", listOf("caixabank", "lacaixa", "imaginbank"), listOf("caixabank.es", "caixabank.com", "lacaixa.es", "lacaixa.org", "fundacionlacaixa.org", "caixaforum.org", "caixabanktech.com", "imaginbank.com", "imagin.com"), listOf("caixabank", "la caixa", "imaginbank")),
    Marca("Banco Sabadell", listOf("sabadell", "bancsabadell"), listOf("bancsabadell.com", "sabadell.com", "bancosabadell.com"), listOf("sabadell")),
    Marca("Bankinter", listOf("bankinter"), listOf("bankinter.com", "bankinter.es")),
    Marca("", listOf(""), listOf("", "", ""), listOf("")),
    Marca("Unicaja", listOf("unicaja"), listOf("unicajabanco.es", "unicaja.es")),
    Marca("Kutxabank", listOf("kutxabank"), listOf("kutxabank.es", "kutxabank.com")),
    Marca("Abanca", listOf("abanca"), listOf("abanca.com", "abanca.es")),
    Marca("Ibercaja", listOf("ibercaja"), listOf("ibercaja.es", "ibercaja.com")),
    Marca("Openbank", listOf("openbank"), listOf("openbank.es", "openbank.com")),
    Marca("Cajamar", listOf("cajamar"), listOf("cajamar.es", "grupocooperativocajamar.es")),
    Marca("Bizum", listOf("bizum"), listOf("bizum.es")),
    Marca("Correos", listOf("correos"), listOf("correos.es", "correos.com", "correosexpress.com"), listOf("Correos", "CORREOS")),
    Marca("Agencia Tributaria", listOf("agenciatributaria", "aeat"), listOf("agenciatributaria.gob.es", "agenciatributaria.es"), listOf("agencia tributaria", "hacienda", "aeat")),
    Marca("Seguridad Social", listOf("seg-social", "segsocial", "seguridadsocial"), listOf("seg-social.es", "")),
    Marca("", listOf(""), listOf("", ""), listOf("", "tráfico")),
    Marca("Microsoft", listOf("microsoft", "office365", "outlook", "onedrive", "sharepoint", "hotmail"), listOf("microsoft.com", "microsoft.es", "microsoftemail.com", "microsoftsupport.com", "", "", "live.es", "live.fr", "live.de", "", "office.com", "office365.com", "microsoftonline.com", "outlook.com", "outlook.es", "outlook.fr", "outlook.de", "outlook.it", "outlook.co.uk", "hotmail.com", "hotmail.es", "hotmail.fr", "hotmail.de", "hotmail.it", "hotmail.co.uk", "", "azure.com", "", "microsoft365.com", "skype.com", ""), listOf("microsoft", "office 365", "outlook", "onedrive")),
    Marca("Google", listOf("google", "gmail"), listOf("google.com", "google.es", "google.fr", "google.de", "google.it", "google.co.uk", "gmail.com", "youtube.com", "", "gstatic.com", "android.com", "withgoogle.com", "", "", "googlegroups.com"), listOf("google", "gmail")),
    Marca("Apple", listOf("apple", "icloud", "appleid"), listOf("apple.com", "icloud.com", "", "apple.news"), listOf("apple", "icloud", "apple id")),
    Marca("Amazon", listOf("amazon"), listOf("amazon.com", "amazon.es", "amazon.co.uk", "amazon.de", "amazon.fr", "amazon.it", "", "media-amazon.com", "amazon.dev", "alexa.com")),
    Marca("Netflix", listOf("netflix"), listOf("netflix.com", "nflxext.com")),
    Marca("Facebook", listOf("facebook"), listOf("facebook.com", "facebook.net", "fb.com", "fb.me", "fbcdn.net", "messenger.com", "meta.com", "m.me")),
    Marca("Instagram", listOf("instagram"), listOf("instagram.com", "cdninstagram.com")),
    Marca("WhatsApp", listOf("whatsapp"), listOf("whatsapp.com", "whatsapp.net", "")),
    Marca("", listOf(""), listOf("", "", ""), listOf("")),
    Marca("SEUR", listOf("seur"), listOf("", "seur.es"), listOf("SEUR")),
    Marca("", listOf(""), listOf("", "", ""), listOf("")),
    Marca("", listOf(""), listOf(""), listOf("")),
    Marca("Movistar", listOf("movistar", "telefonica"), listOf("movistar.es", "movistar.com", "telefonica.es", "telefonica.com"), listOf("movistar", "telefónica")),
    Marca("Vodafone", listOf("vodafone"), listOf("vodafone.es", "vodafone.com")),
    Marca("Orange", listOf("orange"), listOf("orange.es", "orange.com", "orange.fr"), listOf("Orange")),
    Marca("Iberdrola", listOf("iberdrola"), listOf("iberdrola.es", "iberdrola.com")),
    Marca("Endesa", listOf("endesa"), listOf("endesa.com", "endesa.es", "endesaclientes.com", "endesax.com")),
    Marca("Naturgy", listOf("naturgy"), listOf("naturgy.es", "naturgy.com")),
    Marca("Binance", listOf("binance"), listOf("binance.com")),
    Marca("Coinbase", listOf("coinbase"), listOf("coinbase.com")),
    Marca("Steam", listOf("steampowered", "steamcommunity"), listOf("steampowered.com", "steamcommunity.com", "steamstatic.com"), listOf("steam")),
    Marca("Wallapop", listOf("wallapop"), listOf("wallapop.com")),
    Marca("Booking", listOf("booking"), listOf("booking.com"), listOf("booking.com")),
    Marca("Tecnorama", listOf("tecnorama"), listOf("tecnorama.example", "tecnorama-es.example", "tinterored.example", "tintero.example"), listOf("tecnorama", "vigía")),
)

/** Terminaciones de dos partes: el dominio propio incluye una etiqueta más a la izquierda. */
internal val sufijosDobles = setOf(
    "co.uk", "org.uk", "ac.uk", "gov.uk", "com.es", "org.es", "nom.es", "gob.es", "edu.es", "com.mx", "gob.mx",
    "com.ar", "gob.ar", "com.br", "gov.br", "com.co", "gov.co", "com.pe", "gob.pe", "com.ve", "com.uy", "com.ec",
    "com.au", "net.au", "co.nz", "co.jp", "co.za", "co.in", "co.il", "co.kr", "com.tr", "com.cn", "com.hk",
)

/** Plataformas de alojamiento/CDN: el sitio real es el subdominio propio (empresa.github.io), no la plataforma. */
internal val alojamientos = setOf(
    "github.io", "gitlab.io", "pages.dev", "workers.dev", "web.app", "firebaseapp.com", "blogspot.com",
    "blogger.com", "wordpress.com", "", "weebly.com", "wixsite.com", "netlify.app",
    "vercel.app", "herokuapp.com", "azurewebsites.net", "duckdns.org", "ngrok.io", "ngrok-free.app", "r2.dev",
    "appspot.com", "glitch.me", "repl.co", "onrender.com", "", "surge.sh",
    "webflow.io", "framer.website", "square.site", "myshopify.com", "carrd.co", "godaddysites.com",
    "mystrikingly.com", "sites.google.com", "sharepoint.com", "onedrive.com", "windows.net", "googleusercontent.com",
    "googleapis.com", "amazonaws.com",
    "", "docs.google.com", "drive.google.com", "forms.gle",
)

/** Terminaciones que usan mucho los imitadores: con el nombre de una marca, ya es sospecha. */
internal val tldRaros = setOf(
    "", "top", "", "click", "buzz", "", "", "rest", "", "monster", "quest",
    "cyou", "bond", "", "", "", "", "", "zip", "", "support", "live", "online", "site", "shop",
    "info", "link", "work", "", "best", "today", "vip", "cc", "win",
)

/** Letras que se confunden con otras y la letra por la que se cambian. */
private val confusibles = buildMap<Char, String> {
    // Maps every character of s to l, so one call adds one entry per look-alike character. A
    // character listed in two calls keeps the later mapping.
    fun pon(s: String, l: String) = s.forEach { put(it, l) }
    // Characters from other scripts that look like Latin letters fold to that Latin letter.
    pon("аɑα", "a"); pon("вβ", "b"); pon("сϲ", "c")
    pon("ԁ", "d"); pon("еε", "e"); pon("ɡ", "g")
    pon("һ", "h"); pon("іıι", "i"); pon("ј", "j")
    pon("κк", "k"); pon("ӏ", "l"); pon("м", "m")
    pon("ոη", "n"); pon("оοσ", "o"); pon("рρ", "p")
    pon("ԛ", "q"); pon("ѕ", "s"); pon("τт", "t")
    pon("υ", "u"); pon("νѵ", "v"); pon("ѡω", "w")
    pon("хχ", "x")
    // Accented Latin letters fold to their base letter, so "pàypal" compares as "paypal".
    pon("àáâãäåā", "a"); pon("çćč", "c"); pon("èéêëē", "e")
    pon("ìíîïī", "i"); pon("ñń", "n")
    pon("òóôõöø", "o"); pon("ùúûü", "u"); pon("ýÿу", "y")
    pon("śš", "s"); pon("źżž", "z"); pon("ł", "l")
}

/** Pasa cada etiqueta a unicode con IDN; si no se puede, la devuelve tal cual. */
internal fun decodificarPunycode(etiqueta: String): String {
    // Only labels with the ACE prefix "xn--" are punycode, so every other label is returned
    // unchanged without calling IDN.
    if (!etiqueta.startsWith("xn--")) return etiqueta
    // Any exception from IDN.toUnicode, such as malformed punycode, leaves the label as it came,
    // so decoding never aborts the analysis.
    return try { IDN.toUnicode(etiqueta, IDN.ALLOW_UNASSIGNED) } catch (e: Exception) { etiqueta }
}

/**
 * Decodes label by label. The number of labels and the dots stay the same, which lets
 * analizarDireccion compare lengths of the decoded forms.
 */
internal fun decodificarHost(h: String): String = h.split(".").joinToString(".") { decodificarPunycode(it) }

/** Dominio propio de un host. Si el último tramo es un alojamiento (github.io…), se queda con el de debajo. */
internal fun dominioPropio(host: String): String {
    // A host with one or two labels is already its own domain.
    val p = host.split(".")
    if (p.size <= 2) return host
    // Longer platform suffixes are tried first. For "x.sites.google.com", the three-label
    // "sites.google.com" matches and the result is the full host, while "a.b.github.io" matches
    // "github.io" and gives "b.github.io".
    for (i in 3 downTo 2) {
        if (p.size >= i && p.takeLast(i).joinToString(".") in alojamientos) {
            // A host that is exactly the platform domain (p.size == i) is returned whole.
            return if (p.size > i) p.takeLast(i + 1).joinToString(".") else host
        }
    }
    val ult2 = p.takeLast(2).joinToString(".")
    return if (ult2 in sufijosDobles) p.takeLast(3).joinToString(".") else ult2
}

// Un dominio vacío (entrada en blanco de una lista) no cubre nada.
internal fun cuelgaDe(host: String, dominio: String) =
    dominio.isNotEmpty() && (host == dominio || host.endsWith(".$dominio"))
/**
 * True when the host is a platform domain or any subdomain of one.
 */
internal fun esAlojamiento(host: String) = alojamientos.any { cuelgaDe(host, it) }

internal fun marcaLegitima(host: String): Marca? {
    // Runs first, so a site hosted on a shared platform is never reported as a brand's own site.
    if (esAlojamiento(host)) return null
    // Returns the first brand, in list order, with a domain covering the host. When two brands
    // cover it, the order of Marcas decides.
    return Marcas.firstOrNull { m -> m.dominios.any { cuelgaDe(host, it) } }
}

/**
 * Entries are tried in list order at each position and the first match wins, so "rn" is checked
 * before any single-character substitution.
 */
private val reemplazosEsqueleto = listOf(
    "rn" to "m", "vv" to "w", "cl" to "d", "0" to "o", "1" to "l", "|" to "l",
    "3" to "e", "4" to "a", "5" to "s", "7" to "t", "8" to "b", "\$" to "s",
)

/** Esqueleto: cambia letras confusibles y sustituciones (leet) por la letra que imitan. */
internal fun esqueleto(s: String): String {
    // Folding single characters comes before the multi-character pass, so "ѵѵ" first becomes "vv"
    // and then "w".
    val base = s.lowercase().map { confusibles[it] ?: it.toString() }.joinToString("")
    return buildString {
        var i = 0
        while (i < base.length) {
            // Finds the first substitution whose pattern starts exactly at position i. The (null
            // to null) fallback means the character is copied unchanged.
            val (re, por) = reemplazosEsqueleto.firstOrNull { base.startsWith(it.first, i) } ?: (null to null)
            // Advancing by the pattern's length makes the scan left to right without overlaps.
            // "rnicrosoft" becomes "microsoft" because "rn" is consumed as one unit.
            if (re != null) { append(por); i += re.length } else { append(base[i]); i++ }
        }
    }
}

/**
 * Pairs of letters easily mistaken for each other. Their order inside a pair does not matter,
 * because both sides pass through ordenar2.
 */
private val parecidas = listOf("il", "ij", "lt", "o0", "l1", "i1", "mn", "nh", "uv", "vw", "ao", "gq")

/**
 * Puts the two characters in ascending order, so ('l','i') and ('i','l') both give "il".
 */
private fun ordenar2(a: Char, b: Char) = if (a > b) "$b$a" else "$a$b"

/** Dice si una etiqueta es casi otra: una letra parecida cambiada, dos letras vecinas intercambiadas o una letra repetida de más. */
internal fun cercano(a: String, b: String): Boolean {
    // Identical labels are not near-misses, because exact matches are handled separately by the
    // caller.
    if (a == b) return false
    if (a.length == b.length) {
        // Same length: the positions where the two labels differ decide the case.
        val d = a.indices.filter { a[it] != b[it] }
        if (d.size == 1) {
            // A single difference counts only for a listed pair. "paypai" against "paypal" differs
            // in i/l, and "il" is listed, so the result is true.
            val par = ordenar2(a[d[0]], b[d[0]])
            return parecidas.any { ordenar2(it[0], it[1]) == par }
        }
        // Two differences count only when they are adjacent and swapped. "paypla" against "paypal"
        // has 'l' and 'a' exchanged at positions 4 and 5.
        return d.size == 2 && d[1] == d[0] + 1 && a[d[0]] == b[d[1]] && a[d[1]] == b[d[0]]
    }
    // Whichever label is longer is treated as the one with the extra letter.
    val (largo, esperado) = if (b.length > a.length) Pair(b, a) else Pair(a, b)
    // Labels whose lengths differ by more than one are never near-misses.
    if (largo.length != esperado.length + 1) return false
    // The extra letter must be a repeat of a neighbour. "paypall" becomes "paypal" by dropping the
    // last 'l', which equals the letter before it, so the result is true. "paypaxl" gives false
    // even though dropping 'x' yields "paypal".
    return largo.indices.any { i ->
        largo.removeRange(i, i + 1) == esperado &&
            ((i > 0 && largo[i] == largo[i - 1]) || (i + 1 < largo.length && largo[i] == largo[i + 1]))
    }
}

/** La etiqueta que importa de un dominio: la que va justo antes de su terminación real (.com, .co.uk…). */
internal fun etiquetaPrincipal(dominio: String): String {
    // "paypal.co.uk" gives "paypal", "login.paypal.com" gives "paypal", and a single label is
    // returned as it is.
    val p = dominio.split(".")
    if (p.size >= 3 && p.takeLast(2).joinToString(".") in sufijosDobles) return p[p.size - 3]
    if (p.size >= 2) return p[p.size - 2]
    return p[0]
}

/**
 * "mi-seur.info" splits into ["mi", "seur", "info"]. Empty pieces from doubled separators are
 * dropped.
 */
private fun trozos(texto: String) = texto.split('.', '-', '_').filter { it.isNotEmpty() }

/** Si la marca es corta (4 letras o menos), busca un trozo igual; si es larga, basta con que esté dentro. */
private fun contieneMarca(texto: String, token: String): Boolean {
    // A short name must equal a whole piece, so "seur" matches in "seur-envios.com" but not in
    // "masseur.com". A longer name matches as any substring.
    return if (token.length <= 4) trozos(texto).contains(token) else texto.contains(token)
}

/**
 * With no dot, lastIndexOf gives -1 and the whole string is returned.
 */
internal fun tld(dominio: String) = dominio.substring(dominio.lastIndexOf('.') + 1)

/**
 * Checks only the dotted four-number shape. The 0–255 range is checked separately.
 */
private val reIPv4 = Regex("""\d{1,3}(\.\d{1,3}){3}""")
private val reIPv6 = Regex("""[0-9a-fA-F:.]+""")

/** ¿La dirección apunta a una IP en vez de un dominio? */
internal fun esIP(host: String): Boolean {
    // Brackets around an IPv6 literal, kept by partirDireccion, are removed before matching.
    val h = host.trim('[', ']')
    if (reIPv4.matches(h)) return h.split(".").all { it.toInt() <= 255 }
    // Anything without a colon that failed the IPv4 test cannot be IPv6 here.
    if (!h.contains(':')) return false
    // Only the character set is checked: hex digits, colons and dots.
    return reIPv6.matches(h)
}

/** Desgrana una dirección: esquema, usuario (si lo hay) y host (sin puerto). */
internal fun partirDireccion(dir: String): Direccion? {
    // An address with no "://", or with nothing before it, has no scheme and gives null.
    val fEsquema = dir.indexOf("://")
    if (fEsquema <= 0) return null
    val esquema = dir.substring(0, fEsquema).lowercase()
    val resto = dir.substring(fEsquema + 3)
    // The authority ends at the first '/', '?' or '#'.
    val fAuth = resto.indexOfAny(charArrayOf('/', '?', '#'))
    var auth = if (fAuth < 0) resto else resto.substring(0, fAuth)
    val finAuth = auth.lastIndexOf('@')
    var usuario: String? = null
    if (finAuth >= 0) {
        // Only the part before ':' is kept as the user, so "user:pass@" gives "user".
        usuario = auth.substring(0, finAuth).substringBefore(':')
        auth = auth.substring(finAuth + 1)
    }
    // A bracketed IPv6 host keeps its brackets: "[::1]:80" gives "[::1]". Any other host is cut at
    // ':', which drops the port.
    val hostPuerto = if (auth.startsWith("[")) auth.substringBefore("]") + "]" else auth.substringBefore(':')
    if (hostPuerto.isEmpty()) return null
    return Direccion(esquema, usuario, hostPuerto)
}

internal fun analizarDireccion(direccion: String): Imitacion {
    // An address that cannot be split, or whose scheme is not http or https, ends here with no
    // brand, reasons or domain.
    val d = partirDireccion(direccion) ?: return Imitacion("")
    if (d.esquema != "http" && d.esquema != "https") return Imitacion("")
    // Lowercasing and dropping a trailing dot make "PayPal.com." compare equal to "paypal.com".
    val host = d.host.lowercase().removeSuffix(".")
    // IP hosts get no brand checks. The result carries the address without brackets and ip = true.
    if (esIP(host)) return Imitacion("", "", emptyList(), host.trim('[', ']'), ip = true)
    // Single-label hosts such as "localhost" have no domain to compare.
    if ('.' !in host) return Imitacion("")
    val legitima = marcaLegitima(host)
    // A host under a brand's real domain returns that brand as legitima, with no level or reasons.
    if (legitima != null) return Imitacion("", "", emptyList(), dominioPropio(host), legitima)

    // hostUC and propioUC are the decoded forms. When propioUC differs from propio, the own domain
    // contained punycode labels.
    val hostUC = decodificarHost(host)
    val propio = dominioPropio(host)
    val propioUC = decodificarHost(propio)

    var nivel = ""
    var marca: Marca? = null
    val motivos = mutableListOf<String>()

    // Un "aviso" pesa más que una "sospecha", tanto para el nivel como para la marca.
    fun subir(n: String, m: Marca?, frag: String) {
        // An "aviso" always overwrites the level. Any other level is set only while nothing has
        // been recorded yet, so the first "sospecha" stays until an "aviso" arrives.
        if (n == "aviso") nivel = n else if (nivel == "") nivel = n
        // The first brand found is kept, and each later "aviso" that carries a brand replaces it.
        // An "aviso" with no brand, such as the user-info one, leaves the brand as it is.
        if ((marca == null || n == "aviso") && m != null) marca = m
        motivos.add(frag)
    }

    if (d.usuario != null && '.' in d.usuario) {
        subir("aviso", null, "La dirección empieza por «${d.usuario}@», pero en realidad lleva a $host.")
    }

    // Every brand is checked and can add reasons, so reasons may mention several brands. Only the
    // first three distinct reasons are kept at the end.
    for (m in Marcas) {
        // ya marks that the own domain shares a brand domain's main label with an ordinary ending,
        // which skips the name search for that brand.
        var ya = false
        for (dom in m.dominios) {
            val miMarca = etiquetaPrincipal(dom)
            // A brand domain used as the leading part of the host, as in
            // "paypal.com.evil.example", is an "aviso". The break stops checking this brand's
            // other domains.
            if (hostUC.startsWith("$dom.") || hostUC.contains(".$dom.")) {
                if (!cuelgaDe(host, dom)) { subir("aviso", m, "Pone «$dom» al principio, pero la web es en realidad $propio."); break }
            }
            val eti = etiquetaPrincipal(propioUC)
            // Same main label but a different domain. "paypal.top" gets a "sospecha" because "top"
            // is in tldRaros. "paypal.de" sets ya and adds nothing. continue moves on to the
            // brand's next domain.
            if (eti == miMarca) {
                if (propioUC != propio) subir("aviso", m, "$propio se escribe con letras de otro alfabeto para parecer $dom.")
                else if (tld(propioUC) in tldRaros) subir("sospecha", m, "Usa el nombre de ${m.nombre} con una terminación (.${tld(propioUC)}) muy usada en webs falsas.")
                else ya = true
                continue
            }
            // "paypa1.com" folds to the skeleton "paypal", which equals the brand label and gives
            // an "aviso".
            val esq = esqueleto(eti)
            // A skeleton match needs a brand label of at least 4 letters, and a near-miss needs at
            // least 5. "amazzon.com" is caught by cercano against "amazon".
            if (miMarca.length >= 4 && (esq == miMarca || (miMarca.length >= 5 && (cercano(eti, miMarca) || cercano(esq, miMarca))))) {
                subir("aviso", m, "$propio se parece mucho a $dom, pero no es $dom.")
                break
            }
        }

        // The name search is skipped when this brand is already the recorded one or ya is set.
        if ((marca != null && marca == m) || ya) continue
        // Everything before the own domain, including its final dot. For
        // "paypal-login.evil.example" it is "paypal-login.".
        val sub = hostUC.substring(0, maxOf(0, hostUC.length - propioUC.length))
        val fDom = propioUC.indexOf('.')
        // The own domain minus its first label. For "paypal.github.io" it is "github.io", which
        // makes enPlat search the whole own domain on hosting platforms.
        val restoPropio = if (fDom >= 0) propioUC.substring(fDom + 1) else ""
        for (pal in m.titulos) {
            val enDom = contieneMarca(etiquetaPrincipal(propioUC), pal)
            val enSub = contieneMarca(sub, pal)
            val enPlat = restoPropio in alojamientos && contieneMarca(propioUC, pal)
            // A brand name in the main label, in the subdomain part or on a platform site gives a
            // single "sospecha" per brand.
            if (enDom || enSub || enPlat) { subir("sospecha", m, "Usa el nombre de ${m.nombre}, pero no es una web de ${m.nombre}."); break }
        }
    }

    // The brand reported is the one chosen by subir. The reasons are deduplicated and cut to
    // three.
    return Imitacion(nivel, marca?.nombre ?: "", unicos(motivos, 3), propio)
}

/**
 * distinct keeps each string's first occurrence in order, and take then keeps at most n of them.
 */
internal fun unicos(xs: List<String>, n: Int) = xs.distinct().take(n)
