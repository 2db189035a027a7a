/*
 * Servidor de pruebas, signalling family: stand-in for the Vigía relay and number directory (telefono video Senal,
 * Directorio, LlamadaGrupo). Every request is signed by the device (Video.firmante).
 * video.relay.example: /v1/senal/enviar (a packet for another device, queued in its mailbox with the id and key of
 * the device that signed the request), /v1/senal?desde=n (long polling: the device's packets after n, waiting up to
 * 20 s for one), /v1/ice (STUN and TURN with credentials good for an hour), /v1/sala (meeting rooms: entering takes
 * the proof made from the link's key and gives who else is in; leaving).
 * video.servicio.example: /v1/directorio (POST: a device publishes the HMAC of its number, "ocupado" if another
 * account's device has it; GET ?h=: who has it, with the other devices of that number) and /v1/directorio/quien?q=
 * (an account by its 555 number, e-mail or @usuario, and its devices).
 */
package servidor

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object Senales {

    private class Paquete(val n: Long, val de: String, val pub: String, val paquete: Any?)

    @Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN")
    private val cerrojo = java.lang.Object()
    private var cuenta = 0L
    /** id de equipo → sus paquetes por recoger. */
    private val buzones = HashMap<String, ArrayList<Paquete>>()
    /** HMAC de un número → sus equipos; el primero es el principal. */
    private val numeros = HashMap<String, MutableList<String>>()
    private val claves = HashMap<String, String>()
    private val nombres = HashMap<String, String>()
    /** sala → (prueba de la clave, id → clave de quien está dentro). */
    private val salas = HashMap<String, Pair<String, LinkedHashMap<String, String>>>()
    private val secretoTurn = ByteArray(32).also { SecureRandom().nextBytes(it) }

    fun senal(p: Peticion): Respuesta {
        val id = Video.firmante(p, "senal") ?: return error(401, "firma")
        return when {
            p.metodo == "POST" && p.ruta == "/v1/senal/enviar" -> {
                val o = p.json() ?: return error(400, "JSON no válido")
                val para = (o["para"] as? String)?.takeIf { it.isNotEmpty() } ?: return error(400, "Falta para")
                synchronized(cerrojo) {
                    val buzon = buzones.getOrPut(para) { ArrayList() }
                    buzon.add(Paquete(++cuenta, id, p.consulta.getValue("pub"), o["paquete"]))
                    if (buzon.size > 500) buzon.removeAt(0)
                    cerrojo.notifyAll()
                }
                json(200, "ok" to true)
            }
            p.metodo == "GET" && p.ruta == "/v1/senal" -> {
                val desde = p.consulta["desde"]?.toLongOrNull() ?: 0L
                val hasta = System.currentTimeMillis() + 20_000L
                synchronized(cerrojo) {
                    val buzon = buzones.getOrPut(id) { ArrayList() }
                    buzon.removeAll { it.n <= desde }
                    while (buzon.isEmpty() && System.currentTimeMillis() < hasta) cerrojo.wait(maxOf(1L, hasta - System.currentTimeMillis()))
                    json(200, "ok" to true, "paquetes" to buzon.map { mapOf("n" to it.n, "de" to it.de, "pub" to it.pub, "paquete" to it.paquete) })
                }
            }
            else -> error(404, "No existe ${p.metodo} ${p.ruta}")
        }
    }

    fun ice(p: Peticion): Respuesta {
        val id = Video.firmante(p, "ice") ?: return error(401, "firma")
        val usuario = "${System.currentTimeMillis() / 1000 + 3600}:$id"
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(secretoTurn, "HmacSHA1")) }
        val credencial = Base64.getEncoder().encodeToString(mac.doFinal(usuario.toByteArray()))
        return json(200, "ok" to true, "ttl" to 3600, "ice" to listOf(
            mapOf("urls" to listOf("stun:video.relay.example:3478")),
            mapOf("urls" to listOf("turn:video.relay.example:3478?transport=udp", "turns:video.relay.example:5349?transport=tcp"),
                "username" to usuario, "credential" to credencial),
        ))
    }

    fun sala(p: Peticion): Respuesta {
        val id = Video.firmante(p, "sala") ?: return error(401, "firma")
        val o = p.json() ?: return error(400, "JSON no válido")
        val sala = (o["sala"] as? String)?.takeIf { it.matches(Regex("[0-9a-f]{16}")) } ?: return error(400, "Sala")
        val prueba = (o["prueba"] as? String)?.takeIf { it.length == 64 } ?: return error(400, "Prueba")
        synchronized(cerrojo) {
            val s = salas.getOrPut(sala) { prueba to LinkedHashMap() }
            if (s.first != prueba) return error(403, "Esa no es la clave de la sala")
            if (o["salir"] == true) { s.second.remove(id); return json(200, "ok" to true, "miembros" to emptyList<Any>()) }
            val otros = s.second.filter { it.key != id }.map { mapOf("id" to it.key, "pub" to it.value) }
            s.second[id] = p.consulta.getValue("pub")
            return json(200, "ok" to true, "miembros" to otros)
        }
    }

    fun directorio(p: Peticion): Respuesta {
        val id = Video.firmante(p, "directorio") ?: return error(401, "firma")
        synchronized(cerrojo) {
            claves[id] = p.consulta.getValue("pub")
            return when {
                p.metodo == "POST" && p.ruta == "/v1/directorio" -> {
                    val o = p.json() ?: return error(400, "JSON no válido")
                    val h = (o["h"] as? String)?.takeIf { it.matches(Regex("[0-9a-f]{64}")) } ?: return error(400, "Falta h")
                    nombres[id] = (o["nombre"] as? String).orEmpty().take(60)
                    val principal = numeros[h]?.firstOrNull()
                    if (principal != null && principal != id && !Video.mismaCuenta(principal, id)) return json(200, "estado" to "ocupado")
                    // Un equipo está en un solo número.
                    numeros.values.forEach { if (it !== numeros[h]) it.remove(id) }
                    numeros.getOrPut(h) { ArrayList() }.let { if (id !in it) it.add(id) }
                    json(200, "ok" to true, "estado" to "ok")
                }
                p.metodo == "GET" && p.ruta == "/v1/directorio" ->
                    numeros[p.consulta["h"].orEmpty()]?.takeIf { it.isNotEmpty() }?.let { ids -> datos(ids.map { it to claves.getValue(it) }, null) }
                        ?: json(404, "ok" to false)
                p.metodo == "GET" && p.ruta == "/v1/directorio/quien" -> {
                    val (numero, usuario, equipos) = Video.cuentaPor(p.consulta["q"].orEmpty()) ?: return json(404, "ok" to false)
                    if (equipos.isEmpty()) json(404, "ok" to false) else datos(equipos, numero, usuario?.let { "@$it" })
                }
                else -> error(404, "No existe ${p.metodo} ${p.ruta}")
            }
        }
    }

    private fun datos(equipos: List<Pair<String, String>>, numero: String?, nombre: String? = null): Respuesta {
        val (id, pub) = equipos.first()
        return json(200, "ok" to true, "id" to id, "pub" to pub, "numero" to numero, "nombre" to (nombre ?: nombres[id].orEmpty()),
            "otros" to equipos.drop(1).map { (i, k) -> mapOf("id" to i, "pub" to k, "nombre" to nombres[i].orEmpty()) })
    }
}
