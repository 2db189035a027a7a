package com.talvevex.vigia.telefono

import android.Manifest
import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.provider.BlockedNumberContract
import android.provider.CallLog
import android.provider.ContactsContract
import androidx.test.core.app.ApplicationProvider
import com.talvevex.vigia.comun.estafas.Numeros
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import proveedores.ContactosSistema
import proveedores.NumerosBloqueados
import proveedores.RegistroLlamadas

/**
 * La parte del sistema para Vigía Teléfono en una prueba o en Arranque: los proveedores de contactos, registro de
 * llamadas y números bloqueados, los permisos que el usuario concede, y unos contactos y llamadas de ejemplo.
 */
object TelefonoPrueba {
    val ctx: Context get() = ApplicationProvider.getApplicationContext()

    fun preparar() {
        Robolectric.setupContentProvider(ContactosSistema::class.java, ContactsContract.AUTHORITY)
        Robolectric.setupContentProvider(RegistroLlamadas::class.java, CallLog.AUTHORITY)
        Robolectric.setupContentProvider(NumerosBloqueados::class.java, BlockedNumberContract.AUTHORITY)
        shadowOf(ctx as Application).grantPermissions(
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG, Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.POST_NOTIFICATIONS,
        )
    }

    fun contacto(nombre: String, vararg telefonos: String, favorito: Boolean = false): Long =
        Contactos.guardar(ctx, Ficha(null, nombre, telefonos.toList(), emptyList(), null, favorito), null)!!

    /** Una llamada en el registro, como la apunta el sistema, de hace [minutos]. */
    fun llamada(numero: String, tipo: Int, minutos: Int, duracion: Long = 0) {
        ctx.contentResolver.insert(CallLog.Calls.CONTENT_URI, ContentValues().apply {
            put(CallLog.Calls.NUMBER, numero); put(CallLog.Calls.TYPE, tipo); put(CallLog.Calls.DURATION, duracion)
            put(CallLog.Calls.DATE, System.currentTimeMillis() - minutos * 60_000L)
        })
    }

    /** Otro usuario de Vigía avisa a la base de números (servicio.example) de [numero]: [tipo] y, si lo da, un nombre. */
    fun otroUsuario(numero: String, tipo: String, nombre: String? = null) {
        val c = URL("https://servicio.example/v1/numero/informe").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.outputStream.use {
            it.write(JSONObject().put("numero", Numeros.clave(numero)).put("equipo", "otro-" + UUID.randomUUID()).put("tipo", tipo)
                .put("nombre", nombre).toString().toByteArray())
        }
        check(c.responseCode == 200)
    }

    /** Para Arranque: el sistema de un móvil con unos contactos y llamadas. */
    fun arranque() {
        preparar()
        contacto("Ana García", "+34 600 111 222", favorito = true)
        contacto("Luis Pérez", "611 222 333", favorito = true)
        contacto("Marta Ruiz", "622 333 444")
        llamada("806 123 456", CallLog.Calls.BLOCKED_TYPE, 12)
        llamada("+34 600 111 222", CallLog.Calls.INCOMING_TYPE, 45, 185)
        llamada("912 345 678", CallLog.Calls.MISSED_TYPE, 90)
        llamada("912 345 678", CallLog.Calls.MISSED_TYPE, 95)
        llamada("611 222 333", CallLog.Calls.OUTGOING_TYPE, 60 * 26, 62)
    }
}
