/*
 * Runs under Robolectric as the default SMS app, with native graphics, and follows both directions
 * of MMS. For incoming messages, a notification PDU is built by hand and sent to MmsEntregado. The
 * test waits for the download request, writes the retrieved message into the URI that the request
 * gave, reports the download as done, then checks the stored rows, the parts, the notice and the
 * acknowledgement that was sent back. For outgoing messages, a large PNG is recompressed by
 * Mms.preparar, sent with Mms.enviar, and followed from outbox to sent until the send file is
 * deleted.
 */
package com.talvevex.vigia.mensajes

import android.app.Application
import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.provider.Telephony
import android.telephony.SmsManager
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MmsTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    private val avisos = shadowOf(ctx.getSystemService(NotificationManager::class.java))
    private val radio get() = shadowOf(ctx.getSystemService(SmsManager::class.java)!!)

    @Before
    fun preparar() {
        SmsPrueba.registrar()
        SmsPrueba.permisos(ctx)
        SmsPrueba.predeterminada(ctx)
    }

    /** El m-notification.ind que manda el operador: quién, dónde bajarlo y la transacción. */
    private fun aviso(de: String, ubicacion: String, tx: String): ByteArray {
        val o = ByteArrayOutputStream()
        o.write(byteArrayOf(0x8C.toByte(), 0x82.toByte(), 0x98.toByte()))
        // The transaction id is written as a null-terminated string; the acknowledgement checked
        // later must repeat it.
        o.write("$tx\u0000".toByteArray())
        o.write(byteArrayOf(0x8D.toByte(), 0x92.toByte()))
        // The sender address is null-terminated and carries the /TYPE=PLMN suffix.
        val desde = "$de/TYPE=PLMN\u0000".toByteArray()
        // The length byte counts the 0x80 byte plus the address: "+34600111222/TYPE=PLMN" with its
        // null is 23 bytes, giving 24.
        o.write(byteArrayOf(0x89.toByte(), (desde.size + 1).toByte(), 0x80.toByte()))
        o.write(desde)
        o.write(0x83)
        // The download location ends the PDU, also null-terminated.
        o.write("$ubicacion\u0000".toByteArray())
        return o.toByteArray()
    }

    /**
     * This reads a content URI in full.
     */
    private fun leerUri(u: Uri) = ctx.contentResolver.openInputStream(u)!!.use { it.readBytes() }

    @Test
    fun unMmsSeDescargaSeGuardaConSusPartesSeAcusaYSeAvisa() {
        val foto = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 1, 2, 3, 4, 5)
        // Con su componente: Robolectric no casa el mimeType del filtro del manifiesto.
        ctx.sendBroadcast(
            Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION).setType("application/vnd.wap.mms-message")
                .setClass(ctx, MmsEntregado::class.java).putExtra("data", aviso("+34600111222", "http://mmsc.example/m/1", "T77"))
        )
        // The download has been requested once the shadow radio records its parameters.
        SmsPrueba.esperar("la descarga pedida") { radio.lastDownloadedMultimediaMessageParams != null }
        val descarga = radio.lastDownloadedMultimediaMessageParams
        assertEquals("http://mmsc.example/m/1", descarga.locationUrl)
        // El operador entrega el m-retrieve.conf en el archivo que se le dio.
        val cuerpo = Pdu.envio(listOf("+34699999999"), null,
            listOf(ParteMms("image/jpeg", "foto.jpg", foto), ParteMms("text/plain", "text.txt", "hola".toByteArray(), 106)), "T77")
        // The second byte is overwritten with M_RETRIEVE_CONF, which turns the built request into
        // the retrieved message.
        cuerpo[1] = Pdu.M_RETRIEVE_CONF.toByte()
        // The data is written to the content URI that the download request supplied, as the
        // carrier would.
        ctx.contentResolver.openOutputStream(descarga.contentUri)!!.use { it.write(cuerpo) }
        // Reporting the download as done starts the parsing and storage.
        SmsPrueba.responder(ctx, descarga.downloadedIntent!!)
        // The notice text combines a photo label with the text part.
        SmsPrueba.esperar("el aviso") { avisos.allNotifications.any { it.extras.getString("android.text") == "📷 Foto hola" } }

        val mms = SmsPrueba.filas(ctx, "content://mms").single { it["tr_id"] == "T77" }
        // msg_box 1 is the inbox.
        assertEquals("1", mms["msg_box"])
        // The parts are read back by the id of the stored message.
        val partes = SmsPrueba.filas(ctx, "content://mms/part", "mid=?", mms["_id"]!!)
        assertEquals(listOf("image/jpeg", "text/plain"), partes.map { it["ct"] })
        // The text part is kept in the text column, not as a file.
        assertEquals("hola", partes[1]["text"])
        assertTrue(foto.contentEquals(leerUri(Uri.parse("content://mms/part/${partes[0]["_id"]}"))))
        // The sender is stored as the message's type-1 address.
        assertEquals("+34600111222", Mms.direccionDe(ctx, mms["_id"]!!.toLong(), 1))
        // El acuse al operador lleva la misma transacción.
        val acuse = Pdu.leer(leerUri(radio.lastSentMultimediaMessageParams.contentUri))!!
        assertEquals(Pdu.M_ACKNOWLEDGE_IND to "T77", acuse.tipoMensaje to acuse.transaccion)
    }

    @Test
    fun unMmsConUnaFotoGrandeSeRecomprimeYSeEnvia() {
        // At 3000×2000 the picture is far too large to send unchanged.
        val grande = Bitmap.createBitmap(3000, 2000, Bitmap.Config.ARGB_8888)
        Canvas(grande).drawColor(Color.rgb(30, 120, 200))
        // Saving at PNG quality 100 gives an input that has to be recompressed.
        val png = File(ctx.cacheDir, "playa.png").apply { outputStream().use { grande.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        val (foto, aviso) = Mms.preparar(ctx, Uri.fromFile(png), 0)
        // A null second value means no warning for the user.
        assertEquals(null, aviso)
        assertEquals("image/jpeg", foto!!.tipo)
        // The result must fit within the MMS size limit.
        assertTrue(foto.datos.size <= Mms.maximo(ctx))
        val decodificada = BitmapFactory.decodeByteArray(foto.datos, 0, foto.datos.size)
        // The long side drops from 3000 to 1280, and the short side follows the 3:2 ratio, which
        // the test expects as 852.
        assertEquals(1280 to 852, decodificada.width to decodificada.height)

        assertTrue(Mms.enviar(ctx, "+34600111222", "Mira qué día", listOf(foto)))
        val envio = radio.lastSentMultimediaMessageParams
        val pdu = Pdu.leer(leerUri(envio.contentUri))!!
        assertEquals(Pdu.M_SEND_REQ, pdu.tipoMensaje)
        // The parts go out in the order SMIL, photo, text, so the text is at index 2.
        assertEquals(listOf("application/smil", "image/jpeg", "text/plain"), pdu.partes.map { it.tipo })
        assertEquals("Mira qué día", pdu.partes[2].texto())
        // The lambda re-reads the row on every call, so the polling sees changes.
        val caja = { SmsPrueba.filas(ctx, "content://mms").single { it["tr_id"] == pdu.transaccion }["msg_box"] }
        // msg_box 4 is the outbox, where the message waits until the radio answers.
        assertEquals("4", caja())
        SmsPrueba.responder(ctx, envio.sentIntent!!)
        // Lo último que hace el resultado es borrar el archivo del envío.
        val archivo = File(shadowOf(envio.sentIntent).savedIntent.getStringExtra("archivo")!!)
        // msg_box 2 is sent; the file check confirms that the result handler has finished.
        SmsPrueba.esperar("enviado") { caja() == "2" && !archivo.exists() }
    }
}
