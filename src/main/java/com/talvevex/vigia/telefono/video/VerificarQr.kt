package com.talvevex.vigia.telefono.video

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.talvevex.vigia.comun.Agenda
import com.talvevex.vigia.comun.rojo
import com.talvevex.vigia.comun.turquesa

/**
 * Verificación de identidad por QR.
 *
 * Un código viaja con id + clave pública; al leerlo, el teléfono busca el enlace
 * con ese id y CONFRONTA la clave con la que ya tiene guardada. No guarda huellas
 * nuevas: solo marca como verificado a quien ya conocía.
 */
object VerificarQr {

    /**
     * Every verification text has the form PREFIJO + id + "." + public key, and comprobar rejects
     * any text that does not start with this prefix.
     */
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
        // ZXing returns a lado×lado BitMatrix using medium error correction and a one-module quiet
        // zone, which keeps the code readable while leaving little blank border.
        val bits = QRCodeWriter().encode(
            texto, BarcodeFormat.QR_CODE, lado, lado,
            mapOf(
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                EncodeHintType.MARGIN to 1,
            ),
        )
        // The bitmap is filled one pixel at a time, so the default lado of 720 means 720 × 720 =
        // 518,400 setPixel calls.
        val b = Bitmap.createBitmap(lado, lado, Bitmap.Config.ARGB_8888)
        for (y in 0 until lado) for (x in 0 until lado) {
            // A set matrix cell is a dark module and becomes black, and every other cell becomes
            // white.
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
        // With limit = 2 the text splits only at the first dot, so a key that contains dots stays
        // whole. For example, "vigia-verificar:abc.k1.k2" gives ["abc", "k1.k2"].
        val partes = texto.removePrefix(PREFIJO).split('.', limit = 2)
        // Text with no dot after the prefix yields a single part and is rejected. A bare "." still
        // yields two empty strings, which then fall to the id check.
        if (partes.size != 2) return Resultado.NoEsDeVigia
        val (idT, pubT) = partes
        // The id must be the one Identidad derives from the key itself. An id paired with some
        // other key is therefore reported as not a Vigía code, not as a mismatch.
        if (Identidad.idDe(pubT) != idT) return Resultado.NoEsDeVigia   // el id no corresponde a la clave
        // Unknown ids stop here, so a scan never creates a link or stores a new key; it can only
        // confirm one that already exists.
        val enlace = Enlaces.porId(ctx, idT) ?: return Resultado.Desconocido
        // A known id whose stored key differs returns NoCoincide and leaves the link unmarked.
        if (enlace.pub != pubT) return Resultado.NoCoincide             // suplantación
        // The link is marked only after every check above has passed.
        Enlaces.marcarVerificado(ctx, idT)
        // The display name is chosen in this order: the contact name from Agenda for the stored
        // number, then the stored link name if it is not blank, then the number itself.
        val nombre = Agenda.nombre(ctx, enlace.numero) ?: enlace.nombre.ifBlank { enlace.numero }
        return Resultado.Ok(nombre)
    }
}

