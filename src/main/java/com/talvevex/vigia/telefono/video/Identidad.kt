package com.talvevex.vigia.telefono.video

import android.content.Context
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * La llave de este equipo: una semilla Ed25519 que no sale del móvil. Con ella firma (Ed25519) y abre los
 * sobres que le mandan (la misma llave pasada a X25519, ver [Sobre]). Su id es el hash de la pública.
 */
object Identidad {

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("video_identidad", Context.MODE_PRIVATE)

    /** Base64 URL sin relleno: la forma canónica de claves, firmas y sobres. */
    fun b64(datos: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(datos)

    /** Lee lo que da [b64] y también Base64 estándar; lanza si no es Base64. */
    fun deB64(texto: String): ByteArray =
        Base64.getUrlDecoder().decode(texto.trim().trimEnd('=').replace('+', '-').replace('/', '_'))

    /** La semilla privada; se crea la primera vez. */
    @Synchronized
    fun semilla(ctx: Context): ByteArray {
        prefs(ctx).getString("semilla", null)?.let { return deB64(it) }
        val s = ByteArray(32).also { SecureRandom().nextBytes(it) }
        prefs(ctx).edit().putString("semilla", b64(s)).commit()
        return s
    }

    private fun privada(ctx: Context) = Ed25519PrivateKeyParameters(semilla(ctx), 0)

    fun pub(ctx: Context): String = b64(privada(ctx).generatePublicKey().encoded)

    fun id(ctx: Context): String = idDe(pub(ctx))

    /** Los 16 primeros bytes del SHA-256 de la clave, en hex (32 cifras); "" si no es una clave. */
    fun idDe(pub: String): String {
        val b = try { deB64(pub) } catch (_: Exception) { return "" }
        if (b.size != 32) return ""
        return MessageDigest.getInstance("SHA-256").digest(b).take(16).joinToString("") { "%02x".format(it) }
    }

    fun firmar(ctx: Context, datos: ByteArray): String = Ed25519Signer().run {
        init(true, privada(ctx))
        update(datos, 0, datos.size)
        b64(generateSignature())
    }
}
