package com.talvevex.vigia

import android.content.Context

/**
 * Motor de reputacion por capas, sin nube:
 *  1. Lista embebida de dominios maliciosos (los de serie + los que anadas).
 *  2. Feed LOCAL de dominios cargado con ThreatFeeds.
 *  3. Heuristica estatica (dominios de confianza, acortadores, guiones, palabras cebo).
 */
object Reputation {

    // ── 1. Lista embebida ───────────────────────────────────────────────────
    // Synchronized: the import adds to it while SMS threads look links up.
    private val badDomains = java.util.Collections.synchronizedSet(linkedSetOf(
        "account-verify-login.com", "secure-update-info.com",
        "banco-seguro-acceso.com"
    ))

    // ── 2. Feed local ───────────────────────────────────────────────────────
    @Volatile private var feedDomains: Set<String> = emptySet()
    @Volatile private var feedStamp: Long = -1

    /** Recarga el feed local solo si el fichero ha cambiado desde la ultima carga. */
    fun ensureLoaded(ctx: Context) {
        val stamp = ThreatFeeds.fileStamp(ctx)
        if (stamp != feedStamp) synchronized(this) {
            if (stamp != feedStamp) {
                feedDomains = ThreatFeeds.load(ctx)
                feedStamp = stamp
            }
        }
    }

    // ── 3. Heuristica ───────────────────────────────────────────────────────
    private val shorteners = setOf(
        "bit.ly", "tinyurl.com", "t.co", "goo.gl", "ow.ly",
        "is.gd", "cutt.ly", "rebrand.ly"
    )

    private val safeRoots = setOf(
        "google.com", "google.es", "gmail.com", "youtube.com",
        "microsoft.com", "microsoftonline.com", "live.com", "outlook.com", "office.com",
        "apple.com", "icloud.com", "amazon.es", "amazon.com", "paypal.com",
        "correos.es", "dhl.es", "dhl.com", "ups.com", "seur.es", "mrw.es", "gls-spain.es",
        "bancosantander.es", "santander.es", "bbva.es", "caixabank.es", "bancsabadell.com",
        "bankinter.com", "ing.es", "openbank.es", "agenciatributaria.gob.es", "seg-social.es",
        "dgt.es", "vendor.example", "notesapp.example"
    )

    // Recorre el dominio y sus dominios padre buscando una raiz de confianza.
    private fun isSafeDomain(h: String): Boolean {
        var d = h.substringBefore(':')
        while (d.contains('.')) {
            if (d in safeRoots) return true
            d = d.substringAfter('.')
        }
        return false
    }

    private val tldSet = setOf(
        "xyz", "top", "club", "online", "site", "info", "icu", "live", "shop", "buzz", "vip",
        "click", "link", "work", "fun", "cyou", "rest", "cc"
    )
    private val lure = Regex("(?:^|[.-])(verify|login|secure|account|update|banco|wallet|premio|gratis|aviso|paquete|correos|dhl|aduana)(?:[.-]|$)")

    // Con esquema o www., o un dominio suelto (no la parte de un correo) con su ruta.
    private val urlRegex = Regex(
        """(?:https?://|www\.)[^\s<>"']+|(?<![@\w.-])(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\.)+[a-z]{2,24}\b(?:/[^\s<>"']*)?""",
        RegexOption.IGNORE_CASE
    )

    // ── API ──────────────────────────────────────────────────────────────────
    fun findUrls(text: String): List<String> =
        urlRegex.findAll(text).map { it.value.trimEnd('.', ',', ';', ':', '!', '?', ')', ']', '"', '\'') }.toList()

    fun host(url: String): String {
        val u = url.trim().lowercase()
        return u.removePrefix("https://").removePrefix("http://")
            .substringBefore('/').substringBefore('?').substringBefore('#')
            .substringAfterLast('@').substringBefore(':').trimEnd('.').removePrefix("www.")
    }

    private fun listed(h: String): Boolean {
        var d = h.substringBefore(':')
        while (d.contains('.')) {
            if (d in badDomains || d in feedDomains) return true
            d = d.substringAfter('.')
        }
        return false
    }

    /** Indica si el dominio aparece en alguna lista conocida (embebida o feed local). */
    fun isListedDomain(host: String): Boolean = listed(host.lowercase().trimEnd('.'))

    /** @return (sospechosa?, motivo) para una URL suelta (heuristica). */
    fun checkUrl(url: String): Pair<Boolean, String> {
        val h = host(url)
        if (listed(h)) return true to "Dominio marcado como malicioso"
        if (isSafeDomain(h)) return false to ""
        when {
            h in shorteners -> return true to "Enlace acortado (destino oculto)"
            h.count { it == '-' } >= 3 -> return true to "Dominio con muchos guiones (típico de phishing)"
        }
        val tld = h.substringAfterLast('.', "")
        if (lure.containsMatchIn(h) && (h.contains('-') || tld in tldSet))
            return true to "Dominio que imita un acceso o aviso de seguridad"
        return false to ""
    }

    /** Anade dominios a la lista (importacion de indicadores). @return true si la lista ha cambiado. */
    fun addBadDomains(domains: Collection<String>): Boolean {
        val clean = domains.map { it.lowercase() }
        return badDomains.addAll(clean)
    }
}
