/*
 * Servidor de pruebas, family of the Pluma ID account (stand-in for plumanube.app, called by nube.CuentaPluma).
 * In memory: the accounts, the e-mail sign-in requests with the mail each one sends (the run reads it from
 * /v1/buzon and opens its link, as the user would), the sessions and the linked devices. An account holds a
 * random root, sealed with its recovery key as CuentaPluma opens it; the Bóveda code (the text of Bóveda's QR)
 * and the vaults' access codes (registered with the vault family) come from that root as the app derives them.
 *
 *   POST   /v1/cuentas {correo}                 what Bóveda does on the PC: {correo, recuperacion, qr}
 *   POST   /v1/acceso/correo {correo}           sign-in request: {solicitud}; the mail goes to the outbox
 *   GET    /v1/buzon?correo=                    the mails sent to that address: {correos:[{asunto, enlace}]}
 *   GET    /v1/acceso/confirmar/<clave>         the link in the mail: confirms the request
 *   GET    /v1/acceso/correo/<solicitud>        {estado: "esperando"} or {estado: "confirmada", sesion}
 *   POST   /v1/sesion {sesion}                  the sealed root of the account: {raiz, correo}
 *   POST   /v1/equipos {equipo}                 links a device (Bearer <Bóveda code>): {id}
 *   GET    /v1/equipos                          the linked devices (Bearer <Bóveda code>)
 *   DELETE /v1/equipos/<id>                     signs the device out (Bearer <Bóveda code>)
 */
package servidor

