package com.talvevex.vigia.correo

/**
 * Lo que se ve de un correo en HTML: su texto y sus enlaces. Cada enlace va como
 * (dirección real, texto que se ve).
 */
object Html {

    private val invisibles = Regex("(?is)<(script|style|head|title)\\b.*?</\\1\\s*>|<!--.*?-->")
    private val saltos = Regex("(?i)<br\\s*/?>|</(p|div|li|tr|h[1-6]|table|blockquote)\\s*>")
    private val etiquetas = Regex("(?s)<[^>]*>")
    private val entidades = Regex("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);")
    private val nombradas = mapOf("amp" to "&", "lt" to "<", "gt" to ">", "quot" to "\"", "apos" to "'", "nbsp" to " ")
    private val anclas = Regex("(?is)<a\\b([^>]*)>(.*?)</a\\s*>")
    private val href = Regex("(?is)\\bhref\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))")
    private val urls = Regex("(?i)\\b(?:https?://|www\\.)[^\\s<>\"']+")

    /** Cambia las entidades (&amp;, &#233;, &#x41;…) por sus caracteres. */
    private fun entidades(s: String): String = entidades.replace(s) { m ->
        val e = m.groupValues[1]
        when {
            e.startsWith("#x") || e.startsWith("#X") -> e.drop(2).toIntOrNull(16)?.let { String(Character.toChars(it)) }
            e.startsWith("#") -> e.drop(1).toIntOrNull()?.let { String(Character.toChars(it)) }
            else -> nombradas[e.lowercase()]
        } ?: m.value
    }

    /** El texto visible: sin scripts, estilos ni etiquetas, con un salto por párrafo o línea. */
    fun aTexto(html: String): String {
        val t = etiquetas.replace(saltos.replace(invisibles.replace(html, " "), "\n"), " ")
        return entidades(t).lines().map { it.replace(Regex("[ \\t\\u00a0]+"), " ").trim() }
            .joinToString("\n").replace(Regex("\n{3,}"), "\n\n").trim()
    }

    /** Los enlaces <a href> web del HTML: (href, texto visible). */
    fun enlaces(html: String): List<Pair<String, String>> = anclas.findAll(html).mapNotNull { a ->
        val h = href.find(a.groupValues[1])?.groupValues?.drop(2)?.firstOrNull { it.isNotEmpty() } ?: return@mapNotNull null
        val url = entidades(h).trim()
        if (!url.startsWith("http://", true) && !url.startsWith("https://", true)) null
        else url to aTexto(a.groupValues[2])
    }.toList()

    /** Las direcciones web escritas en un texto: cada una es a la vez destino y texto visible. */
    fun enlacesEnTexto(texto: String): List<Pair<String, String>> = urls.findAll(texto).map {
        val u = it.value.trimEnd('.', ',', ';', ':', ')', '!', '?', ']', '»')
        (if (u.startsWith("www.", true)) "https://$u" else u) to u
    }.toList()
}
