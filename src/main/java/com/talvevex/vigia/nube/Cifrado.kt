package com.talvevex.vigia.nube

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Cifrado y derivación de claves de Pluma Nube.
 *
 *   subclave(etiqueta) = HMAC-SHA-256(raíz, "pluma-nube/v1/" + etiqueta + 0x01)
 *   clave              = scrypt(contraseña, sal, N=32768, r=8, p=1, dkLen=32)
 *   sobre cifrado      = AES-256-GCM sobre el texto UTF-8 comprimido con Deflater
 *
 * scrypt lo da BouncyCastle, porque el JCE de Android no trae scrypt. Todo lo
 * demás, JCE estándar.
 */
object Cifrado {

    /** `base64url` sin relleno → bytes. Rechaza datos que no son base64url. */
    fun unb64url(t: String): ByteArray {
        // Empty input and '=' padding are rejected here. The URL decoder then accepts the unpadded
        // text.
        require(t.matches(Regex("[A-Za-z0-9_-]+"))) { "Dato cifrado no válido." }
        return Base64.getUrlDecoder().decode(t)
    }

    fun b64url(b: ByteArray): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(b)

    /** HMAC-SHA-256 de `datos` con `clave`. */
    fun hmac(clave: ByteArray, datos: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(clave, "HmacSHA256")) }.doFinal(datos)

    /** HMAC-SHA-256 del texto en UTF-8. */
    fun hmac(clave: ByteArray, texto: String): ByteArray =
        hmac(clave, texto.toByteArray(Charsets.UTF_8))

    fun subclave(raiz: ByteArray, etiqueta: String): ByteArray =
        hmac(raiz, "pluma-nube/v1/$etiqueta".toByteArray(Charsets.UTF_8) + byteArrayOf(0x01))

    /** El código opaco de la bóveda, derivado de la raíz de la cuenta. */
    fun codigoBoveda(raiz: ByteArray): String =
        b64url(hmac(subclave(raiz, "boveda-sync"), ETIQUETA_VAULT))

    /** base64url del HMAC de `etiqueta` con el código de la bóveda como clave. */
    fun derivar(codigoBoveda: String, etiqueta: String): String =
        b64url(hmac(codigoBoveda.toByteArray(Charsets.UTF_8), etiqueta))

    private const val ETIQUETA_VAULT = "boveda/v1/token"
    private const val ETIQUETA_AGENDA_CODIGO = "vigia-telefono/v1/agenda-codigo"
    private const val ETIQUETA_AGENDA_CLAVE = "vigia-telefono/v1/agenda-clave"

    /**
     * Clave de RECUPERACIÓN → sus 32 bytes, con tolerancia: mayúsculas, sin
     * espacios ni guiones, y O → 0, I/L → 1. Alfabeto Crockford base32.
     */
    fun claveRecuperacion(valor: String): ByteArray {
        val limpio = valor.uppercase()
            .replace(Regex("[\\s-]"), "")
            .replace('O', '0').replace('I', '1').replace('L', '1')
        // 52 characters × 5 bits = 260 bits, which is 32 bytes plus 4 spare bits.
        require(limpio.length == 52) { "La clave de recuperación tiene 13 grupos de 4 caracteres." }
        val bits = java.io.ByteArrayOutputStream()
        var bucket = 0
        var bitsEnBucket = 0
        for (ch in limpio) {
            val idx = ALFABETO.indexOf(ch)
            require(idx >= 0) { "Clave de recuperación no válida." }
            bucket = (bucket shl 5) or idx
            bitsEnBucket += 5
            if (bitsEnBucket >= 8) {
                bitsEnBucket -= 8
                // Once 8 or more bits are waiting, the top 8 are emitted and the rest stay in the
                // bucket.
                bits.write((bucket shr bitsEnBucket) and 0xFF)
            }
            // Only the unused low bits are kept, so the bucket stays under 8 bits and never
            // overflows Int.
            bucket = bucket and ((1 shl bitsEnBucket) - 1)
        }
        val bytes = bits.toByteArray()
        // The 4 spare bits after the 256th must be zero, so each key has a single valid spelling.
        require(bytes.size == 32 && bucket == 0) { "Clave de recuperación no válida." }
        return bytes
    }

    /** Abre un sellado `iv(12) ‖ cifrado+tag` con AES-256-GCM y la AAD dada. */
    fun abrirSellado(clave: ByteArray, raw: ByteArray, aad: String): ByteArray {
        // 28 = 12-byte IV + 16-byte GCM tag. Anything shorter cannot hold even an empty plaintext.
        require(raw.size >= 28) { "Dato cifrado incompleto." }
        val aes = Cipher.getInstance("AES/GCM/NoPadding")
        aes.init(
            Cipher.DECRYPT_MODE, SecretKeySpec(clave, "AES"),
            GCMParameterSpec(128, raw, 0, 12)
        )
        aes.updateAAD(aad.toByteArray(Charsets.UTF_8))
        return aes.doFinal(raw, 12, raw.size - 12)
    }

    private val ALFABETO = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"

    /** ¿Parece el código opaco que la nube acepta? (43 caracteres base64url). */
    fun esCodigo(t: String?): Boolean = t != null && t.matches(Regex("[A-Za-z0-9_-]{43}"))

    /** La clave de la agenda, derivada del código de la bóveda. */
    fun claveAgenda(codigoBoveda: String): String =
        derivar(codigoBoveda, ETIQUETA_AGENDA_CLAVE)

    /** El código de la agenda, derivado del código de la bóveda. */
    fun codigoAgenda(codigoBoveda: String): String =
        derivar(codigoBoveda, ETIQUETA_AGENDA_CODIGO)

    /**
     * Abre con la clave de recuperación el sobre base64url que guarda la raíz
     * de la cuenta (32 bytes).
     */
    fun raizDeCuenta(recuperacion: String, sobre: String): ByteArray {
        val clave = hmac(claveRecuperacion(recuperacion), ETIQUETA_RECUPERACION)
        val raiz = try {
            // Malformed base64url keeps its own message. Any other failure, such as a GCM tag
            // mismatch from a wrong key, is reported as the key not opening this account.
            abrirSellado(clave, unb64url(sobre), ETIQUETA_RECUPERACION)
        } catch (e: IllegalArgumentException) {
            throw e
        } catch (e: Exception) {
            throw IllegalArgumentException("La clave de recuperación no abre esa cuenta de Pluma Nube.")
        }
        require(raiz.size == 32) { "Clave de cuenta no válida." }
        return raiz
    }

    /** Etiqueta y AAD del sobre de recuperación. */
    private const val ETIQUETA_RECUPERACION = "pluma-nube/recovery"

    private const val FORMATO = "pluma-encrypted-1"
    private val scryptLock = Any()

    /** Tamaño máximo, en bytes, del texto de una copia. */
    const val LIMITE = 2 * 1024 * 1024

    /**
     * scrypt with N=32768 and r=8 needs about 128·N·r = 32 MiB. The lock stops concurrent calls
     * from holding that memory at the same time.
     */
    private fun clave(contrasena: String, sal: ByteArray): ByteArray = synchronized(scryptLock) {
        org.bouncycastle.crypto.generators.SCrypt.generate(
            contrasena.toByteArray(Charsets.UTF_8), sal, 32768, 8, 1, 32
        )
    }

    private fun aes(clave: ByteArray, nonce: ByteArray, datos: ByteArray, cifrar: Boolean): ByteArray {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(
            if (cifrar) Cipher.ENCRYPT_MODE else Cipher.DECRYPT_MODE,
            SecretKeySpec(clave, "AES"), GCMParameterSpec(128, nonce)
        )
        // The format name is bound as AAD, so a ciphertext sealed under a different format label
        // fails authentication.
        c.updateAAD(FORMATO.toByteArray(Charsets.UTF_8))
        return c.doFinal(datos)
    }

    /** Sella un texto con la contraseña dada: lo comprime, deriva la clave con
     *  scrypt sobre una sal nueva y lo cifra con AES-GCM. Las tres piezas van
     *  en base64 estándar. */
    fun sellar(texto: String, contrasena: String): Sobre {
        val datos = texto.toByteArray(Charsets.UTF_8)
        require(datos.size <= LIMITE) { "La copia es demasiado grande." }
        // Each seal gets a fresh salt, and therefore a fresh key, plus a fresh nonce, so no
        // key/nonce pair is reused.
        val sal = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val comprimido = java.io.ByteArrayOutputStream().use { out ->
            java.util.zip.DeflaterOutputStream(out).use { it.write(datos) }
            out.toByteArray()
        }
        val clave = clave(contrasena, sal)
        // This is standard base64 with padding, unlike b64url. abrir decodes it with the matching
        // standard decoder.
        val salB64 = Base64.getEncoder().encodeToString(sal)
        val nonceB64 = Base64.getEncoder().encodeToString(nonce)
        val cifradoB64 = Base64.getEncoder().encodeToString(aes(clave, nonce, comprimido, true))
        return Sobre(salB64, nonceB64, cifradoB64)
    }

    /** Abre un sobre (las piezas en base64 estándar) con la contraseña y
     *  devuelve el texto. */
    fun abrir(sobre: Sobre, contrasena: String): String {
        val dec = Base64.getDecoder()
        val sal = dec.decode(sobre.salt)
        val nonce = dec.decode(sobre.nonce)
        val cifrado = dec.decode(sobre.cipher)
        // Sizes are checked before the costly scrypt run. The 64 KiB slack covers deflate overhead
        // on incompressible text plus the 16-byte tag.
        require(sal.size == 16 && nonce.size == 12 && cifrado.size <= LIMITE + 64 * 1024) {
            "Sobre no válido."
        }
        val clave = clave(contrasena, sal)
        val comprimido = aes(clave, nonce, cifrado, false)
        // Descomprimir con un tope de LIMITE: un sobre no puede expandirse sin
        // límite en memoria (bomba de descompresión).
        val inflador = java.util.zip.Inflater()
        val out = java.io.ByteArrayOutputStream()
        try {
            inflador.setInput(comprimido)
            val buf = ByteArray(8192)
            while (!inflador.finished()) {
                val n = inflador.inflate(buf)
                // No output while the stream is unfinished means the input ran out, so the
                // compressed data is truncated.
                if (n <= 0 && !inflador.finished()) throw IllegalArgumentException("Cifrado incompleto.")
                // This is checked before writing, so the buffer never grows past LIMITE.
                require(out.size() + n <= LIMITE) { "La copia es demasiado grande." }
                out.write(buf, 0, n)
            }
        } finally {
            inflador.end()
        }
        return String(out.toByteArray(), Charsets.UTF_8)
    }

    /** Un sobre cifrado, con las tres piezas en base64 ESTÁNDAR. */
    data class Sobre(val salt: String, val nonce: String, val cipher: String)
}