import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object Pluma {

    private class Cuenta(val correo: String, val raiz: String, val codigo: String) {
        val equipos = LinkedHashMap<String, Map<String, Any?>>()
    }

    private class Solicitud(val cuenta: Cuenta, val clave: String, var sesion: String? = null)

    private val cuentas = HashMap<String, Cuenta>()
    private val solicitudes = HashMap<String, Solicitud>()
    private val sesiones = HashMap<String, Cuenta>()
    private val buzon = HashMap<String, MutableList<Map<String, Any?>>>()
    private val azar = SecureRandom()

    private fun b64url(b: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(b)

    private fun hmac(clave: ByteArray, texto: String) =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(clave, "HmacSHA256")) }.doFinal(texto.toByteArray())

    private fun bytes(n: Int) = ByteArray(n).also { azar.nextBytes(it) }

    @Synchronized
    fun atender(p: Peticion): Respuesta {
        val partes = p.ruta.removePrefix("/v1/").split('/')
        return when {
            p.metodo == "POST" && p.ruta == "/v1/cuentas" -> crear(p.json()?.get("correo") as? String)
            p.metodo == "POST" && p.ruta == "/v1/acceso/correo" -> pedirCorreo(p.json()?.get("correo") as? String)
            p.metodo == "GET" && p.ruta == "/v1/buzon" ->
                json(200, "correos" to buzon[p.consulta["correo"]?.lowercase()].orEmpty())
            p.metodo == "GET" && partes.size == 3 && partes[1] == "confirmar" -> confirmar(partes[2])
            p.metodo == "GET" && partes.size == 3 && partes[1] == "correo" -> {
                val s = solicitudes[partes[2]] ?: return error(404, "La solicitud ha caducado. Vuelve a empezar.")
                s.sesion?.let { json(200, "estado" to "confirmada", "sesion" to it) } ?: json(200, "estado" to "esperando")
            }
            p.metodo == "POST" && p.ruta == "/v1/sesion" -> {
                val c = sesiones[p.json()?.get("sesion") as? String] ?: return error(401, "La sesión no vale. Vuelve a empezar.")
                json(200, "raiz" to c.raiz, "correo" to c.correo)
            }
            partes[0] == "equipos" -> equipos(p, partes.getOrNull(1))
            else -> error(404, "No hay ${p.metodo} ${p.ruta}")
        }
    }

    /** Una cuenta nueva: raíz al azar, sellada con la clave de recuperación. */
    private fun crear(correo: String?): Respuesta {
        val dir = correo?.trim()?.lowercase()?.takeIf { it.contains('@') } ?: return error(400, "Falta el correo.")
        if (dir in cuentas) return error(409, "Ya hay una cuenta con ese correo.")
        val raiz = bytes(32)
        val recuperacion = bytes(32)
        val iv = bytes(12)
        val aes = Cipher.getInstance("AES/GCM/NoPadding")
        aes.init(Cipher.ENCRYPT_MODE, SecretKeySpec(hmac(recuperacion, "pluma-nube/recovery"), "AES"), GCMParameterSpec(128, iv))
        aes.updateAAD("pluma-nube/recovery".toByteArray())
        val sellada = b64url(iv + aes.doFinal(raiz))
        val sync = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(raiz, "HmacSHA256")) }
            .doFinal("pluma-nube/v1/boveda-sync".toByteArray() + byteArrayOf(1))
        val c = Cuenta(dir, sellada, b64url(hmac(sync, "boveda/v1/token")))
        cuentas[dir] = c
        // Bóveda da de alta en la nube el código de cada copia, como lo deriva la app (comun.nube.Copia).
        for (etiqueta in listOf("vigia-telefono/v1/agenda-codigo", "vigia-calendario/v1/codigo", "vigia-correo/v1/cuentas-codigo"))
            Boveda.darDeAlta(b64url(hmac(c.codigo.toByteArray(), etiqueta)))
        return json(200, "correo" to dir, "recuperacion" to base32(recuperacion), "qr" to c.codigo)
    }

    /** Crockford base32 de 32 bytes: 52 caracteres, los 4 bits de relleno a cero. */
    private fun base32(b: ByteArray): String {
        val alfabeto = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
        val sb = StringBuilder()
        var cubo = 0
        var bits = 0
        for (x in b) {
            cubo = (cubo shl 8) or (x.toInt() and 0xFF)
            bits += 8
            while (bits >= 5) { bits -= 5; sb.append(alfabeto[(cubo shr bits) and 31]) }
            cubo = cubo and ((1 shl bits) - 1)
        }
        sb.append(alfabeto[(cubo shl (5 - bits)) and 31])
        return sb.chunked(4).joinToString("-")
    }

    private fun pedirCorreo(correo: String?): Respuesta {
        val c = cuentas[correo?.trim()?.lowercase()] ?: return error(404, "No hay ninguna cuenta Pluma ID con ese correo.")
        val id = UUID.randomUUID().toString()
        val clave = b64url(bytes(24))
        solicitudes[id] = Solicitud(c, clave)
        buzon.getOrPut(c.correo) { mutableListOf() } +=
            mapOf("asunto" to "Entrar en Pluma ID", "enlace" to "https://plumanube.app/v1/acceso/confirmar/$clave")
        return json(200, "solicitud" to id)
    }

    private fun confirmar(clave: String): Respuesta {
        val s = solicitudes.values.firstOrNull { it.clave == clave } ?: return error(404, "Este enlace ya no vale.")
        if (s.sesion == null) s.sesion = b64url(bytes(24)).also { sesiones[it] = s.cuenta }
        return Respuesta(200, "Confirmado. Vuelve a la app.".toByteArray(), "text/plain; charset=utf-8")
    }

    private fun equipos(p: Peticion, id: String?): Respuesta {
        val codigo = p.cabecera("Authorization")?.removePrefix("Bearer ")
        val c = cuentas.values.firstOrNull { it.codigo == codigo } ?: return error(401, "Bóveda no conoce ese código.")
        return when {
            p.metodo == "POST" && id == null -> {
                val nuevo = UUID.randomUUID().toString()
                c.equipos[nuevo] = mapOf("id" to nuevo, "equipo" to p.json()?.get("equipo"), "agente" to p.cabecera("User-Agent"))
                json(200, "id" to nuevo)
            }
            p.metodo == "GET" && id == null -> json(200, "equipos" to c.equipos.values.toList())
            p.metodo == "DELETE" && id != null ->
                if (c.equipos.remove(id) != null) json(200, "ok" to true) else error(404, "No hay ese equipo.")
            else -> error(405, "No se admite ${p.metodo}.")
        }
    }
}
