/*
 * Servidor de pruebas, vault family: stand-in for the encrypted-copy store of almacen.example (nube Baul) and
 * boveda.example (telefono nube Sincro). The access code comes as "Authorization: Bearer <code>" (nube CuentaPluma
 * pedir); an unknown code gets 401. Codes are known when the account family registers them with [darDeAlta], or
 * when a run or test lists them, one a line, in <carpeta>/accesos.txt. Each code has its own copy on each host:
 * GET /v1/vault gives {version, document?}; PUT /v1/vault {base, document} stores the document only if base is the
 * stored version (else 409) and answers the new version. The document is opaque (sealed by the app).
 */
package servidor

import java.io.File

object Boveda {

    private class Copia(var version: Long = 0, var documento: Any? = null)

    /** Códigos de acceso dados de alta → el nombre de su copia. */
    private val accesos = HashMap<String, String>()
    private val copias = HashMap<String, Copia>()

    @Synchronized
    fun darDeAlta(codigo: String, copia: String = codigo) { accesos[codigo] = copia }

    private fun copiaDe(codigo: String): String? = accesos[codigo]
        ?: File(carpeta, "accesos.txt").takeIf { it.isFile }?.readLines()?.map { it.trim() }?.find { it == codigo }

    @Synchronized
    fun atender(p: Peticion): Respuesta {
        if (p.ruta != "/v1/vault") return error(404, "No existe ${p.ruta}")
        val codigo = p.cabecera("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty()
        val nombre = codigo.takeIf { it.isNotEmpty() }?.let { copiaDe(it) } ?: return error(401, "Cuenta desconocida")
        val copia = copias.getOrPut("${p.host}/$nombre") { Copia() }
        return when (p.metodo) {
            "GET" -> json(200, "version" to copia.version, "document" to copia.documento)
            "PUT" -> {
                val o = p.json() ?: return error(400, "JSON no válido")
                val base = (o["base"] as? Number)?.toLong() ?: return error(400, "Falta base")
                val documento = o["document"] as? Map<*, *> ?: return error(400, "Falta document")
                if (base != copia.version) return error(409, "La copia ha cambiado (versión ${copia.version})")
                copia.version++
                copia.documento = documento
                json(200, "ok" to true, "version" to copia.version)
            }
            else -> error(405, "Solo GET y PUT")
        }
    }
}
