package com.talvevex.vigia.telefono.video

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.talvevex.vigia.comun.Agenda

/**
 * Verificación de identidad por QR.
 *
 * Un código viaja con id + clave pública; al leerlo, el teléfono busca el enlace
 * con ese id y CONFRONTA la clave con la que ya tiene guardada. No guarda huellas
 * nuevas: solo marca como verificado a quien ya conocía.
 */
object VerificarQr {

    private const val PREFIJO = "vigia-verificar:"

    /** Resultado de avanzar el contraste con el código leído. */
    sealed class Resultado {
        /** Confrontado con la clave guardada: es esta persona y coincide. */
        data class Ok(val nombre: String) : Resultado()

        /** No es un código de Vigía. */
        object NoEsDeVigia : Resultado()

        /** Teléfono desconocido: no hay ningún enlace con ese id. */
        object Desconocido : Resultado()

        /** Dice ser un enlace conocido, pero la clave NO coincide → suplantación. */
        object NoCoincide : Resultado()
    }

    /** El texto de MI QR de verificación: id + clave pública. */
    fun miTexto(ctx: Context): String =
        PREFIJO + Identidad.id(ctx) + "." + Identidad.pub(ctx)

    /** Genera el QR de un texto. */
    fun qr(texto: String, lado: Int = 720): Bitmap {
        val bits = QRCodeWriter().encode(
            texto, BarcodeFormat.QR_CODE, lado, lado,
            mapOf(
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                EncodeHintType.MARGIN to 1,
            ),
        )
        val b = Bitmap.createBitmap(lado, lado, Bitmap.Config.ARGB_8888)
        for (y in 0 until lado) for (x in 0 until lado) {
            b.setPixel(x, y, if (bits[x, y]) Color.BLACK else Color.WHITE)
        }
        return b
    }

    /**
     * Confronta el texto leído con el enlace guardado. Si todo cuadra, marca al
     * par como verificado.
     */
    fun comprobar(ctx: Context, texto: String): Resultado {
        if (!texto.startsWith(PREFIJO)) return Resultado.NoEsDeVigia
        // limit = 2 splits only at the first dot, so the key may contain dots but the id cannot.
        // For example, "vigia-verificar:a.b.c" gives id "a" and key "b.c".
        val partes = texto.removePrefix(PREFIJO).split('.', limit = 2)
        if (partes.size != 2) return Resultado.NoEsDeVigia
        val (idT, pubT) = partes
        // An id that does not derive from its own key counts as a malformed code, not as
        // impersonation, and no stored link is looked up.
        if (Identidad.idDe(pubT) != idT) return Resultado.NoEsDeVigia   // el id no corresponde a la clave
        val enlace = Enlaces.porId(ctx, idT) ?: return Resultado.Desconocido
        if (enlace.pub != pubT) return Resultado.NoCoincide             // suplantación
        // Reached only when a link with this id exists and its stored key equals the scanned one.
        Enlaces.marcarVerificado(ctx, idT)
        // The name comes from the contacts entry for the number first, then the stored name if it
        // is not blank, then the number itself.
        val nombre = Agenda.nombre(ctx, enlace.numero) ?: enlace.nombre.ifBlank { enlace.numero }
        return Resultado.Ok(nombre)
    }
}
