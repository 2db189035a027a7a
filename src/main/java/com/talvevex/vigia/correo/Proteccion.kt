package com.talvevex.vigia.correo

import com.talvevex.vigia.comun.estafas.Gravedad
import com.talvevex.vigia.comun.estafas.Listas
import com.talvevex.vigia.comun.estafas.Veredicto
import com.talvevex.vigia.comun.estafas.analizarDireccion
import com.talvevex.vigia.comun.estafas.analizarMensaje
import com.talvevex.vigia.comun.estafas.desenvolverURL
import com.talvevex.vigia.comun.estafas.dominioPropio
import com.talvevex.vigia.comun.estafas.esRastreadorCorreo
import com.talvevex.vigia.comun.estafas.esWebmailPublico
import com.talvevex.vigia.comun.estafas.marcaLegitima
import com.talvevex.vigia.comun.estafas.marcasMencionadas
import com.talvevex.vigia.comun.estafas.mismaMarca
import com.talvevex.vigia.comun.estafas.tldSueltos

import java.math.BigInteger
import java.text.Normalizer
import java.util.Locale

// Niveles del veredicto del análisis.
const val SEGURO = 0
/**
 * Higher is worse. Motor compares with `> SEGURO` and `== PELIGROSO`, so the order must hold.
 */
const val SOSPECHOSO = 1
const val PELIGROSO = 2

/**
 * Revisa un correo: remitente, autenticación, enlaces, adjuntos y pagos.
 *
 * Aquí se mezclan dos capas:
 *  - reglas locales (IBAN, fraude del CEO, nombres y dominios parecidos, adjuntos)
 *  - y el motor `comun/estafas` para el texto y los enlaces del mensaje.
 */
object Proteccion {

    // ---------- Helpers “contactos” ----------

    fun dominioDe(email: String): String =
        email.trim().lowercase(Locale.ROOT).substringAfterLast('@', "").trim('>', ' ').removeSuffix(".")

    /** Normaliza un nombre para comparar: minúsculas, sin tildes ni signos. */
    fun normalNombre(s: String): String {
        var t = s.trim().trim('"', '\'').lowercase(Locale.ROOT)
        t = Normalizer.normalize(t, Normalizer.Form.NFD)
        val sb = StringBuilder()
        var ultimoEspacio = false
        for (c in t) {
            if (Character.getType(c) == Character.NON_SPACING_MARK.toInt()) continue
            if (c.isLetterOrDigit()) { sb.append(c); ultimoEspacio = false }
            else if (!ultimoEspacio && sb.isNotEmpty()) { sb.append(' '); ultimoEspacio = true }
        }
        return sb.toString().trim()
    }

    // ====================================================================
    // 1) PAGOS: IBAN que cambia + ordenes de transferencia (BEC)
    // ====================================================================

    /** Frases que piden cambiar los datos bancarios (típico del fraude del cambio de cuenta). */
    val frasesCambio = listOf(
        "nueva cuenta", "nuevo iban", "nuevo número de cuenta", "nuevo numero de cuenta",
        "cambio de cuenta", "cambiado de banco", "cambiado de cuenta",
        "cambiado nuestra cuenta", "cambiado nuestros datos bancarios",
        "nuevos datos bancarios", "datos bancarios han cambiado",
        "actualizar los datos bancarios", "actualizar nuestros datos bancarios",
        "cuenta anterior", "antigua cuenta", "no uséis la cuenta",
        "no utilicen la cuenta", "no utilice la cuenta", "ya no está operativa",
        "cuenta bloqueada por auditoría", "new bank account", "updated bank details",
        "change of bank details", "new account details"
    )

    /** Presión: urgencia, secreto y, sobre todo, “no me llames” (el truco del CEO falso). */
    val frasesUrgencia = listOf(
        "transferencia urgente", "pago urgente", "hazlo hoy", "antes de las",
        "lo antes posible", "cuanto antes", "es confidencial", "estrictamente confidencial",
        "con discreción", "no se lo comentes", "no lo comentes",
        "estoy en una reunión", "estoy reunido", "no puedo hablar", "no me llames",
        "no puedo atender llamadas",
        "tarjetas regalo", "tarjeta regalo", "gift card", "tarjetas de google play", "tarjetas de amazon",
        "operación confidencial", "adquisición", "urgent wire", "wire transfer"
    )

    /** Las frases de urgencia más claras: con una palabra fuerte de dinero o un IBAN ya avisan. */
    private val frasesUrgenciaFuerte = listOf(
        "transferencia urgente", "pago urgente", "es confidencial", "estrictamente confidencial",
        "no se lo comentes", "no lo comentes", "no me llames", "no puedo atender llamadas",
        "operación confidencial", "urgent wire", "wire transfer"
    )

