/*
 * Servidor de pruebas, web-lists family: stand-in for the reputation service of listas.example (comun ListasWeb)
 * and reputacion.vigia.example (nube ListasNube), one list for both. Every change of a domain or URL (blocked,
 * trusted, removed) takes the next number of a sequence; GET /v1/dominios and /v1/urls give the current state of
 * what changed after `desde`, in pages ("completo" without a cursor or with one the server does not know).
 * Changes come from POST /v1/dominio/informe (a report blocks the domain unless it is trusted) and from the
 * file <carpeta>/listas.tsv that a run or test writes, read again whenever it changes, one change a line:
 *   dominio|url <TAB> bloquear|permitir|quitar <TAB> valor [<TAB> categoría]
 */
package servidor

object Listas {

    private const val PAGINA = 500

    private class Estado(val accion: String, val categoria: String, val seq: Long)

    private val dominios = HashMap<String, Estado>()
    private val urls = HashMap<String, Estado>()
    /** dominio → equipos que avisaron de él. */
    private val informes = HashMap<String, MutableSet<String>>()
    private var seq = 0L
    private var leido = 0L

    @Synchronized
    fun atender(p: Peticion): Respuesta {
        leerArchivo()
        return when {
            p.metodo == "GET" && p.ruta == "/v1/dominios" -> pagina(dominios, p, "d")
            p.metodo == "GET" && p.ruta == "/v1/urls" -> pagina(urls, p, "u")
            p.metodo == "POST" && p.ruta == "/v1/dominio/informe" -> informe(p)
            else -> error(404, "No existe ${p.metodo} ${p.ruta}")
        }
    }

    private fun cambiar(lista: HashMap<String, Estado>, valor: String, accion: String, categoria: String) {
        val antes = lista[valor]
        if (antes != null && antes.accion == accion && antes.categoria == categoria) return
        if (antes == null && accion == "quitar") return
        lista[valor] = Estado(accion, categoria, ++seq)
    }

    private fun leerArchivo() {
        val f = java.io.File(carpeta, "listas.tsv")
        if (!f.isFile || f.lastModified() == leido) return
        leido = f.lastModified()
        for (linea in f.readLines()) {
            val c = linea.split('\t').map { it.trim() }
            if (c.size < 3 || c[1] !in setOf("bloquear", "permitir", "quitar")) continue
            val lista = if (c[0] == "url") urls else dominios
            cambiar(lista, c[2].lowercase(), c[1], c.getOrNull(3) ?: "malicioso")
        }
    }

    private fun pagina(lista: HashMap<String, Estado>, p: Peticion, clave: String): Respuesta {
        val desde = p.consulta["desde"]?.toLongOrNull() ?: 0L
        val completo = desde <= 0L || desde > seq
        val cambios = lista.entries.filter { it.value.seq > (if (completo) 0L else desde) }
            .filter { !completo || it.value.accion != "quitar" }
            .sortedBy { it.value.seq }
        val trozo = cambios.take(PAGINA)
        val mas = cambios.size > PAGINA
        fun de(accion: String) = trozo.filter { it.value.accion == accion }
        return json(200, "ok" to true, "completo" to completo.takeIf { it },
            "bloquear" to de("bloquear").map { mapOf(clave to it.key, "c" to it.value.categoria) },
            "permitir" to de("permitir").map { it.key }.takeIf { clave == "d" },
            "quitar" to de("quitar").map { it.key },
            "hasta" to if (mas) trozo.last().value.seq else seq, "mas" to mas)
    }

    private fun informe(p: Peticion): Respuesta {
        val o = p.json() ?: return error(400, "JSON no válido")
        val dominio = (o["dominio"] as? String).orEmpty().trim().lowercase().removeSuffix(".")
        val equipo = (o["equipo"] as? String).orEmpty()
        if (!dominio.contains('.') || dominio.any { it.isWhitespace() || it == '/' } || equipo.isBlank())
            return error(400, "Faltan dominio o equipo")
        informes.getOrPut(dominio) { HashSet() }.add(equipo)
        if (dominios[dominio]?.accion != "permitir") cambiar(dominios, dominio, "bloquear", (o["tipo"] as? String) ?: "peligrosa")
        return json(200, "ok" to true, "avisos" to informes.getValue(dominio).size)
    }
}
