/*
 * Servidor de pruebas, caller-ID family: stand-in for the community number base of servicio.example
 * (comun.Identificador). Each device (equipo) has one vote per number: scam or not, spam or advertising (or
 * neither), and a name. GET /v1/numero/{clave} answers with the counts and the most reported name; GET
 * /v1/logo/{clave} serves <carpeta>/servicio.example/v1/logo/{clave} when the run puts one there.
 */
package servidor

object Identificacion {

    private class Voto(var estafa: Boolean = false, var molestia: String? = null, var nombre: String? = null)

    /** clave del número → equipo → su voto. */
    private val votos = HashMap<String, LinkedHashMap<String, Voto>>()

    private val tipos = setOf("estafa", "no_estafa", "spam", "comercial", "no_molesto", "nombre")

    @Synchronized
    fun atender(p: Peticion): Respuesta {
        val clave = p.ruta.substringAfterLast('/')
        return when {
            p.metodo == "POST" && p.ruta == "/v1/numero/informe" -> informe(p)
            p.metodo == "GET" && p.ruta.startsWith("/v1/numero/") -> numero(p, clave)
            p.metodo == "GET" && p.ruta.startsWith("/v1/logo/") ->
                archivo(p)?.let { bytes(it.readBytes(), "image/png") } ?: error(404, "Sin logo")
            else -> error(404, "No existe ${p.metodo} ${p.ruta}")
        }
    }

    private fun informe(p: Peticion): Respuesta {
        val o = p.json() ?: return error(400, "JSON no válido")
        val numero = (o["numero"] as? String).orEmpty()
        val equipo = (o["equipo"] as? String).orEmpty()
        val tipo = o["tipo"] as? String
        if (numero.isBlank() || equipo.isBlank() || tipo !in tipos) return error(400, "Faltan numero, equipo o tipo")
        val voto = votos.getOrPut(numero) { LinkedHashMap() }.getOrPut(equipo) { Voto() }
        when (tipo) {
            "estafa", "no_estafa" -> voto.estafa = tipo == "estafa"
            "spam", "comercial" -> voto.molestia = tipo
            "no_molesto" -> voto.molestia = null
            "nombre" -> voto.nombre = (o["nombre"] as? String)?.trim()?.take(80)?.ifEmpty { null }
        }
        return json(200, "ok" to true)
    }

    private fun numero(p: Peticion, clave: String): Respuesta {
        val logo = archivo(p.host, "/v1/logo/$clave") != null
        val v = votos[clave]?.values
        if (v.isNullOrEmpty() && !logo) return error(404, "Nadie ha avisado de este número")
        val estafa = v.orEmpty().count { it.estafa }
        val spam = v.orEmpty().count { it.molestia == "spam" }
        val comercial = v.orEmpty().count { it.molestia == "comercial" }
        // El nombre más repetido; a igualdad, el primero que se dio.
        val nombre = v.orEmpty().mapNotNull { it.nombre }.groupingBy { it }.eachCount().maxByOrNull { it.value }?.key
        val tipo = when {
            estafa > 0 -> "avisado"
            spam > 0 && spam >= comercial -> "spam"
            nombre != null -> "empresa"
            comercial > 0 -> "comercial"
            else -> "desconocido"
        }
        return json(200, "nombre" to nombre, "fuente" to nombre?.let { "Usuarios de Vigía" }, "tipo" to tipo,
            "avisos_estafa" to estafa, "avisos_spam" to spam, "avisos_comercial" to comercial, "logo" to logo,
            "caduca_segundos" to 3600)
    }
}
