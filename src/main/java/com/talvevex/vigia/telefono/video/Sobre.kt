package com.talvevex.vigia.telefono.video

import java.math.BigInteger
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters

/**
 * Sobre cerrado para una clave pública Ed25519: una llave efímera X25519 se cruza con la del destinatario (su
 * Ed25519 pasada a X25519), HKDF-SHA256 saca la clave y AES-256-GCM cifra, atado a los datos asociados. Solo el
 * dueño de la semilla lo abre, y cualquier cambio en el sobre o en los datos asociados lo hace fallar.
 */
object Sobre {

    class Cerrado(val efimera: ByteArray, val iv: ByteArray, val cifrado: ByteArray)

    private val azar = SecureRandom()
    private val P = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19))

    fun cerrar(pubDestino: ByteArray, claro: ByteArray, ad: ByteArray): Cerrado {
        val efimera = X25519PrivateKeyParameters(azar)
        val suya = efimera.generatePublicKey().encoded
        val clave = clave(cruzar(efimera, montgomery(pubDestino)), suya, pubDestino)
        val iv = ByteArray(12).also { azar.nextBytes(it) }
        return Cerrado(suya, iv, aes(Cipher.ENCRYPT_MODE, clave, iv, ad, claro))
    }

    /** El contenido, o null si el sobre no es para esta semilla o lo han tocado. */
    fun abrir(semilla: ByteArray, miPub: ByteArray, c: Cerrado, ad: ByteArray): ByteArray? = try {
        // La privada X25519 de una semilla Ed25519: la primera mitad de su SHA-512 (X25519 la recorta).
        val mia = X25519PrivateKeyParameters(MessageDigest.getInstance("SHA-512").digest(semilla), 0)
        aes(Cipher.DECRYPT_MODE, clave(cruzar(mia, c.efimera), c.efimera, miPub), c.iv, ad, c.cifrado)
    } catch (_: Exception) {
        null
    }

    private fun cruzar(mia: X25519PrivateKeyParameters, suya: ByteArray) = ByteArray(32).also {
        X25519Agreement().apply { init(mia) }.calculateAgreement(X25519PublicKeyParameters(suya, 0), it, 0)
    }

    private fun clave(comun: ByteArray, efimera: ByteArray, destino: ByteArray) = ByteArray(32).also {
        HKDFBytesGenerator(SHA256Digest()).apply {
            init(HKDFParameters(comun, efimera + destino, "vigia-sobre".toByteArray()))
        }.generateBytes(it, 0, 32)
    }

    private fun aes(modo: Int, clave: ByteArray, iv: ByteArray, ad: ByteArray, datos: ByteArray): ByteArray =
        Cipher.getInstance("AES/GCM/NoPadding").run {
            init(modo, SecretKeySpec(clave, "AES"), GCMParameterSpec(128, iv))
            updateAAD(ad)
            doFinal(datos)
        }

    /** La u de Montgomery de una pública Ed25519: u = (1 + y) / (1 − y) mod p. */
    private fun montgomery(ed: ByteArray): ByteArray {
        require(ed.size == 32) { "Clave de 32 bytes" }
        val y = BigInteger(1, ed.reversedArray().also { it[0] = (it[0].toInt() and 0x7f).toByte() })
        val u = BigInteger.ONE.add(y).multiply(BigInteger.ONE.subtract(y).mod(P).modInverse(P)).mod(P)
        val be = u.toByteArray().let { if (it.size > 32) it.copyOfRange(it.size - 32, it.size) else it }
        return (ByteArray(32 - be.size) + be).reversedArray()
    }
}