    /** Palabras que hablan de dinero (para “cantar” aunque no haya IBAN escrito). */
    private val palabrasDinero = listOf(
        "transferencia", "pago", "pagar", "abonar", "factura", "iban", "cuenta",
        "importe", "€", "euros", "tarjetas regalo"
    )

    /**
     * De estas, basta una junto a una frase de [frasesUrgenciaFuerte] para avisar.
     * Van aparte de [palabrasDinero] porque “factura”, “cuenta” o “importe”
     * aparecen también en correo normal.
     */
    private val palabrasDineroFuerte = listOf(
        "transferencia", "iban", "abonar", "pago urgente", "tarjetas regalo", "gift card", "wire"
    )

    /** Por qué clase de riesgo va cada extensión peligrosa, para ponerlo en castellano. */
    val tiposRiesgo: Map<String, String> = mapOf(
        "exe" to "programa", "scr" to "programa", "com" to "programa", "pif" to "programa",
        "msi" to "instalador", "msix" to "instalador", "appx" to "instalador",
        "bat" to "script", "cmd" to "script", "ps1" to "script", "vbs" to "script",
        "vbe" to "script", "js" to "script", "jse" to "script", "wsf" to "script",
        "wsh" to "script", "hta" to "script", "jar" to "programa Java", "lnk" to "acceso directo",
        "url" to "acceso directo", "iso" to "imagen de disco", "img" to "imagen de disco",
        "vhd" to "imagen de disco", "vhdx" to "imagen de disco",
        "cpl" to "programa", "msc" to "programa", "reg" to "cambio del registro",
        "chm" to "ayuda con código", "html" to "página web", "htm" to "página web",
        "svg" to "imagen con código", "xll" to "complemento de Excel",
        "docm" to "Office con macros", "xlsm" to "Office con macros",
        "pptm" to "Office con macros", "one" to "OneNote",
        "apk" to "app de Android", "apks" to "app de Android",
        "xapk" to "app de Android", "aab" to "app de Android"
    )

    private val graves = setOf(
        "programa", "instalador", "script", "programa Java", "acceso directo",
        "imagen de disco", "app de Android", "cambio del registro", "complemento de Excel"
    )

    /** Extensiones de documento: delante de una extensión de riesgo delatan el truco del doble punto. */
    private val documentos = setOf(
        "pdf", "doc", "docx", "xls", "xlsx", "jpg", "jpeg", "png", "txt", "zip", "rar"
    )

    class Pagos(val nivel: Int, val motivos: List<Motivo>, val ibans: List<String>)

    private fun contiene(texto: String, frases: List<String>): String? =
        frases.firstOrNull { texto.contains(it) }

    /** Validación de IBAN por módulo 97. */
    fun ibanValido(iban: String): Boolean {
        if (iban.length !in 15..34) return false
        val movido = iban.substring(4) + iban.substring(0, 4)
        val digitos = StringBuilder()
        for (c in movido) {
            when (c) {
                in '0'..'9' -> digitos.append(c)
                in 'A'..'Z' -> digitos.append(c - 'A' + 10)
                else -> return false
            }
        }
        return BigInteger(digitos.toString()).mod(BigInteger.valueOf(97)).toInt() == 1
    }

    /** Saca los IBAN válidos de un texto, sin repetidos. */
    fun buscarIbans(texto: String): List<String> {
        val t = texto.uppercase(Locale.ROOT)
        return reIban.findAll(t)
            .map { it.value.replace(" ", "").replace("-", "") }
            .filter { ibanValido(it) }
            .distinct().toList()
    }

    fun tapaIban(iban: String): String =
        if (iban.length >= 8) iban.take(4) + " •••• " + iban.takeLast(4) else iban

    /** Clave de memoria: en webmail público manda el correo exacto (si no, todos comparten dominio). */
    private fun claveIban(email: String, dom: String): String {
        return if (esWebmailPublico(dom)) email.trim().lowercase(Locale.ROOT) else dom
    }

