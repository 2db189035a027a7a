package com.talvevex.vigia.correo

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.talvevex.vigia.comun.Compartir
import com.talvevex.vigia.comun.ambar
import com.talvevex.vigia.comun.rojo
import com.talvevex.vigia.comun.suave
import com.talvevex.vigia.comun.verde
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.mail.AuthenticationFailedException
import javax.mail.SendFailedException
import javax.mail.internet.AddressException
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Un fallo de red o de correo, contado para el usuario. */
fun mensajeError(e: Throwable): String {
    for (c in generateSequence(e) { it.cause }.take(8)) when (c) {
        is AuthenticationFailedException ->
            return "El servidor no acepta el usuario o la contraseña. Revísalos (algunos proveedores piden una contraseña de aplicación)."
        is UnknownHostException -> return "No se encuentra el servidor ${c.message.orEmpty()}. Revisa su nombre y la conexión."
        is SSLException -> return "No se ha podido abrir una conexión segura con el servidor. Revisa el puerto y la seguridad."
        is ConnectException -> return "No se puede conectar con el servidor. Revisa el servidor, el puerto y la conexión."
        is SocketTimeoutException -> return "El servidor no responde. Prueba otra vez dentro de un rato."
        is AddressException, is SendFailedException -> return "Alguna dirección no es válida: revisa los destinatarios."
    }
    return e.message?.takeIf { it.isNotBlank() } ?: "Algo ha fallado (${e.javaClass.simpleName})."
}

/** Color de un nivel: verde sin señales, ámbar sospechoso, rojo peligroso; gris si aún no se analizó. */
fun colorNivel(nivel: Int): Color = when (nivel) {
    SEGURO -> verde
    SOSPECHOSO -> ambar
    PELIGROSO -> rojo
    else -> suave
}

/** Descarga el adjunto y lo abre con la app que el usuario tenga para su tipo; si falla, [alFallar] con el motivo. */
suspend fun abrirAdjunto(act: Activity, c: Cuenta, carpeta: Carpeta, uid: Long, a: AdjuntoInfo, alFallar: (String) -> Unit) {
    val r = withContext(Dispatchers.IO) { runCatching { Buzon.guardarAdjunto(act, c, carpeta, uid, a) } }
    val archivo = r.getOrElse { alFallar(mensajeError(it)); return }
    try {
        act.startActivity(Intent(Intent.ACTION_VIEW)
            .setDataAndType(Compartir.uriDe(act, archivo), a.tipo.ifBlank { "application/octet-stream" })
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    } catch (_: ActivityNotFoundException) {
        alFallar("No hay ninguna app para abrir «${a.nombre}».")
    }
}

suspend fun abrirAdjunto(act: Activity, c: Cuenta, carpeta: Carpeta, r: Resumen, a: AdjuntoInfo, error: MutableState<String?>) =
    abrirAdjunto(act, c, carpeta, r.uid, a) { error.value = it }
