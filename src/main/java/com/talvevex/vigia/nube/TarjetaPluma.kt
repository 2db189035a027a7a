/*
 * Shows the Pluma ID account card and runs sign-in as a small state machine kept in Compose state.
 * The step moves from Inicio to Correo, then to Esperando while a confirmation link is polled,
 * then to Recuperacion, where the recovery key is exchanged for a session. The QR path skips those
 * steps and passes the scanned code straight to unir, which is also where the recovery path ends:
 * it marks the card as linked, returns to Inicio and calls alCambiar, then alSincronizar. Network
 * calls run on Dispatchers.IO, and their results are written back to state on the main thread. A
 * listener registered with CuentaPluma keeps vinculada current when the link changes elsewhere.
 */
package com.talvevex.vigia.nube

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import com.talvevex.vigia.comun.BotonTexto
import com.talvevex.vigia.comun.Rojo
import com.talvevex.vigia.comun.Suave
import com.talvevex.vigia.comun.Tarjeta
import com.talvevex.vigia.comun.Verde
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Entrar con la cuenta Pluma ID.
//
// Dos formas de llegar: con el correo (se confirma por un enlace y luego se pide la clave de
// recuperación) o leyendo el QR de Bóveda.
@Composable
fun TarjetaPluma(act: Activity, queGuarda: String, estado: String?, ocupado: Boolean, error: String?, alSincronizar: () -> Unit, alCambiar: () -> Unit = {}) {
    val alcance = rememberCoroutineScope()
    // Read once when the card is first composed. After that, only the listener, the Salir button
    // and unir update it.
    var vinculada by remember { mutableStateOf(CuentaPluma.vinculada(act)) }
    // If CuentaPluma already holds a pending request, the card opens in the waiting step with its
    // stored email and request, so polling resumes instead of starting over.
    var paso by remember { mutableStateOf<Paso>(CuentaPluma.pendiente(act)?.let { Paso.Esperando(it.first, it.second) } ?: Paso.Inicio) }
    var sinRed by remember { mutableStateOf(false) }
    var fallo by remember { mutableStateOf<String?>(null) }
    // This flag is shared by the Correo and Recuperacion steps. While a request is in flight,
    // further taps on either main button return without doing anything.
    var esperando by remember { mutableStateOf(false) }
    // Se sigue la vinculación por su oyente, para enterarse cuando cambia desde otro sitio.
    DisposableEffect(act) {
        // The listener can be called from any thread, so state is only changed inside
        // runOnUiThread.
        val oyente: () -> Unit = {
            act.runOnUiThread {
                val ahora = CuentaPluma.vinculada(act)
                if (vinculada != ahora) {
                    vinculada = ahora
                    // When the account becomes linked from elsewhere, any half-finished sign-in
                    // step is dropped. Unlinking from elsewhere leaves the step as it is.
                    if (ahora) paso = Paso.Inicio
                }
            }
        }
        CuentaPluma.oyentes.add(oyente)
        // Removing the listener when the card leaves composition stops it from writing to state
        // that no longer exists.
        onDispose { CuentaPluma.oyentes.remove(oyente) }
    }

    Tarjeta("Tu cuenta Pluma ID") {
        if (vinculada) {
            val correo = CuentaPluma.correo(act)
            // If no email is stored, the parenthetical is left out and only the base sentence is
            // shown.
            Text("Has entrado con tu cuenta de miscuentas.example" + (correo?.let { " ($it)" } ?: "") + ". $queGuarda Todo va cifrado de extremo a extremo: el servidor no lo puede leer.", fontSize = 14.sp)
            estado?.let { Text(it, color = Verde, fontSize = 13.sp) }
            error?.let { Text(it, color = Rojo, fontSize = 13.sp) }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                // The button stays enabled during a sync, but a tap while ocupado is true is
                // ignored.
                Button(onClick = { if (!ocupado) alSincronizar() }) { Text(if (ocupado) "Sincronizando…" else "Sincronizar ahora") }
                // vinculada is cleared here right away instead of waiting for the listener, so the
                // card switches back to the sign-in steps in this same recomposition.
                BotonTexto("Salir") { CuentaPluma.desvincular(act); vinculada = false; alCambiar() }
            }
        } else when (val p = paso) {
            Paso.Inicio -> {
                Text("Entra con tu cuenta de miscuentas.example (la misma de Bóveda y Vigía Teléfono). $queGuarda", fontSize = 14.sp)
                fallo?.let { Text(it, color = Rojo, fontSize = 13.sp) }
                Spacer(Modifier.height(8.dp))
                Button(onClick = { fallo = null; paso = Paso.Correo }, modifier = Modifier.fillMaxWidth()) { Text("Con mi correo") }
                OutlinedButton(onClick = {
                    fallo = null
                    // Solo se leen códigos QR.
                    val opciones = GmsBarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build()
                    GmsBarcodeScanning.getClient(act, opciones).startScan()
                        .addOnSuccessListener { c ->
                            val llave = c.rawValue?.let { CuentaPluma.codigoDeQr(it) }
                            // This message covers a scan with no raw value and a code that
                            // codigoDeQr rejects. A valid code goes to unir with a null email,
                            // because this path never asks for one.
                            if (llave == null) fallo = "Ese QR no es el de Bóveda. En Bóveda del ordenador: vincular el móvil."
                            else unir(act, alCambiar, alSincronizar, { vinculada = it }, { paso = it }, { fallo = it }, llave, null)
                        }
                        .addOnFailureListener { fallo = "No se ha podido abrir la cámara para el QR." }
                }, modifier = Modifier.fillMaxWidth()) { Text("Leer el QR de Bóveda") }
            }
            Paso.Correo -> {
                // This state is remembered inside the branch, so it is forgotten whenever the step
                // changes. Coming back to Correo starts with an empty field.
                var correo by remember { mutableStateOf("") }
                // Trimming on every change means spaces can never be typed into the field, not
                // even between characters.
                OutlinedTextField(value = correo, onValueChange = { correo = it.trim() }, modifier = Modifier.fillMaxWidth(), label = { Text("Tu correo") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email), singleLine = true)
                fallo?.let { Text(it, color = Rojo, fontSize = 13.sp) }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                    BotonTexto("Cancelar") { paso = Paso.Inicio; fallo = null }
                    Button(onClick = {
                        if (esperando) return@Button
                        esperando = true; fallo = null
                        alcance.launch {
                            runCatching {
                                // Whatever enviarCorreo returns is kept as the request that the
                                // waiting step polls. Any exception skips the step change and
                                // shows its message instead.
                                val s = withContext(Dispatchers.IO) { CuentaPluma.enviarCorreo(correo) }
                                paso = Paso.Esperando(correo, s)
                            }.onFailure { fallo = it.message }
                            // This runs after both success and failure, so the button is always
                            // usable again.
                            esperando = false
                        }
                    }) { Text(if (esperando) "Enviando…" else "Seguir") }
                }
            }
            is Paso.Esperando -> {
                Text("Te hemos mandado un correo a ${p.correo}. Ábrelo y pulsa el enlace para confirmar. Esta pantalla sigue sola.", fontSize = 14.sp)
                fallo?.let { Text(it, color = Rojo, fontSize = 13.sp) }
                if (sinRed) Text("Ahora mismo no hay conexión. Lo sigo intentando solo; no hace falta repetir nada.", color = Suave, fontSize = 13.sp)
                // Se consulta sola cada 3 s hasta que el enlace se confirma.
                LaunchedEffect(p) {
                    // The first check runs immediately and each later one waits 3000 ms first. 299
                    // delays × 3 s = 897 s, so the loop gives up after about fifteen minutes, plus
                    // the time the requests themselves take.
                    repeat(300) {
                        if (it > 0) delay(3000)
                        // Exceptions are wrapped into a Result on the IO thread, so the decision
                        // below happens on the main thread.
                        val consulta = withContext(Dispatchers.IO) { runCatching { CuentaPluma.comprobar(p.solicitud) } }
                        val aviso = consulta.exceptionOrNull()
                        when {
                            aviso == null -> {
                                sinRed = false
                                // A null result means the link is not confirmed yet, and the loop
                                // keeps going. A value moves to Recuperacion and ends the effect.
                                // Because the effect is keyed on p, leaving this step cancels the
                                // polling.
                                consulta.getOrNull()?.let { paso = Paso.Recuperacion(p.correo, it); return@LaunchedEffect }
                            }
                            // Sin red no se rinde: se sigue intentando. Otro aviso sí se enseña y para.
                            aviso is CuentaPluma.SinRed -> sinRed = true
                            else -> { CuentaPluma.olvidarPendiente(act); fallo = aviso.message; return@LaunchedEffect }
                        }
                    }
                    // Tras unos quince minutos sin confirmar se deja de esperar.
                    CuentaPluma.olvidarPendiente(act)
                    fallo = "Ha pasado mucho tiempo. Vuelve a empezar."
                }
                // Forgetting the pending request means a recreated card will not resume this
                // request.
                BotonTexto("Cancelar") { CuentaPluma.olvidarPendiente(act); paso = Paso.Inicio; fallo = null }
            }
            is Paso.Recuperacion -> {
                // La clave de recuperación solo se usa para entrar; no se guarda.
                var clave by remember { mutableStateOf("") }
                Text("Confirmado. Escribe tu clave de recuperación de Pluma Nube (13 grupos de 4 letras y números). No se guarda.", fontSize = 14.sp)
                // Input is upper-cased as it is typed and cut to 70 characters. That leaves room
                // for 52 key characters plus separators.
                OutlinedTextField(value = clave, onValueChange = { clave = it.uppercase().take(70) }, modifier = Modifier.fillMaxWidth(), label = { Text("Clave de recuperación") }, keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters))
                Text("Está en el PDF o la hoja que guardaste al crear la cuenta, y también en Bóveda.", color = Suave, fontSize = 12.sp)
                fallo?.let { Text(it, color = Rojo, fontSize = 13.sp) }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                    BotonTexto("Cancelar") { CuentaPluma.olvidarPendiente(act); paso = Paso.Inicio; fallo = null }
                    Button(onClick = {
                        if (esperando) return@Button
                        esperando = true; fallo = null
                        alcance.launch {
                            val r = withContext(Dispatchers.IO) {
                                runCatching {
                                    // Only letters and digits are sent. For example, "ab12-cd34"
                                    // is shown as "AB12-CD34" and sent as "AB12CD34".
                                    CuentaPluma.sesion(p.cuenta, clave.filter { it.isLetterOrDigit() })
                                }
                            }
                            // The flag is cleared before unir, so the button works again even if
                            // linking fails.
                            esperando = false
                            r.onSuccess { unir(act, alCambiar, alSincronizar, { vinculada = it }, { paso = it }, { fallo = it }, it, p.correo) }
                            r.onFailure { fallo = it.message }
                        }
                    }) { Text(if (esperando) "Comprobando…" else "Entrar") }
                }
            }
        }
    }
}

// Vincula la cuenta con la sesión obtenida, vuelve al inicio y avisa del cambio.
private fun unir(act: Activity, alCambiar: () -> Unit, alSincronizar: () -> Unit, ponerVinculada: (Boolean) -> Unit, ponerPaso: (Paso) -> Unit, ponerFallo: (String?) -> Unit, s: String, correo: String?) {
    // unir takes setters instead of state because it sits outside the composable. On the recovery
    // path it is called on the main thread after the IO call returns.
    try {
        // If vincular throws, nothing after it runs: the pending request is kept, the step does
        // not change, and only the error is shown.
        CuentaPluma.vincular(act, s, correo)
        CuentaPluma.olvidarPendiente(act)
        ponerVinculada(true)
        ponerPaso(Paso.Inicio)
        // Listeners are told about the change first, and only then is the first sync started.
        alCambiar()
        alSincronizar()
    } catch (e: Exception) {
        // This fallback text is used when the exception carries no message.
        ponerFallo(e.message ?: "No se ha podido unir la cuenta.")
    }
}
