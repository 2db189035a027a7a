/*
 * Servidor de pruebas, video family: stand-in for the Vigía video service. video.servicio.example: the account
 * (/v1/cuenta, /usuario, /salir, /latido, from telefono video CuentaVigia: a Pluma id_token gives an account with
 * a 555 number, @usuario checked and unique) and the account's devices (/v1/equipos, Equipos); video.relay.example
 * /v1/push (the FCM token of each device); video.backend.example /v1/adjunto (opaque attachment bytes, mensajes
 * ArchivosVigia) and video.copias.example /v1/copia/<id> (opaque backups, mensajes CopiaSeguridad).
 * Every request carries the device's signed query id, pub, t, f (CuentaVigia.firma, Senal.autenticacion): [firmante]
 * checks that the id comes from the key, that t is recent and that f is the key's Ed25519 signature of
 * "vigia-video/<uso>|<id>|<t>" for the use of that route.
 */
package servidor

import java.security.MessageDigest
import java.util.Base64
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

object Video {

    private class Cuenta(val correo: String, val numero: String, var usuario: String? = null)

    /** correo → cuenta. */
    private val cuentas = LinkedHashMap<String, Cuenta>()
    /** id de equipo → (correo de su cuenta, llave pública). */
    private val equipos = LinkedHashMap<String, Pair<String, String>>()
    /** id de equipo → token de push. */
    val tokens = HashMap<String, String>()
    private val adjuntos = HashMap<String, ByteArray>()
    private val copias = HashMap<String, ByteArray>()

    private fun deB64(s: String): ByteArray = Base64.getUrlDecoder().decode(s.trim().trimEnd('=').replace('+', '-').replace('/', '_'))

    /** El id del equipo firmante, o null si la firma falta, es vieja o no es de esa clave para uno de [usos]. */
    fun firmante(p: Peticion, vararg usos: String): String? = try {
        val id = p.consulta.getValue("id")
        val t = p.consulta.getValue("t")
        val clave = deB64(p.consulta.getValue("pub"))
        val firma = deB64(p.consulta.getValue("f"))
        val suyo = MessageDigest.getInstance("SHA-256").digest(clave).take(16).joinToString("") { "%02x".format(it) }
        if (clave.size != 32 || suyo != id || Math.abs(System.currentTimeMillis() - t.toLong()) > 10 * 60_000L) null
        else id.takeIf {
            usos.any { uso ->
                val datos = "vigia-video/$uso|$id|$t".toByteArray()
                Ed25519Signer().run {
                    init(false, Ed25519PublicKeyParameters(clave, 0))
                    update(datos, 0, datos.size)
                    verifySignature(firma)
                }
            }
        }
    } catch (_: Exception) {
        null
    }

    /** ¿Son los dos equipos de la misma cuenta? */
    @Synchronized
    fun mismaCuenta(a: String, b: String) = equipos[a]?.first?.let { it == equipos[b]?.first } == true

    /** Una cuenta por su número 555, su correo o su @usuario: su número, su @usuario y sus equipos (id, clave). */
    @Synchronized
    fun cuentaPor(q: String): Triple<String, String?, List<Pair<String, String>>>? {
        val t = q.trim().lowercase()
        val digitos = t.filter { it.isDigit() }
        val c = cuentas.values.firstOrNull {
            it.correo.lowercase() == t || (it.usuario != null && t.removePrefix("@") == it.usuario) ||
                (digitos.length == 9 && t.none { ch -> ch.isLetter() || ch == '@' } && it.numero == digitos)
        } ?: return null
        return Triple(c.numero, c.usuario, equipos.filter { it.value.first == c.correo }.map { it.key to it.value.second })
    }

    private fun cuentaDe(id: String) = equipos[id]?.let { cuentas[it.first] }

    private fun datos(c: Cuenta, aviso: String? = null) =
        json(200, "ok" to true, "numero" to c.numero, "usuario" to c.usuario, "correo" to c.correo, "aviso" to aviso)