    /**
     * Revisa los pagos: IBAN que cambia, CEO falso y prisa por pagar.
     * Devuelve el nivel, los motivos y los IBAN hallados.
     *
     * Con [aprender], si no hay nada raro, guarda los IBAN de este remitente en [almacen].
     */
    fun pagos(
        nombre: String,
        email: String,
        texto: String,
        contactos: List<Pair<String, String>>, // (nombre, correo) de toda la agenda
        almacen: AlmacenIbans?,
        aprender: Boolean = true
    ): Pagos {
        val m = email.trim().lowercase(Locale.ROOT)
        val dom = dominioDe(m)
        val dominio = claveIban(m, dom)
        val t = texto.lowercase(Locale.ROOT)
        val ibans = buscarIbans(texto)
        var nivel = SEGURO
        val motivos = ArrayList<Motivo>()
        fun agregar(n: Int, txt: String) { nivel = maxOf(nivel, n); motivos.add(Motivo(n, txt)) }

        // A) IBAN que cambia respecto a lo que ya conocemos de este remitente
        val conocidos = almacen?.de(dominio).orEmpty()
        val pide = contiene(t, frasesCambio)
        val nuevos = ibans.filter { it !in conocidos }
        when {
            nuevos.isNotEmpty() && conocidos.isNotEmpty() -> agregar(
                PELIGROSO, "Pide pagar en ${tapaIban(nuevos[0])}, pero ${dominio} siempre te ha dado " +
                    "${tapaIban(conocidos.last())}. Así empieza el fraude del cambio de cuenta."
            )
            pide != null && ibans.isNotEmpty() -> agregar(
                PELIGROSO, "Dice «$pide» y da una cuenta nueva (${tapaIban(ibans[0])}). " +
                    "Los estafadores entran en el correo de un proveedor y cambian el IBAN de sus facturas."
            )
            pide != null -> agregar(SOSPECHOSO, "Habla de cambiar los datos bancarios («$pide»).")
        }

        // B) CEO falso: el nombre suena a un contacto tuyo, pero escribe desde otro correo
        val nn = normalNombre(nombre)
        val coincideContacto = nn.length >= 4 && contactos.any { (nom, correo) ->
            correo.trim().lowercase(Locale.ROOT) == m && normalNombre(nom) == nn
        }
        val suplantado = if (nn.length >= 4 && !coincideContacto) {
            contactos.firstNotNullOfOrNull { (nom, correo) ->
                val c = correo.trim().lowercase(Locale.ROOT)
                if (c.isEmpty() || c == m || normalNombre(nom) != nn) return@firstNotNullOfOrNull null
                // un nombre de una sola palabra en el mismo dominio no basta de prueba
                if (nn.split(' ').size < 2 && dominioDe(c) == dom) return@firstNotNullOfOrNull null
                "$nom ($c)"
            }
        } else null

        val urgencia = contiene(t, frasesUrgencia)
        val huelePago = contiene(t, palabrasDinero) != null || ibans.isNotEmpty()
        when {
            suplantado != null && (huelePago || urgencia != null) -> agregar(
                PELIGROSO, "Firma como $suplantado, pero escribe desde $m, que no es su correo. " +
                    "Pide dinero o prisa: es el fraude del CEO."
            )
            suplantado != null -> agregar(
                SOSPECHOSO, "Usa el nombre de $suplantado, pero escribe desde $m, que no es su correo."
            )
            else -> {
                val urgenciaFuerte = contiene(t, frasesUrgenciaFuerte)
                if (urgenciaFuerte != null && (contiene(t, palabrasDineroFuerte) != null || ibans.isNotEmpty()))
                    agregar(SOSPECHOSO, "Mete prisa o pide secreto («$urgenciaFuerte») para un pago.")
            }
        }

        if (aprender && nivel == SEGURO && dominio.isNotEmpty() && ibans.isNotEmpty() && almacen != null) {
            almacen.aprender(dominio, ibans)
        }
        return Pagos(nivel, motivos, ibans)
    }

    // ====================================================================
    // 2) SUPLANTACIÓN: el nombre enseña una cosa y el correo es otro
    // ====================================================================

    // ---- Parecidos entre dominios (typosquatting, usurpación de nombre) ----

    /** Etiqueta registrable: “es.paypal-soporte.com” → “paypal-soporte”. */
    private fun etiqueta(dominio: String): String = dominioPropio(dominio).substringBefore('.')
    private fun tldDe(dominio: String): String = dominioPropio(dominio).substringAfter('.', "")

    private fun esqueleto(s: String): String =
        s.replace("rn", "m").replace("vv", "w")
            .replace('0', 'o').replace('1', 'l').replace('3', 'e').replace('5', 's')
            .replace('i', 'l').replace("cl", "d")

    private fun distancia(a: String, b: String): Int {
        val dp = IntArray(b.length + 1) { it }
        for (i in 1..a.length) {
            var ant = dp[0]; dp[0] = i
            for (j in 1..b.length) {
                val tmp = dp[j]
                dp[j] = minOf(dp[j] + 1, dp[j - 1] + 1, ant + if (a[i - 1] == b[j - 1]) 0 else 1)
                ant = tmp
            }
        }
        return dp[b.length]
    }

