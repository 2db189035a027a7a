package com.talvevex.vigia.mensajes

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.PendingIntent
import android.app.role.RoleManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.net.Uri
import android.os.Looper
import androidx.core.content.FileProvider
import com.android.internal.telephony.ISms
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers
import proveedores.Telefonia
import java.io.ByteArrayOutputStream

/** Lo que hace el sistema alrededor de Vigía Mensajes en las pruebas y en Arranque. */
object SmsPrueba {

    /**
     * Registra el proveedor de SMS/MMS de pruebas (stubs/proveedores/Telefonia.kt) y el servicio de SMS del
     * sistema, que Robolectric no tiene: sin él, SmsManager dice "Sms is not supported". Lo que se envía queda en
     * la sombra de SmsManager. FileProvider guarda sus carpetas en un estático: se olvidan las de la prueba
     * anterior, que tenía otra carpeta de datos.
     */
    fun registrar() {
        (ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache")).clear()
        ShadowServiceManager.addBinderService("isms", ISms::class.java, ReflectionHelpers.createDeepProxy(ISms::class.java))
        Robolectric.buildContentProvider(Telefonia::class.java).create(ProviderInfo().apply { authority = Telefonia.AUTORIDADES })
    }

    /** Los permisos que el usuario concede. */
    fun permisos(app: Application) = shadowOf(app).grantPermissions(
        Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS,
        Manifest.permission.RECEIVE_SMS, Manifest.permission.RECEIVE_MMS, Manifest.permission.READ_CONTACTS,
    )

    /** Vigía Mensajes pasa a ser la app de SMS. */
    fun predeterminada(ctx: Context) {
        val rm = shadowOf(ctx.getSystemService(RoleManager::class.java))
        rm.addAvailableRole(RoleManager.ROLE_SMS)
        rm.addHeldRole(RoleManager.ROLE_SMS)
    }

    /** Otra app es la de SMS; el papel sigue existiendo (la sombra lo olvida al quedarse sin dueño). */
    fun quitarPredeterminada(ctx: Context) {
        val rm = shadowOf(ctx.getSystemService(RoleManager::class.java))
        rm.removeHeldRole(RoleManager.ROLE_SMS)
        rm.addAvailableRole(RoleManager.ROLE_SMS)
    }

    /** Un SMS-DELIVER de GSM (3GPP TS 23.040) de [de] con [texto] en UCS-2 (hasta 70 caracteres). */
    private fun pdu(de: String, texto: String): ByteArray {
        val o = ByteArrayOutputStream()
        o.write(0x00)                       // sin centro de mensajes
        o.write(0x04)                       // SMS-DELIVER
        val cifras = de.filter { it.isDigit() }
        o.write(cifras.length)
        o.write(if (de.startsWith("+")) 0x91 else 0x81)
        (if (cifras.length % 2 == 1) cifras + "F" else cifras).chunked(2).forEach { o.write("${it[1]}${it[0]}".toInt(16)) }
        o.write(0x00)                       // PID
        o.write(0x08)                       // UCS-2
        o.write(byteArrayOf(0x52, 0x10, 0x21, 0x21, 0x43, 0x65, 0x00))
        val datos = texto.toByteArray(Charsets.UTF_16BE)
        o.write(datos.size)
        o.write(datos)
        return o.toByteArray()
    }

    /** El intent con el que el sistema entrega un SMS: [texto] en trozos de 70. */
    fun sms(accion: String, de: String, texto: String): Intent =
        Intent(accion).putExtra("pdus", texto.chunked(70).map { pdu(de, it) as Any }.toTypedArray()).putExtra("format", "3gpp")

    /** Lo que el sistema responde a una petición que llevaba [pi]: un broadcast ordenado con [codigo]. */
    fun responder(ctx: Context, pi: PendingIntent, codigo: Int = Activity.RESULT_OK, extras: Intent.() -> Unit = {}) {
        ctx.sendOrderedBroadcast(Intent(shadowOf(pi).savedIntent).apply(extras), null, null, null, codigo, null, null)
    }

    /**
     * Espera (hasta [segundos]) a que se cumpla [cond], dejando correr el hilo principal; y lo corre una vez más al
     * cumplirse: lo que dejó pendiente el último paso (Compose aplicando un cambio de Extras.cambios) no se pierde
     * al acabar la prueba, que vacía la cola y dejaría a Compose sin aplicar los cambios en las pruebas siguientes.
     */
    fun esperar(que: String, segundos: Int = 10, cond: () -> Boolean) {
        val hasta = System.currentTimeMillis() + segundos * 1000L
        while (System.currentTimeMillis() < hasta) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        fail("No se cumplió: $que")
    }

    fun filas(ctx: Context, uri: String, donde: String? = null, vararg args: String): List<Map<String, String?>> =
        ctx.contentResolver.query(Uri.parse(uri), null, donde, args, "_id")!!.use { c: Cursor ->
            generateSequence { if (c.moveToNext()) c.columnNames.associateWith { c.getString(c.getColumnIndexOrThrow(it)) } else null }.toList()
        }

    fun insertarSms(ctx: Context, de: String, texto: String, tipo: Int, hace: Long, leido: Int = 1): Uri =
        ctx.contentResolver.insert(Uri.parse("content://sms"), ContentValues().apply {
            put("address", de); put("body", texto); put("type", tipo); put("read", leido)
            put("date", System.currentTimeMillis() - hace)
        })!!

    /** Arranque: unas conversaciones en el proveedor, como las tendría el móvil. */
    fun sembrar(ctx: Context) {
        registrar()
        insertarSms(ctx, "+34600111222", "¿Quedamos mañana a las diez en la plaza?", 1, 7_200_000)
        insertarSms(ctx, "+34600111222", "Vale, allí estaré", 2, 7_000_000)
        insertarSms(ctx, "+34611222333", "Te paso la foto de la cena luego", 1, 3_000_000)
        insertarSms(
            ctx, "CORREOS", "Su paquete está retenido en aduanas. Pague 1,99 EUR hoy en http://correos-aduanas.top/pago",
            1, 600_000, leido = 0,
        )
    }
}
