/*
 * Screens incoming calls and lets outgoing ones pass. Each incoming number gets a risk verdict
 * from local rules, corrected by the identifier cache. Spam marks, existing silences, repeat
 * callers and an optional extra filter are then checked in a fixed order to reject, silence or
 * allow the call. After the response is sent, any risk not already handled is added to Historial
 * and shown as a notification.
 */
package com.talvevex.vigia.telefono

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import android.telecom.Call
import android.telecom.CallScreeningService

import androidx.core.content.ContextCompat

import com.talvevex.vigia.comun.Agenda
import com.talvevex.vigia.comun.Avisos
import com.talvevex.vigia.comun.Bloqueados
import com.talvevex.vigia.comun.Historial
import com.talvevex.vigia.comun.Identificador
import com.talvevex.vigia.comun.R
import com.talvevex.vigia.comun.Spam
import com.talvevex.vigia.comun.Suceso
import com.talvevex.vigia.comun.estafas.Numeros
import com.talvevex.vigia.comun.estafas.Riesgo

class FiltroLlamadas : CallScreeningService() {
    override fun onScreenCall(details: Call.Details) {
        // Solo se criban las entrantes: el resto pasa sin tocar.
        if (details.callDirection != Call.Details.DIRECTION_INCOMING) {
            // An empty response allows the call unchanged.
            respondToCall(details, CallScreeningService.CallResponse.Builder().build())
            return
        }
        val ctx: Context = this
        // Null when the call has no handle; a null or blank number is treated as hidden below.
        val numero = details.handle?.schemeSpecificPart
        val esContacto = Agenda.esContacto(ctx, numero)
        // Veredicto local, corregido por lo que ya haya en la caché del identificador.
        val veredicto = Identificador.ajustar(
            Numeros.evaluar(numero, esContacto, Bloqueados.estaBloqueado(ctx, numero)),
            Identificador.enCache(ctx, numero), esContacto
        )
        // Consulta en segundo plano para la próxima vez; no retrasa esta criba.
        if (!esContacto && !numero.isNullOrBlank()) {
            val app = applicationContext
            Thread { Identificador.consultar(app!!, numero, 3000) }.start()
        }
        val esOculto = numero.isNullOrBlank()
        // PELIGROSO is always cut. SOSPECHOSO is cut only if the setting says so. BAJO is cut only
        // when the number is hidden and hidden calls are set to be cut.
        val cortar = when (veredicto.riesgo) {
            Riesgo.PELIGROSO -> true
            Riesgo.SOSPECHOSO -> Ajustes.cortarSospechosas(ctx)
            Riesgo.BAJO -> esOculto && Ajustes.cortarOcultos(ctx)
            Riesgo.NINGUNO -> false
        }
        val b = CallScreeningService.CallResponse.Builder()
        // Qué se hace con una llamada que no se corta por riesgo: null = nada.
        var accion: String? = null
        // Cut and hidden calls skip these checks, so accion stays null for them and numero is
        // non-blank whenever accion is set.
        if (!cortar && !esOculto) {
            val marca = Spam.marcaDe(ctx, numero)
            val tipoSpam = if (esContacto) null else Spam.tipoDe(ctx, numero)
            val insistente = !esContacto && Molestos.sono(ctx, numero)
            // The first match wins. A spam mark rejects the call; an existing silence, a cloud
            // spam type or repeat calling only silence it.
            if (marca != null) {
                accion = "spam-cortada"
            } else if (Molestos.estaSilenciado(ctx, numero)) {
                accion = "silenciada"
            } else if (tipoSpam != null && Molestos.silenciarSpamNube(ctx)) {
                accion = "spam"
            } else if (insistente && Molestos.silenciarInsistentes(ctx)) {
                Molestos.silenciar(ctx, numero!!, Molestos.INSISTE_SILENCIO_MIN)
                val nombre = Agenda.nombre(ctx, numero)
                // The id is the number's hash masked to 0..4095 plus 1100. For example, a hash
                // ending in 0x345 gives 837 + 1100 = 1937, so the same number always gets the same
                // id.
                Avisos.avisar(ctx, (numero.hashCode() and 0xfff) + 1100, false,
                    "He silenciado a ${nombre ?: numero} durante 1 hora",
                    "Te ha llamado 3 veces en 10 minutos. Sus llamadas no sonar\u00e1n; las ver\u00e1s en Recientes. Puedes quitarlo en la pesta\u00f1a Vig\u00eda.",
                    Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), R.drawable.ic_aviso)
                accion = "silenciada"
            }
        }
        // The extra filter runs only for calls not already cut or acted on, and a null filter
        // counts as false.
        val adicional = !cortar && accion == null &&
            filtroAdicional?.invoke(this, numero) == true
        if (cortar || adicional || accion == "spam-cortada") {
            // Rejected without ringing or a notification, but still written to the call log.
            b.setDisallowCall(true).setRejectCall(true).setSkipCallLog(false).setSkipNotification(true)
        } else if (accion != null) {
            b.setSilenceCall(true)
        }
        if (accion != null) {
            // Both spam outcomes are recorded as spam.
            Molestos.apuntar(ctx, numero, if (accion != "silenciada") "spam" else "silenciada")
            if (accion != "spam-cortada") {
                // Rejected calls are not added to the set of currently silenced numbers.
                Molestos.silenciadasAhora.add(Numeros.clave(numero!!))
            }
        }
        // The response goes out before the history and notification work below.
        respondToCall(details, b.build())