    /** Pone el @usuario pedido; devuelve el aviso si no se puede. */
    private fun ponerUsuario(c: Cuenta, pedido: String): String? {
        val u = pedido.trim().removePrefix("@").lowercase()
        if (u.isEmpty()) return null
        if (!u.matches(Regex("[a-z0-9_.]{3,20}"))) return "usuario_no_valido"
        if (cuentas.values.any { it !== c && it.usuario == u }) return "usuario_ocupado"
        c.usuario = u
        return null
    }

    @Synchronized
    fun cuenta(p: Peticion): Respuesta {
        val uso = if (p.ruta == "/v1/cuenta") "cuenta" else p.ruta.substringAfterLast('/')
        val id = firmante(p, uso) ?: return error(401, "firma")
        if (p.metodo != "POST") return error(405, "Solo POST")
        val o = p.json() ?: return error(400, "JSON no válido")
        if (p.ruta == "/v1/cuenta") {
            val correo = PlumaOAuth.correoDe((o["id_token"] as? String).orEmpty()) ?: return error(401, "pluma")
            val c = cuentas.getOrPut(correo) { Cuenta(correo, "555%06d".format(cuentas.size + 1)) }
            equipos[id] = correo to p.consulta.getValue("pub")
            return datos(c, ponerUsuario(c, (o["usuario"] as? String).orEmpty()))
        }
        val c = cuentaDe(id)
        return when (p.ruta) {
            "/v1/cuenta/salir" -> { equipos.remove(id); json(200, "ok" to true) }
            "/v1/cuenta/latido" -> if (c == null) json(200, "sin_cuenta" to true) else datos(c)
            "/v1/cuenta/usuario" -> if (c == null) json(200, "sin_cuenta" to true)
                else datos(c, ponerUsuario(c, (o["usuario"] as? String).orEmpty()))
            else -> error(404, "No existe ${p.ruta}")
        }
    }

    @Synchronized
    fun equipos(p: Peticion): Respuesta {
        val id = firmante(p, "equipos") ?: return error(401, "firma")
        if (p.metodo != "GET" || p.ruta != "/v1/equipos") return error(404, "No existe ${p.metodo} ${p.ruta}")
        val c = cuentaDe(id) ?: return json(200, "sin_cuenta" to true)
        val otros = equipos.filter { it.key != id && it.value.first == c.correo }.map { mapOf("id" to it.key, "pub" to it.value.second) }
        return json(200, "ok" to true, "pcs" to otros)
    }

    @Synchronized
    fun push(p: Peticion): Respuesta {
        val id = firmante(p, "push") ?: return error(401, "firma")
        if (p.metodo != "POST") return error(405, "Solo POST")
        val token = (p.json()?.get("token") as? String)?.takeIf { it.isNotEmpty() } ?: return error(400, "Falta token")
        tokens[id] = token
        return json(200, "ok" to true)
    }

    @Synchronized
    fun adjunto(p: Peticion): Respuesta {
        firmante(p, if (p.metodo == "PUT") "adjunto" else "bajar") ?: return error(401, "firma")
        return when {
            p.metodo == "PUT" && p.ruta == "/v1/adjunto" -> {
                val id = PlumaOAuth.aleatorio()
                adjuntos[id] = p.cuerpo
                json(200, "id" to id)
            }
            p.metodo == "GET" -> adjuntos[p.ruta.removePrefix("/v1/adjunto/")]?.let { bytes(it) } ?: error(404, "No está")
            else -> error(405, "Solo PUT y GET")
        }
    }

    @Synchronized
    fun copia(p: Peticion): Respuesta {
        firmante(p, "copia") ?: return error(401, "firma")
        val id = p.ruta.removePrefix("/v1/copia/")
        if (id.isEmpty() || '/' in id) return error(404, "Sin id")
        return when (p.metodo) {
            "PUT" -> { copias[id] = p.cuerpo; json(200, "ok" to true) }
            "GET" -> copias[id]?.let { bytes(it) } ?: error(404, "No hay copia")
            else -> error(405, "Solo PUT y GET")
        }
    }
}
