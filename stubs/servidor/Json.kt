/*
 * Reads and writes JSON for the test server with a recursive-descent reader: leer walks the text
 * once with one shared index i, picks the kind of value by its first character, and rejects any
 * text left over. escribir recurses over maps, iterables, numbers and booleans, and writes any
 * other value as a quoted string of its toString, so map keys always go out as strings.
 */
package servidor

/**
 * JSON mínimo del servidor de pruebas (el proceso del servidor no lleva org.json, que es de Android):
 * [leer] da Map (LinkedHashMap), List, String, Long o Double, Boolean o null; [escribir] hace lo contrario.
 */
object Json {

    fun leer(texto: String): Any? {
        val l = Lector(texto)
        val v = l.valor()
        l.blancos()
        require(l.i == texto.length) { "JSON: sobra texto en ${l.i}" }
        return v
    }

    fun escribir(v: Any?): String = StringBuilder().also { escribir(v, it) }.toString()

    private fun escribir(v: Any?, sb: StringBuilder) {
        when (v) {
            null -> sb.append("null")
            is Boolean, is Int, is Long -> sb.append(v)
            is Number -> sb.append(v.toDouble())
            is Map<*, *> -> {
                sb.append('{')
                v.entries.forEachIndexed { n, (k, x) ->
                    if (n > 0) sb.append(',')
                    escribir(k.toString(), sb); sb.append(':'); escribir(x, sb)
                }
                sb.append('}')
            }
            is Iterable<*> -> {
                sb.append('[')
                v.forEachIndexed { n, x -> if (n > 0) sb.append(','); escribir(x, sb) }
                sb.append(']')
            }
            else -> {
                sb.append('"')
                for (c in v.toString()) when {
                    c == '"' -> sb.append("\\\"")
                    c == '\\' -> sb.append("\\\\")
                    c == '\n' -> sb.append("\\n")
                    c == '\r' -> sb.append("\\r")
                    c == '\t' -> sb.append("\\t")
                    c < ' ' -> sb.append("\\u%04x".format(c.code))
                    else -> sb.append(c)
                }
                sb.append('"')
            }
        }
    }

    private class Lector(val s: String) {
        var i = 0

        fun blancos() { while (i < s.length && s[i].isWhitespace()) i++ }

        fun valor(): Any? {
            blancos()
            require(i < s.length) { "JSON: falta un valor" }
            return when (val c = s[i]) {
                '{' -> objeto()
                '[' -> lista()
                '"' -> cadena()
                't' -> palabra("true", true)
                'f' -> palabra("false", false)
                'n' -> palabra("null", null)
                else -> if (c == '-' || c.isDigit()) numero() else throw IllegalArgumentException("JSON: '$c' en $i")
            }
        }

        fun palabra(p: String, v: Any?): Any? {
            require(s.startsWith(p, i)) { "JSON: se esperaba $p en $i" }
            i += p.length
            return v
        }

        fun numero(): Any {
            val inicio = i
            while (i < s.length && (s[i].isDigit() || s[i] in "+-.eE")) i++
            val t = s.substring(inicio, i)
            // A plain integer gives Long; a fraction, an exponent or an integer beyond Long's
            // range falls to Double, so "7" gives 7L and "7.0" gives 7.0.
            return t.toLongOrNull() ?: t.toDouble()
        }

        fun cadena(): String {
            val sb = StringBuilder()
            i++
            while (true) {
                require(i < s.length) { "JSON: cadena sin cerrar" }
                val c = s[i++]
                when (c) {
                    '"' -> return sb.toString()
                    '\\' -> when (val e = s[i++]) {
                        'n' -> sb.append('\n'); 't' -> sb.append('\t'); 'r' -> sb.append('\r')
                        'b' -> sb.append('\b'); 'f' -> sb.append('\u000c')
                        'u' -> { sb.append(s.substring(i, i + 4).toInt(16).toChar()); i += 4 }
                        else -> sb.append(e)
                    }
                    else -> sb.append(c)
                }
            }
        }

        fun lista(): List<Any?> {
            val r = ArrayList<Any?>()
            i++; blancos()
            if (s.getOrNull(i) == ']') { i++; return r }
            while (true) {
                r.add(valor()); blancos()
                when (s.getOrNull(i++)) { ',' -> continue; ']' -> return r; else -> throw IllegalArgumentException("JSON: lista en $i") }
            }
        }

        fun objeto(): Map<String, Any?> {
            val r = LinkedHashMap<String, Any?>()
            i++; blancos()
            if (s.getOrNull(i) == '}') { i++; return r }
            while (true) {
                blancos()
                require(s.getOrNull(i) == '"') { "JSON: clave en $i" }
                val k = cadena(); blancos()
                require(s.getOrNull(i++) == ':') { "JSON: falta ':' en $i" }
                r[k] = valor(); blancos()
                when (s.getOrNull(i++)) { ',' -> continue; '}' -> return r; else -> throw IllegalArgumentException("JSON: objeto en $i") }
            }
        }
    }
}