    /**
     * Si [dom] se parece a [conocido] jugando con la frontera de la palabra,
     * con el TLD o con un carácter: typosquatting, combosquatting o copia de TLD.
     * Devuelve el motivo, o null si no se ve parecido.
     */
    fun parecidoA(dom: String, conocido: String): String? {
        val d = dominioPropio(dom)
        val c = dominioPropio(conocido)
        // Vacíos o el mismo dominio: nada que comparar.
        if (d.isEmpty() || c.isEmpty() || d == c) return null
        val ed = etiqueta(d); val ec = etiqueta(c)
        if (ec.length < 4) return null   // nombres cortos: no se comparan

        // 0) La misma secuencia de letras con otra terminación: paypal.es
        if (ed == ec && tldDe(d) != tldDe(c))
            return "$d tiene el mismo nombre que $c, pero con otra terminación (.${tldDe(d)})."
        // 1) Letras que se confunden: paypa1, pay0al…
        if (esqueleto(ed) == esqueleto(ec))
            return "$d se escribe casi igual que $c (cambia letras que se confunden)."
        // 2) Una sola letra de diferencia: paipal
        if (ec.length >= 5 && distancia(ed, ec) == 1)
            return "$d se parece mucho a $c, pero no es $c."
        // 3) El nombre entero colado dentro con guiones: paypal-soporte-clientes
        if (ec.length >= 6 && (ed.startsWith("$ec-") || ed.endsWith("-$ec") || ed == ec))
            return "$d usa el nombre de $c, pero no es $c."
        return null
    }

    data class Autenticacion(
        val spf: String?, val dkim: String?, val dmarc: String?,
        // Dominio de la firma DKIM (header.d o, si no, header.i), si viene.
        val dkimDominio: String? = null,
        // Dominio comprobado por SPF, si viene.
        val spfDominio: String? = null
    )

    /** Saca SPF/DKIM/DMARC de los encabezados Authentication-Results. */
    fun autenticacion(cabecera: String): Autenticacion {
        val lineas = cabecera.lines().map { it.trim() }.filter { it.isNotEmpty() }
        val linea = lineas.firstOrNull() ?: ""
        // Del dmarc buscamos el fallo, no el primero: puede venir uno por cada dominio que lo comprueba.
        val dmarc = Regex("""\bdmarc=([a-z]+)""", RegexOption.IGNORE_CASE).findAll(cabecera)
            .map { it.groupValues[1].lowercase(Locale.ROOT) }.toList()
            .let { it.firstOrNull { v -> v == "fail" } ?: primeroValor(linea, "dmarc") ?: it.firstOrNull() }
        val spf  = primeroValor(linea, "spf") ?: primeroValor(cabecera, "spf")

        // DKIM: el dominio de la firma (header.d, o si no header.i).
        val dkim = primeroValor(linea, "dkim") ?: primeroValor(cabecera, "dkim")
        val bloqueDkim = linea.ifEmpty { cabecera }
        val dkimDom = Regex("""\bheader\.d=([^\s;>"']+)""", RegexOption.IGNORE_CASE).find(bloqueDkim)
            ?.groupValues?.get(1)?.lowercase(Locale.ROOT)?.removeSuffix(".")
            ?: Regex("""\bheader\.i=[^\s;>"']*@([^\s;>"']+)""", RegexOption.IGNORE_CASE).find(bloqueDkim)
                ?.groupValues?.get(1)?.lowercase(Locale.ROOT)?.removeSuffix(".")

        // SPF: el dominio que da la cabecera, solo si parece un dominio.
        val bloqueSpf = linea.ifEmpty { cabecera }
        val spfDom = Regex("""\bsmtp\.mailfrom=([^\s;>"']+)""", RegexOption.IGNORE_CASE)
            .find(bloqueSpf)?.groupValues?.get(1)?.lowercase(Locale.ROOT)
            ?.substringAfterLast('@')?.removeSuffix(".")?.takeIf { '.' in it }

        return Autenticacion(spf, dkim, dmarc, dkimDom, spfDom)
    }

    private fun primeroValor(s: String, clave: String): String? =
        Regex("""\b""" + clave + """=([a-z]+)""", RegexOption.IGNORE_CASE).find(s)?.groupValues?.get(1)?.lowercase(Locale.ROOT)

    /**
     * ¿Hay controles de texto bidi (0x202A–0x202E, isolates 0x2066–0x2069, LRM, RLM o ALM)?
     * Con ellos el nombre de un adjunto puede verse como `informe.pdf` y ser en realidad un ejecutable.
     */
    private fun tieneControlBidi(s: String): Boolean = s.any { c ->
        c.code in 0x202A..0x202E || c.code in 0x2066..0x2069 || c == '\u200E' || c == '\u200F' || c == '\u061C'
    }

