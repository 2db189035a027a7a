// Stand-in for ML Kit's Play-services code scanner (play-services-code-scanner needs Play services and a camera).
// Instead of the camera it reads the picture whose path the run gives in the system property `vigia.qr` and
// decodes its QR code with zxing. The answer is a real play-services Task: the Barcode, or a failure when there
// is no picture or no QR code in it.
package com.google.mlkit.vision.codescanner

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Point
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.File
import java.io.IOException

interface GmsBarcodeScanner {
    fun startScan(): Task<Barcode>
}

object GmsBarcodeScanning {
    fun getClient(act: Activity, opciones: GmsBarcodeScannerOptions): GmsBarcodeScanner = object : GmsBarcodeScanner {
        override fun startScan(): Task<Barcode> = try {
            val ruta = System.getProperty("vigia.qr") ?: throw IOException("No hay cámara: falta -Dvigia.qr=<imagen>.")
            val datos = File(ruta).readBytes()
            val imagen = BitmapFactory.decodeByteArray(datos, 0, datos.size) ?: throw IOException("No se puede leer $ruta.")
            val pixeles = IntArray(imagen.width * imagen.height)
            imagen.getPixels(pixeles, 0, imagen.width, 0, 0, imagen.width, imagen.height)
            val fuente = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(imagen.width, imagen.height, pixeles)))
            // zxing's search for the code misses about one clean QR picture in a hundred; a picture that is the code
            // alone is then read as such.
            val texto = try {
                QRCodeReader().decode(fuente).text
            } catch (_: ReaderException) {
                QRCodeReader().decode(fuente, mapOf(DecodeHintType.PURE_BARCODE to true)).text
            }
            Tasks.forResult(Barcode(Leido(texto)))
        } catch (e: Exception) {
            Tasks.forException(e)
        }
    }

    /** Un QR leído: solo su texto. */
    private class Leido(private val texto: String) : BarcodeSource {
        override fun getFormat() = Barcode.FORMAT_QR_CODE
        override fun getValueType() = Barcode.TYPE_TEXT
        override fun getBoundingBox(): Rect? = null
        override fun getCalendarEvent(): Barcode.CalendarEvent? = null
        override fun getContactInfo(): Barcode.ContactInfo? = null
        override fun getDriverLicense(): Barcode.DriverLicense? = null
        override fun getEmail(): Barcode.Email? = null
        override fun getGeoPoint(): Barcode.GeoPoint? = null
        override fun getPhone(): Barcode.Phone? = null
        override fun getSms(): Barcode.Sms? = null
        override fun getUrl(): Barcode.UrlBookmark? = null
        override fun getWifi(): Barcode.WiFi? = null
        override fun getDisplayValue() = texto
        override fun getRawValue() = texto
        override fun getRawBytes() = texto.toByteArray()
        override fun getCornerPoints(): Array<Point>? = null
    }
}
