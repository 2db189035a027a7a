/*
 * Receives the result of an MMS send or download. The result code is read first. The work then
 * moves to a thread kept alive with goAsync: a sent row goes to the sent or failed box and its
 * file is deleted, while a downloaded file goes to Mms.descargado with its transaction, sender and
 * subscription.
 */
package com.talvevex.vigia.mensajes

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Telephony
import java.io.File

/** Resultados de envío y de descarga de MMS. */
class ResultadoMms : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // Read before goAsync, which detaches the pending result; after that resultCode would no
        // longer report this broadcast's code.
        val ok = resultCode == Activity.RESULT_OK
        val pendiente = goAsync()
        Thread {
            try {
                // With no action the thread ends here, and finish still runs.
                when (intent.action ?: return@Thread) {
                    "com.talvevex.vigia.mensajes.MMS_ENVIADO" -> {
                        // la fila pasa a enviados o a fallidos según el resultado
                        intent.getStringExtra("fila")?.let { Mms.moverA(ctx, Uri.parse(it), if (ok) Telephony.BaseMmsColumns.MESSAGE_BOX_SENT else Telephony.BaseMmsColumns.MESSAGE_BOX_FAILED) }
                        intent.getStringExtra("archivo")?.let { File(it).delete() }
                        if (!ok) AvisosSms.fallo(ctx)
                    }
                    "com.talvevex.vigia.mensajes.MMS_DESCARGADO" -> {
                        intent.getStringExtra("archivo")?.let {
                            Mms.descargado(
                                ctx, File(it),
                                intent.getStringExtra("trans") ?: "",
                                intent.getStringExtra("de") ?: "",
                                intent.getIntExtra("sub", -1),
                                ok,
                            )
                        }
                    }
                }
            } finally {
                pendiente.finish()
            }
        }.start()
    }
}