    /** Revisa un adjunto por su nombre, su extensión y su tipo real. */
    fun adjunto(a: AdjuntoInfo, deContacto: Boolean): AdjuntoVisto {
        // 0) Truco bidi.
        val nombreLimpio = a.nombre.trim().trimEnd('.', ' ')
        if (tieneControlBidi(nombreLimpio)) {
            return AdjuntoVisto(a.indice, nombreLimpio, PELIGROSO,
                "El nombre lleva un carácter invisible que da la vuelta a las letras para esconder la extensión de verdad.")
        }

        val nombre = nombreLimpio.lowercase(Locale.ROOT)
        val partes = nombre.split('.')
        val ext = if (partes.size > 1) partes.last() else ""
        val riesgo = tiposRiesgo[ext]

        // 1) Doble punto: “factura.pdf.exe”.
        if (riesgo != null && partes.size > 2 && partes[partes.size - 2] in documentos) {
            return AdjuntoVisto(a.indice, nombreLimpio, PELIGROSO,
                "Parece un .${partes[partes.size - 2]}, pero es un $riesgo (.$ext). Es un truco para que lo abras.")
        }
        // 2) Extensión de riesgo grave: si viene de un contacto, baja a aviso.
        if (riesgo != null && riesgo in graves)
            return AdjuntoVisto(a.indice, nombreLimpio, if (deContacto) SOSPECHOSO else PELIGROSO,
                "$riesgo: al abrirlo puede instalar o ejecutar algo. No lo abras si no lo esperabas.")
        if (riesgo != null)
            return AdjuntoVisto(a.indice, nombreLimpio, SOSPECHOSO,
                "Es un archivo de tipo «$riesgo», que puede llevar código. Ábrelo solo si lo esperabas.")

        // 3) Sin extensión de riesgo, pero el tipo real (Content-Type) dice lo contrario.
        val mime = a.tipo.trim().lowercase(Locale.ROOT)
        if (mime in mimesPeligrosos)
            return AdjuntoVisto(a.indice, nombreLimpio, if (deContacto) SOSPECHOSO else PELIGROSO,
                "Por dentro es un programa o script ($mime), aunque el nombre no lo diga.")
        if (mime in mimesSospechosos)
            return AdjuntoVisto(a.indice, nombreLimpio, SOSPECHOSO,
                "Es un archivo que puede llevar código o macros ($mime). Ábrelo solo si lo esperabas.")

        return AdjuntoVisto(a.indice, nombreLimpio, SEGURO, "")
    }

    val mimesPeligrosos = setOf(
        "application/x-msdownload", "application/x-dosexec", "application/x-msdos-program",
        "application/vnd.android.package-archive", "application/x-executable",
        "application/x-sh", "application/x-bat", "application/x-csh", "application/hta",
        "application/java-archive", "application/x-ms-shortcut", "application/x-iso9660-image",
        "application/javascript", "text/javascript", "application/x-javascript"
    )

    val mimesSospechosos = setOf(
        "image/svg+xml", "application/vnd.ms-word.document.macroenabled.12",
        "application/vnd.ms-excel.sheet.macroenabled.12",
        "application/vnd.ms-powerpoint.presentation.macroenabled.12",
        "application/vnd.ms-excel.addin.macroenabled.12"
    )

    // ====================================================================
    // Informe completo (lo que pinta la app): agrega todo y arma el mensaje
    // ====================================================================

    /**
     * Nombres como «Ayuntamiento de Santander» mencionan la ciudad, no el banco:
     * con ellos no cuentan como marca ni Banco Santander ni Banco Sabadell.
     */
    private val toponimosCiudad = Regex(
        """\b(ayuntamiento|diputacion|universidad|municipio|provincia|ciudad|puerto|"""
            + """hospital|colegio|gobierno|camara|diario|museo|teatro|policia|"""
            + """bomberos|mercado|parroquia)\s+de\s+(santander|sabadell)\b"""
    )

    /** Host de una URL, sin usuario, puerto ni punto final. */
    private fun hostDe(u: String): String {
        val s = u.trim().lowercase(Locale.ROOT)
        val h = s.substringAfter("://").substringBefore('/').substringBefore('?').substringBefore('#')
            .substringAfterLast('@')
        return (if (h.startsWith("[")) h.substringBefore(']') + "]" else h.substringBefore(':')).removeSuffix(".")
    }

