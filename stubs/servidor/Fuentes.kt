/*
 * Servidor de pruebas, family of the threat feeds (stand-in for urlhaus.abuse.ch and raw.githubusercontent.com,
 * called by ThreatFeeds): serves the files that the run or test puts in the served folder, 404 when absent.
 */
package servidor

object Fuentes {
    fun atender(p: Peticion): Respuesta {
        if (p.metodo != "GET") return error(405, "Solo GET")
        val f = archivo(p) ?: return error(404, "No hay ${p.host}${p.ruta}")
        return bytes(f.readBytes(), "text/plain; charset=utf-8")
    }
}
