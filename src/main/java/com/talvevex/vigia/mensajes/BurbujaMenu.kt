/*
 * Builds the items of a message bubble's dropdown menu, showing each one only when the message's
 * flags allow it. Every click first sets the shared menu state to false to close the menu, then
 * acts. Retry and delete work runs on a new thread. Sharing an attachment copies the file on a
 * worker thread and returns to the UI thread with runOnUiThread before opening the share sheet.
 */
package com.talvevex.vigia.mensajes

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.talvevex.vigia.comun.Compartir

import java.io.File

/** Opciones del menú desplegable de una burbuja de mensaje. */
@Composable
internal fun ColumnScope.BurbujaMenu(
    m: Mensaje,
    ctx: MainActivity,
    menu: MutableState<Boolean>,
    activity: MainActivity,
    de: String
) {
    // Shares only the first attachment if there is one, otherwise the message text.
    DropdownMenuItem(
        text = { Text("Compartir") },
        onClick = {
            menu.value = false
            val a = m.adjuntos.firstOrNull()
            if (a != null) compartirAdjunto(ctx, a, activity, m)
            else Compartir.texto(ctx, m.texto, "Compartir mensaje")
        },
        leadingIcon = { Icon(Icons.Filled.Share, contentDescription = null) }
    )
    if (m.texto.isNotBlank()) {
        DropdownMenuItem(
            text = { Text("Copiar") },
            onClick = {
                menu.value = false
                activity.getSystemService(ClipboardManager::class.java)!!
                    .setPrimaryClip(ClipData.newPlainText("SMS", m.texto))
            }
        )
    }
    if (!m.esMio) {
        DropdownMenuItem(
            text = { Text("Analizar") },
            onClick = {
                menu.value = false
                activity.ir(Vista.Analisis(m.texto, de))
            }
        )
    }
    // Only failed messages that are not MMS get a retry, and the retry resends just the text to
    // the message's address.
    if (m.fallido && !m.esMms) {
        DropdownMenuItem(
            text = { Text("Reintentar") },
            onClick = {
                menu.value = false
                // Se borra el mensaje fallido y se envía de nuevo.
                Thread {
                    // The failed copy is deleted first and the text is sent afterwards, both in
                    // this order on the same thread.
                    Sms.borrarMensaje(ctx, m.id)
                    Sms.enviar(ctx, m.direccion, m.texto)
                }.start()
            }
        )
    }
    // Offered only for the user's own encrypted messages for which Extras.mid returns a value for
    // the message key.
    if (m.esMio && m.cifrado && Extras.mid(ctx, m.clave) != null) {
        DropdownMenuItem(
            text = { Text("Borrar para los dos") },
            onClick = {
                menu.value = false
                Thread { Extras.borrarParaLosDos(ctx, de, m.clave) }.start()
            }
        )
    }
    // Always shown: only the label changes for the user's own encrypted messages, and the action
    // is Sms.borrar in every case.
    DropdownMenuItem(
        text = { Text(if (m.cifrado && m.esMio) "Borrar solo para mí" else "Borrar") },
        onClick = {
            menu.value = false
            Thread { Sms.borrar(ctx, m) }.start()
        }
    )
}

/** En segundo plano copia el adjunto y, si se pudo, abre el panel de compartir. */
private fun compartirAdjunto(ctx: MainActivity, a: Adjunto, activity: MainActivity, m: Mensaje) {
    Thread {
        // If the copy returns null, the thread ends here and no share sheet opens.
        val f = Mms.copiar(ctx, a) ?: return@Thread
        activity.runOnUiThread { compartirArchivo(ctx, f, a, m) }
    }.start()
}

/** Abre el panel de compartir con el archivo y, si lo hay, el texto del mensaje. */
private fun compartirArchivo(ctx: MainActivity, f: File, a: Adjunto, m: Mensaje) {
    Compartir.archivo(ctx, f, a.tipo, "Compartir", m.texto.ifBlank { null })
}