    /**
     * Si el texto visible de un enlace enseña un dominio y el enlace lleva a otro, devuelve el motivo;
     * si no, null.
     */
    fun enganoso(href: String, visible: String, authOk: Boolean = false, remitenteDominio: String = ""): String? {
        val v = visible.trim().lowercase(Locale.ROOT)
        val encontrado = Regex("""\b([a-z0-9][a-z0-9-]*(?:\.[a-z0-9][a-z0-9-]*)+)""").find(v) ?: return null
        val textoDominio = encontrado.groupValues[1]
        val tld = textoDominio.substringAfterLast('.', "")
        if (tld !in tldSueltos) return null
        val propioTexto = dominioPropio(textoDominio)
        val host = hostDe(desenvolverURL(href))
        val propioHost = dominioPropio(host)
        if (propioHost.isEmpty() || propioTexto == propioHost || '.' !in propioTexto || tld.length < 2
            || mismaMarca(textoDominio, host) || authOk && esRastreadorCorreo(host)) return null
        // Un remitente verificado que enlaza a su propio dominio no engaña, salvo que el texto muestre una marca.
        if (authOk && remitenteDominio.isNotEmpty() && propioHost == dominioPropio(remitenteDominio)
            && marcaLegitima(textoDominio) == null) return null
        return "El enlace dice «$textoDominio», pero en realidad lleva a $propioHost."
    }