        // El aviso por riesgo solo sale si no se actuó ya por otra vía.
        if (accion != null || adicional) return
        if (veredicto.riesgo == Riesgo.NINGUNO) return
        if (veredicto.riesgo == Riesgo.BAJO && !cortar && !Ajustes.avisarDudosos(ctx)) return
        val ident = if (esOculto) "N\u00famero oculto" else numero!!
        // PELIGROSO always cuts, so the fallbacks here only cover an uncut BAJO verdict.
        val tipo = if (cortar) "bloqueado" else if (veredicto.riesgo == Riesgo.SOSPECHOSO) "sospechoso" else "aviso"
        val titulo = when {
            cortar -> "Llamada cortada"
            veredicto.riesgo == Riesgo.SOSPECHOSO -> "Cuidado: posible estafa"
            else -> "Ojo con esta llamada"
        }
        // Empty parts are dropped so the joined text has no stray spaces.
        val detalle = listOf(veredicto.motivo, veredicto.consejo)
            .filter(String::isNotEmpty)
            .joinToString(" ")
        Historial.anadir(ctx, Suceso(System.currentTimeMillis(), System.currentTimeMillis(),
            "llamada", ident, tipo, titulo, detalle))
        // Uses the same id scheme with base 1000, giving ids 1000..5095.
        Avisos.avisar(ctx, (ident.hashCode() and 0xfff) + 1000, !cortar && veredicto.riesgo == Riesgo.SOSPECHOSO,
            "$titulo \u00b7 $ident", detalle,
            Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), R.drawable.ic_aviso)
    }

    companion object {
        /** Filtro extra opcional: si devuelve true, la llamada se corta. */
        @Volatile
        var filtroAdicional: ((Context, String?) -> Boolean)? = null

        /**
         * ¿Figura este teléfono en la agenda? Sin permiso de contactos o ante
         * cualquier error, se responde que no.
         */
        fun esContacto(ctx: Context, numero: String?): Boolean {
            if (numero.isNullOrBlank()) return false
            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED
            ) return false
            return try {
                val uri = Uri.withAppendedPath(
                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(numero)
                )
                // Any matching row from the PhoneLookup filter means the number is a contact; a
                // null cursor means it is not.
                ctx.contentResolver.query(uri, arrayOf(ContactsContract.Contacts._ID), null, null, null)
                    ?.use { it.count > 0 } ?: false
            } catch (e: Exception) {
                false
            }
        }
    }
}
