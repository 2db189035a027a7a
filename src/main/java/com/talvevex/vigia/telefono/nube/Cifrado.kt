package com.talvevex.vigia.telefono.nube

import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import java.util.Base64
import java.util.zip.DeflaterOutputStream
import java.util.zip.Inflater
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.generators.SCrypt

/**
 * Cripto de "Pluma Nube": derivaciones HMAC, clave de recuperación y sobres cifrados con contraseña.
 */
object Cifrado {

    /** HMAC-SHA256 de [datos] con [clave]. */
    fun hmac(clave: ByteArray, datos: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(clave, "HmacSHA256"))
        return mac.doFinal(datos)
    }

    /** HMAC-SHA256 de [texto] (UTF-8) con [clave]. */
    fun hmac(clave: ByteArray, texto: String): ByteArray =
        hmac(clave, texto.toByteArray(Charsets.UTF_8))

    /** Codificacion base64url sin relleno. */
    fun b64url(b: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(b)

    fun unb64url(t: String): ByteArray {
        // Rejects empty or padded input and the standard '+' and '/' alphabet.
        require(t.matches(Regex("[A-Za-z0-9_-]+"))) { "Dato cifrado no válido." }
        return Base64.getUrlDecoder().decode(t)
    }

    /** Subclave con etiqueta: HMAC(raiz, "pluma-nube/v1/" + etiqueta + 0x01). */
    fun subclave(raiz: ByteArray, etiqueta: String): ByteArray =
        hmac(raiz, "pluma-nube/v1/$etiqueta".toByteArray(Charsets.UTF_8) + byteArrayOf(1))

    // ===== Derivaciones del QR de Bóveda ==============================================

    /** clave de QR = sub(raiz, "boveda-sync"); codigo de QR = HMAC(clave, "boveda/v1/token") en base64url. */
    fun codigoBoveda(raiz: ByteArray): String =
        b64url(hmac(subclave(raiz, "boveda-sync"), "boveda/v1/token"))

    /** Código de la ruta de agenda inscrita desde el QR (vigia-telefono/v1/agenda-codigo). */
    fun codigoAgenda(codigoBoveda: String): String =
        b64url(hmac(codigoBoveda.toByteArray(Charsets.UTF_8), "vigia-telefono/v1/agenda-codigo"))

    /** Clave de la ruta inscrita desde el QR (vigia-telefono/v1/agenda-clave). */
    fun claveAgenda(codigoBoveda: String): String =
        b64url(hmac(codigoBoveda.toByteArray(Charsets.UTF_8), "vigia-telefono/v1/agenda-clave"))

    /**
     * 43 characters is a 32-byte HMAC in base64url without padding (256/6 rounded up).
     */
    fun esCodigo(t: String?): Boolean = t != null && t.matches(Regex("[A-Za-z0-9_-]{43}"))

    // ===== Recuperación de Pluma Nube ===============================================

    private const val ALFABETO = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"

    /** Decodifica la clave de recuperación (Base32 Crockford, 52 caracteres) a 32 bytes. */
    fun claveRecuperacion(valor: String): ByteArray {
        // Crockford's alphabet has no I, L or O, so they are read as 1, 1 and 0. U is not mapped
        // and is rejected below.
        val limpio = valor.uppercase()
            .replace(Regex("[\\s-]"), "")
            .replace('O', '0')
            .replace('I', '1')
            .replace('L', '1')
        // 52 characters × 5 bits = 260 bits: 32 bytes plus 4 leftover bits.
        require(limpio.length == 52) { "La clave de recuperación tiene 13 grupos de 4 caracteres." }
        val salida = ByteArrayOutputStream()
        var valor = 0
        var bits = 0
        for (ch in limpio) {
            val indice = ALFABETO.indexOf(ch).takeIf { it >= 0 }
                ?: throw IllegalArgumentException("Clave de recuperación no válida.")
            valor = (valor shl 5) or indice
            bits += 5
            if (bits >= 8) {
                salida.write((valor shr (bits - 8)) and 0xff)
                bits -= 8
            }
            // Keeps only the bits not yet written, so valor never grows past 12 bits.
            valor = valor and ((1 shl bits) - 1)
        }
        val clave = salida.toByteArray()
        // The 4 trailing bits must be zero, so each key has only one valid spelling.
        require(clave.size == 32 && valor == 0) { "Clave de recuperación no válida." }
        return clave
    }

    /** Abre AES-GCM cuando el valor es nonce(12)+cifrado+etiqueta(16). */
    fun abrirSellado(clave: ByteArray, raw: ByteArray, aad: String): ByteArray {
        // 28 = 12-byte nonce + 16-byte tag; shorter input cannot hold even an empty message.
        require(raw.size >= 28) { "Dato cifrado incompleto." }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        // The nonce is read from the first 12 bytes of raw; the 128-bit tag is at the end.
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(clave, "AES"), GCMParameterSpec(128, raw, 0, 12))
        c.updateAAD(aad.toByteArray(Charsets.UTF_8))
        return c.doFinal(raw, 12, raw.size - 12)
    }

    /** Obtiene la clave de cuenta a partir de la clave de recuperación y su sobre local. */
    fun raizDeCuenta(recuperacion: String, sobre: String): ByteArray {
        val claveBase = hmac(claveRecuperacion(recuperacion), "pluma-nube/recovery")
        val claveCuenta = try {
            abrirSellado(
                claveBase,
                unb64url(sobre),
                "pluma-nube/recovery",
            )
        } catch (e: IllegalArgumentException) {
            // Keeps the specific messages from unb64url and claveRecuperacion. Tag failures are
            // not IllegalArgumentException and take the generic message below.
            throw e
        } catch (_: Exception) {
            throw IllegalArgumentException("La clave de recuperación no abre esa cuenta de Pluma Nube.")
        }
        require(claveCuenta.size == 32) { "Clave de cuenta no válida." }
        return claveCuenta
    }

    // ===== Sobre con contraseña (deflate → SCrypt 32MiB → AES-256-GCM) ==============

    /** Sal, nonce y cifrado de un sobre, en base64. */
    data class Sobre(val salt: String, val nonce: String, val cipher: String)

    /**
     * 2 × 1024 × 1024 = 2,097,152 bytes of UTF-8.
     */
    const val LIMITE = 2 * 1024 * 1024 // tope de agenda descomprimida

    /** Clave de 32 bytes con SCrypt (N=32768, r=8, p=1). */
    private fun clave(contrasena: String, sal: ByteArray): ByteArray =
        SCrypt.generate(contrasena.toByteArray(Charsets.UTF_8), sal, 32768, 8, 1, 32)

    private fun aes(k: ByteArray, nonce: ByteArray, datos: ByteArray, cifrar: Boolean): ByteArray {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(if (cifrar) Cipher.ENCRYPT_MODE else Cipher.DECRYPT_MODE, SecretKeySpec(k, "AES"), GCMParameterSpec(128, nonce))
        // Sealing and opening must use the same AAD, or the tag check fails.
        c.updateAAD("pluma-encrypted-1".toByteArray(Charsets.UTF_8))
        return c.doFinal(datos)
    }

    /** Comprime [texto] y lo cifra con una clave derivada de [contrasena] y una sal nueva. */
    fun sellar(texto: String, contrasena: String): Sobre {
        val p = texto.toByteArray(Charsets.UTF_8)
        require(p.size <= LIMITE) { "La agenda es demasiado grande." }
        // A new salt per call gives a new key, so the random nonce is never reused under one key.
        val sal = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val out = ByteArrayOutputStream()
        // use() closes the stream, which flushes the final deflate block before out is read.
        DeflaterOutputStream(out).use { it.write(p) }
        val k = clave(contrasena, sal)
        val e = java.util.Base64.getEncoder()
        return Sobre(salt = e.encodeToString(sal), nonce = e.encodeToString(nonce),
            cipher = e.encodeToString(aes(k, nonce, out.toByteArray(), true)))
    }

    fun abrir(s: Sobre, contrasena: String): String {
        val d = java.util.Base64.getDecoder()
        val sal = d.decode(s.salt); val nonce = d.decode(s.nonce); val cif = d.decode(s.cipher)
        // Checked before SCrypt, so oversized input never costs a key derivation.
        require(sal.size == 16 && nonce.size == 12 && cif.size <= LIMITE + 65536) { "Sobre no válido." }
        // SCrypt with N=32768 and r=8 uses 128·N·r = 32 MiB per call.
        val k = clave(contrasena, sal)
        val comp = aes(k, nonce, cif, false)                    // casca si la contraseña no encaja
        // end() in finally frees the inflater's native memory even when inflating throws.
        val inf = Inflater()
        try {
            inf.setInput(comp)
            val destino = ByteArrayOutputStream()
            val trozo = ByteArray(8192)
            while (!inf.finished()) {
                val n = inf.inflate(trozo)
                // Ending the loop here stops a truncated stream from spinning forever.
                if (n <= 0 && !inf.finished()) throw IllegalArgumentException("Cifrado incompleto.")
                // Checked before writing, so the output never exceeds LIMITE, however well the
                // input compresses.
                if (destino.size() + n > LIMITE) throw IllegalArgumentException("La agenda es demasiado grande.")
                destino.write(trozo, 0, n)
            }
            return destino.toByteArray().toString(Charsets.UTF_8)
        } finally { inf.end() }
    }
}