    /** Analiza un correo entero y arma el informe. */
    fun analizar(e: Entrada, contactos: List<Pair<String, String>>, listas: Listas?, almacen: AlmacenIbans?): Informe {
        val correo = e.correo.trim().lowercase(Locale.ROOT)
        val dom = dominioDe(correo)
        val motivos = ArrayList<Motivo>()
        var foco = "estafa"
        var nivel = SEGURO
        fun agregar(n: Int, txt: String, tipo: String) {
            if (n > nivel) { nivel = n; foco = tipo }
            motivos.add(Motivo(n, txt))
        }

        val correosContactos = contactos.map { it.second.trim().lowercase(Locale.ROOT) }.toSet()
        val esContacto = correo in correosContactos
        val dominiosConocidos = (correosContactos.map { dominioDe(it) } +
            listOfNotNull(dominioDe(e.miCorreo).ifEmpty { null }))
            .filter { it.isNotEmpty() && !esWebmailPublico(it) }.toSet()

        val aut = autenticacion(e.autenticacion)
        var sello = Sello(SEGURO, if (esContacto) "En tus contactos" else "Remitente nuevo para ti")
        val imitacion = if ('.' in dom) analizarDireccion("https://$dom/") else null
        val legitima = imitacion?.legitima?.takeIf { !esWebmailPublico(dom) }
        val enLista = if ('.' in dom && listas != null) listas.buscar("https://$dom/") else null
        val propio = if ('.' in dom) dominioPropio(dom) else ""

        // La firma o el SPF solo cuentan si son del propio dominio del remitente.
        val dkimAlineado = aut.dkim == "pass" && aut.dkimDominio != null && propio.isNotEmpty()
            && dominioPropio(aut.dkimDominio) == propio
        val spfAlineado = aut.spf == "pass" && aut.spfDominio != null && propio.isNotEmpty()
            && dominioPropio(aut.spfDominio) == propio
        val autOk = aut.dmarc != "fail" && (aut.dmarc == "pass"
            || aut.spf == "pass" && aut.dkim == "pass" && (dkimAlineado || spfAlineado))

        when {
            enLista != null -> {
                agregar(PELIGROSO, "$dom está en las listas de webs peligrosas de Vigía (${enLista.first}).", "remitente")
                sello = Sello(PELIGROSO, "Remitente peligroso")
            }
            legitima != null && (aut.dmarc == "fail" || aut.spf == "fail") -> {
                agregar(PELIGROSO, "Dice venir de ${legitima.nombre} ($dom), pero el servidor de correo no lo confirma " +
                    "(DMARC/SPF fallan): es una falsificación.", "remitente")
                sello = Sello(PELIGROSO, "Falsifica a ${legitima.nombre}")
            }
            legitima != null && autOk -> sello = Sello(SEGURO, "Remitente verificado: ${legitima.nombre}")
            legitima != null -> sello = Sello(if (aut.spf == "softfail") SOSPECHOSO else SEGURO, "Sin verificar (${legitima.nombre})")
            imitacion != null && imitacion.nivel == "aviso" -> {
                val primero = imitacion.motivos.firstOrNull()
                agregar(PELIGROSO, primero ?: "$dom imita a ${imitacion.marca}.", "remitente")
                sello = Sello(PELIGROSO, "Imita a ${imitacion.marca}")
            }
            imitacion != null && imitacion.nivel == "sospecha" -> {
                val primero = imitacion.motivos.firstOrNull()
                agregar(SOSPECHOSO, primero ?: "$dom usa el nombre de ${imitacion.marca}.", "remitente")
                sello = Sello(SOSPECHOSO, "Usa el nombre de ${imitacion.marca}")
            }
        }

        // Dominio parecido al de un contacto tuyo
        if (enLista == null && legitima == null && !esContacto && dom !in dominiosConocidos) {
            for (conocido in dominiosConocidos) {
                val parecido = parecidoA(dom, conocido) ?: continue
                agregar(PELIGROSO, "$parecido Puede ser alguien haciéndose pasar por un contacto tuyo.", "remitente")
                sello = Sello(PELIGROSO, "Imita a ${dominioPropio(conocido)}")
                break
            }
        }

        if (aut.dmarc == "fail" && sello.nivel < PELIGROSO) {
            agregar(SOSPECHOSO, "El servidor de correo no ha podido confirmar que venga de verdad de $dom (DMARC falla).",
                "remitente")
        } else if ((aut.spf == "fail" || aut.spf == "softfail") && aut.dkim != "pass" && sello.nivel < PELIGROSO) {
            agregar(SOSPECHOSO, "El servidor que lo ha enviado no está autorizado por $dom (SPF falla).", "remitente")
        }

        // Un correo escrito en el nombre que no casa con el remitente
        Regex("""[a-z0-9._%+-]+@[a-z0-9.-]+\.[a-z]{2,}""", RegexOption.IGNORE_CASE).find(e.nombre)?.value?.lowercase(Locale.ROOT)?.let { enNombre ->
            if (dominioPropio(dominioDe(enNombre)) != dominioPropio(dom)) {
                agregar(PELIGROSO, "El nombre dice «$enNombre», pero escribe desde $correo.", "remitente")
            }
        }

        // El nombre menciona una marca y el remitente no es suyo
        if (legitima == null && !esContacto && e.nombre.isNotBlank()) {
            val nombreNormal = normalNombre(e.nombre)
            val esToponimo = toponimosCiudad.containsMatchIn(nombreNormal) && !nombreNormal.contains("banco")
            marcasMencionadas(e.nombre, nombreNormal).firstOrNull { marca ->
                !(esToponimo && (marca.nombre == "Banco Santander" || marca.nombre == "Banco Sabadell"))
            }?.let { marca ->
                agregar(PELIGROSO, "Firma como «${e.nombre.trim()}», pero escribe desde $dom, que no es de ${marca.nombre}.", "remitente")
                sello = Sello(PELIGROSO, "Se hace pasar por ${marca.nombre}")
            }
        }

        // Las respuestas van a otro sitio
        e.responderA?.let { responderA ->
            val domResp = dominioDe(responderA)
            if (domResp.isNotEmpty() && dominioPropio(domResp) != dominioPropio(dom)
                && responderA !in correosContactos && !mismaMarca(dom, domResp)) {
                val aWebmail = esWebmailPublico(domResp) && !esWebmailPublico(dom)
                if (!autOk || aWebmail) {
                    agregar(SOSPECHOSO, "Si contestas, la respuesta no va a $correo sino a $responderA.", "remitente")
                }
            }
        }

        // Texto y enlaces por el motor compartido
        val texto = StringBuilder().append(e.asunto).append('\n').append(e.texto.take(48000)).toString()
        val cabeza = e.nombre + " " + e.asunto
        val resultado = analizarMensaje(texto, listas, true, cabeza, autOk, legitima, e.enlaces.map { it.first })
        if (resultado.veredicto != Veredicto.SIN_SENALES || resultado.motivos.any { it.gravedad == Gravedad.ALTA }) {
            val tope = if (resultado.veredicto == Veredicto.ESTAFA) PELIGROSO else SOSPECHOSO
            for (motivo in resultado.motivos.take(4)) {
                agregar(if (motivo.gravedad == Gravedad.ALTA) tope else minOf(tope, SOSPECHOSO), motivo.texto, "estafa")
            }
        }

        // Texto visible de cada enlace (el primero que no esté en blanco)
        val visibles = LinkedHashMap<String, String>()
        for ((href, visible) in e.enlaces) {
            val url = desenvolverURL(href)
            if (url in visibles && (!visibles[url].isNullOrBlank() || visible.isBlank())) continue
            visibles[url] = visible
        }

        val enlaces = resultado.enlaces.map { enlace ->
            val nivelEnlace = when (enlace.estado) { "peligroso" -> PELIGROSO; "sospechoso" -> SOSPECHOSO; else -> SEGURO }
            val etiquetaEnlace = when (enlace.estado) {
                "peligroso" -> "Web peligrosa"
                "sospechoso" -> "Web sospechosa"
                "oficial" -> "Web oficial"
                else -> "Sin señales de peligro"
            }
            EnlaceVisto(enlace.url, enlace.dominio, nivelEnlace, etiquetaEnlace, enlace.detalle,
                visibles[enlace.url] ?: "")
        }.toMutableList()
        for (visto in enlaces.toList()) {
            if (visto.nivel == PELIGROSO) foco = if (nivel <= PELIGROSO) "enlace" else foco
        }

        // Enlaces cuyo texto enseña un dominio y llevan a otro
        for ((href, visible) in e.enlaces) {
            val motivo = enganoso(href, visible, autOk, dom) ?: continue
            val url = desenvolverURL(href)
            agregar(PELIGROSO, motivo, "enlace")
            val pos = enlaces.indexOfFirst { it.url == url || it.url == href }
            val propioHost = dominioPropio(hostDe(url))
            if (pos >= 0) {
                val (urlVisto, dominioVisto) = enlaces[pos]
                enlaces[pos] = enlaces[pos].copy(urlVisto, dominioVisto, 2, "Enlace engañoso", motivo, visible)
            } else {
                enlaces.add(EnlaceVisto(url, propioHost, PELIGROSO, "Enlace engañoso", motivo, visible))
            }
        }

        val adjuntos = e.adjuntos.map { adjunto(it, esContacto) }
        for (visto in adjuntos) {
            if (visto.nivel > SEGURO) agregar(visto.nivel, "Adjunto «${visto.nombre}»: ${visto.texto}", "adjunto")
        }

        val pagos = pagos(e.nombre, correo, e.asunto + "\n" + e.texto, contactos, almacen, false)
        for (motivo in pagos.motivos) agregar(motivo.nivel, motivo.texto, "pago")

        // Solo se recuerdan los IBAN de un correo limpio y sin fallos de autenticación
        if (nivel == SEGURO && aut.dmarc != "fail" && aut.spf != "fail" && pagos.ibans.isNotEmpty()) {
            val clave = claveIban(correo, dom)
            if (clave.isNotEmpty() && almacen != null) almacen.aprender(clave, pagos.ibans)
        }

        val motivosFinal = motivos.distinctBy { it.texto }.sortedByDescending { it.nivel }
        val (titulo, consejo) = when {
            nivel == PELIGROSO && foco == "pago" -> "Cuidado: puede ser un fraude con un pago" to
                "No pagues ni cambies ninguna cuenta. Llama a esa persona o empresa a un teléfono que ya tengas " +
                "(no al del correo) y pregúntale."
            nivel == PELIGROSO && foco == "adjunto" -> "Adjunto peligroso" to
                "No abras el adjunto. Si lo esperabas, pide a quien te lo manda que te lo confirme por teléfono."
            nivel == PELIGROSO && foco == "remitente" -> "Remitente falso" to
                "No contestes, no pulses enlaces y no abras adjuntos. Si dudas, entra tú en la web oficial."
            nivel == PELIGROSO -> "Es una estafa" to
                "No pulses los enlaces, no contestes y no des ningún dato. Bórralo."
            nivel == SOSPECHOSO && foco == "pago" -> "Revisa este pago antes de hacerlo" to
                "Si te piden un pago o un cambio de cuenta, confírmalo por teléfono antes de hacer nada."
            nivel == SOSPECHOSO -> "Cuidado: parece sospechoso" to
                "Mejor no uses sus enlaces ni sus teléfonos. Si dudas, entra tú en la app o la web oficial."
            else -> "Sin señales de peligro" to ""
        }
        return Informe(nivel, titulo, motivosFinal, enlaces.sortedByDescending { it.nivel }, adjuntos, sello,
            consejo, pagos.ibans, foco)
    }