/** Tarjeta: muestra TU QR y escanea el de una persona para verificar. */
@Composable
fun VerificarEnPersona() {
    // The same context reads this phone's identity and is cast to the Activity that the scanner
    // client requires.
    val context = LocalContext.current
    var mostrar by remember { mutableStateOf(false) }
    // A non-null aviso opens the result dialog; its Boolean is true only for Resultado.Ok and
    // chooses both the title and its colour.
    var aviso by remember { mutableStateOf<Pair<String, Boolean>?>(null) } // texto, ok

    OutlinedButton(onClick = { mostrar = true }, modifier = Modifier.fillMaxWidth()) {
        Text("🔒 Verificar en persona (QR)")
    }

    if (mostrar) {
        AlertDialog(
            onDismissRequest = { mostrar = false },
            confirmButton = { TextButton({ mostrar = false }) { Text("Cerrar") } },
            title = { Text("Verificar en persona, cara a cara") },
            text = {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        "Con la otra persona delante: que escanee tu QR y tú el suyo. " +
                            "Así sabéis seguro que nadie se ha metido en medio.",
                        fontSize = 13.sp
                    )
                    Spacer(Modifier.height(10.dp))
                    // Because remember sits inside the dialog, the bitmap is built once for each
                    // time the dialog opens and is not rebuilt on every recomposition.
                    val bmp = remember { VerificarQr.qr(VerificarQr.miTexto(context)) }
                    // The white background plus padding keeps a light border around the code on
                    // any theme.
                    Image(
                        bitmap = bmp.asImageBitmap(),
                        contentDescription = "Tu QR de Vigía",
                        modifier = Modifier
                            .size(220.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(androidx.compose.ui.graphics.Color.White)
                            .padding(6.dp)
                    )
                    Spacer(Modifier.height(10.dp))
                    // If the context is not an Activity, the click does nothing. A null rawValue
                    // becomes "", which fails the prefix check and produces NoEsDeVigia.
                    Button(
                        onClick = {
                            val act = context as? Activity ?: return@Button
                            val opts = GmsBarcodeScannerOptions.Builder()
                                .setBarcodeFormats(Barcode.FORMAT_QR_CODE).build()
                            GmsBarcodeScanning.getClient(act, opts).startScan()
                                .addOnSuccessListener { b ->
                                    val r = VerificarQr.comprobar(context, b.rawValue ?: "")
                                    // The when covers all four Resultado cases, so adding a new
                                    // subclass will not compile until it is mapped here.
                                    aviso = when (r) {
                                        is VerificarQr.Resultado.Ok ->
                                            "✔ ${r.nombre} verificado. Vuestras llamadas y mensajes " +
                                                "cifrados son seguros." to true
                                        VerificarQr.Resultado.NoCoincide ->
                                            "⚠ ¡La clave NO coincide! Puede que alguien se haya " +
                                                "metido en medio o que haya cambiado de móvil. " +
                                                "No compartas nada delicado hasta aclararlo." to false
                                        VerificarQr.Resultado.Desconocido ->
                                            "Todavía no habéis hablado por Vigía. Mándale un " +
                                                "mensaje o llámale por Vigía y vuelve a escanear." to false
                                        VerificarQr.Resultado.NoEsDeVigia ->
                                            "Ese QR no es de Vigía." to false
                                    }
                                    // The QR dialog closes only after a successful scan. On
                                    // failure mostrar stays true, so the camera notice appears
                                    // while the QR dialog is still open.
                                    mostrar = false
                                }
                                .addOnFailureListener { aviso = "No se ha podido abrir la cámara." to false }
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("📷 Escanear el QR de la otra persona") }
                }
            }
        )
    }

    // Both the button and dismissing the dialog set aviso to null, which removes it.
    aviso?.let { (texto, ok) ->
        AlertDialog(
            onDismissRequest = { aviso = null },
            confirmButton = { TextButton({ aviso = null }) { Text("Entendido") } },
            title = { Text(if (ok) "Verificado" else "Atención", color = if (ok) turquesa else rojo) },
            text = { Text(texto) }
        )
    }
}

/**
 * Tarjeta: emparejar con el Vigía del PC escaneando el QR del escritorio.
 * Lista los PCs emparejados y permite quitarlos.
 */
@Composable
fun EmparejarPc() {
    val context = LocalContext.current
    // The list is read from storage only once by remember. It is then reloaded explicitly after
    // each vincular or quitar so the rows match what is stored.
    var lista by remember { mutableStateOf(PcVinculado.todos(context)) }
    var aviso by remember { mutableStateOf<String?>(null) }

    OutlinedButton(
        onClick = {
            val act = context as? Activity ?: return@OutlinedButton
            val opts = GmsBarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_QR_CODE).build()
            GmsBarcodeScanning.getClient(act, opts).startScan()
                .addOnSuccessListener { b ->
                    val pc = PcVinculado.leer(b.rawValue ?: "")
                    // When leer returns null, nothing is stored and only the message is shown.
                    aviso = if (pc == null) {
                        "Ese QR no es de Vigía Correo del PC."
                    } else {
                        PcVinculado.vincular(context, pc)
                        // The list is reloaded after vincular so the new PC appears without
                        // leaving the screen.
                        lista = PcVinculado.todos(context)
                        "✔ «${pc.nombre}» emparejado. Tus reuniones y tu agenda le llegarán cifradas."
                    }
                }
                .addOnFailureListener { aviso = "No se ha podido abrir la cámara." }
        },
        modifier = Modifier.fillMaxWidth()
    ) { Text("💻 Emparejar con el Vigía del PC (QR)") }

    lista.forEach { pc ->
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            // weight(1f) lets the name take the remaining width, pushing the Quitar button to the
            // end of the row.
            Text("💻 ${pc.nombre}", fontSize = 13.sp, modifier = Modifier.weight(1f))
            TextButton({
                // The PC is removed by its id, and the next line rebuilds the rows from what
                // remains in storage.
                PcVinculado.quitar(context, pc.id)
                lista = PcVinculado.todos(context)
            }) { Text("Quitar") }
        }
    }

    // Here aviso holds only the text, because pairing shows the same title whether it succeeded or
    // failed.
    aviso?.let { t ->
        AlertDialog(
            onDismissRequest = { aviso = null },
            confirmButton = { TextButton({ aviso = null }) { Text("Vale") } },
            title = { Text("Emparejar PC") },
            text = { Text(t) }
        )
    }
}
