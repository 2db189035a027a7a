package com.talvevex.vigia

import android.util.Base64
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONObject

/**
 * Verificador de licencias OFFLINE. Una licencia es:
 *   MNK1.base64url(carga).base64url(firma)
 * donde la firma (Ed25519) cubre "MNK1.carga" y se verifica
 * con la clave publica incrustada. Sin red ni servidor.
 */
object License {

    private const val PREFIX = "MNK1"

    // Clave publica (Ed25519) incrustada. Su par secreto firma las licencias.
    var publicKeyB64: String = "lC48aXXcip1800lP7KPZ50JdcgNE0Su-q-tMFARj5ok"

    /**
     * Maps each edition to its device count. An edition not listed here makes verify fail even
     * when the signature is valid.
     */
    private val devicesByEd = mapOf("vigia_pro" to 1, "vigia_hogar" to 5)

    sealed class Result {
        data class Ok(val info: LicenseInfo) : Result()
        data class Error(val message: String) : Result()
    }

    private fun b64(s: String): ByteArray =
        Base64.decode(s, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    fun verify(raw: String?): Result {
        // Quita todo el espacio en blanco
        val cleaned = buildString {
            // A null key becomes empty, which then fails the three-part check below.
            for (c in (raw ?: "")) if (!c.isWhitespace()) append(c)
        }
        // A dot inside the payload or signature gives more than three parts, so the key is
        // rejected.
        val parts = cleaned.split(".")
        if (parts.size != 3 || parts[0] != PREFIX)
            return Result.Error("El código de licencia no tiene el formato correcto")

        // 1) Autenticidad de la firma (cualquier fallo cuenta como firma no valida)
        val signed = try {
            // The signature covers the prefix plus the still-encoded payload text, so the payload
            // is authenticated before it is decoded.
            val pub = Ed25519PublicKeyParameters(b64(publicKeyB64), 0)
            val signedData = "${parts[0]}.${parts[1]}".toByteArray(Charsets.UTF_8)
            val sig = b64(parts[2])
            val v = Ed25519Signer()
            v.init(false, pub)
            v.update(signedData, 0, signedData.size)
            v.verifySignature(sig)
        } catch (e: Exception) {
            false
        }
        if (!signed)
            return Result.Error("La licencia no está firmada por Acme Labs")

        // 2) Datos
        val json = try {
            JSONObject(String(b64(parts[1]), Charsets.UTF_8))
        } catch (e: Exception) {
            return Result.Error("La licencia no se puede leer")
        }
        val edition = json.optString("ed")
        val devices = devicesByEd[edition]
            ?: return Result.Error("Esta licencia no es de Vigía")
        val plan = json.optString("pl")
        // A missing or zero exp means no expiry. A "life" plan never expires, whatever exp holds.
        val expiry = json.optLong("exp", 0L)
        if (plan != "life" && expiry > 0 && System.currentTimeMillis() > expiry)
            return Result.Error("La licencia ha caducado")

        return Result.Ok(
            LicenseInfo(edition, plan, json.optString("em"), expiry, devices)
        )
    }
}