    /** Informe solo con nombre, correo y asunto. */
    fun rapido(
        nombre: String,
        correo: String,
        asunto: String,
        contactos: List<Pair<String, String>>,
        listas: Listas?
    ): Informe =
        analizar(Entrada(nombre, correo, asunto, ""), contactos, listas, null)

    /** Revisa un solo enlace con su texto visible. */
    fun enlace(url: String, visible: String, listas: Listas?): EnlaceVisto {
        val enlace = analizarMensaje(url, listas).enlaces.firstOrNull()
        val engano = enganoso(url, visible)
        if (engano != null) {
            return EnlaceVisto(url, dominioPropio(hostDe(url)), PELIGROSO, "Enlace engañoso", engano, visible)
        }
        if (enlace == null) {
            return EnlaceVisto(url, hostDe(url), SEGURO, "Sin señales de peligro", "", visible)
        }
        val nivel = when (enlace.estado) { "peligroso" -> PELIGROSO; "sospechoso" -> SOSPECHOSO; else -> SEGURO }
        return EnlaceVisto(url, enlace.dominio, nivel,
            when (nivel) {
                SOSPECHOSO -> "Web sospechosa"
                PELIGROSO -> "Web peligrosa"
                else -> if (enlace.estado == "oficial") "Web oficial" else "Sin señales de peligro"
            }, enlace.detalle, visible)
    }

    fun legitimo(dominio: String): Boolean = marcaLegitima(dominio) != null

    private val reIban = Regex("""\b[A-Z]{2}\d{2}(?:[A-Z0-9]{11,30}|[ -]?[A-Z0-9]{4}(?:[ -]?\d{4}){2,6}(?:[ -]?\d{1,4})?)\b""")
}
