/*
 * Shows a card that either manages a cloud copy already linked to this phone or walks the user
 * through linking one. There are two routes to a link: scanning a QR that yields a code, or giving
 * an email, polling until it is confirmed and then typing a recovery key that yields a code. Both
 * routes end in `unir`. All state lives in remembered Compose variables that the local functions
 * and coroutine callbacks share, and `paso` picks which unlinked screen is drawn. Blocking
 * `CuentaPluma` and `Sincro` calls run on `Dispatchers.IO` inside `runCatching`, and the buttons
 * that start them check `ocupado` first.
 */
package com.talvevex.vigia.telefono.nube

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
import com.talvevex.vigia.comun.Tarjeta
import com.talvevex.vigia.comun.rojo
import com.talvevex.vigia.comun.suave
import com.talvevex.vigia.comun.verde
import com.talvevex.vigia.nube.CuentaPluma
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Copia cifrada de la agenda y los favoritos en la nube.
 *
 * Se une a la misma cuenta que Bóveda: con el código del QR que muestra en el
 * ordenador, o con el correo y la clave de recuperación.
 */
@Composable
fun TarjetaNube(act: Activity) {
    // Coroutines launched from this scope belong to the composition, so they are cancelled when
    // the card leaves the screen.
    val scope = rememberCoroutineScope()
    // The initial value is read only when the card first enters composition; after that, only
    // `unir` and the unlink button change it.
    var vinculada by remember { mutableStateOf(CuentaPluma.vinculada(act)) }
    // When an email request was saved earlier as an email and request pair, the card resumes
    // waiting on it instead of starting over.
    var paso by remember {
        mutableStateOf<Paso>(
            CuentaPluma.pendiente(act)?.let { (c, s) -> Paso.Esperando(c, s) } ?: Paso.Inicio,
        )
    }
    // This is shown only in the waiting step; the polling loop sets it on `CuentaPluma.SinRed` and
    // clears it on the next answered poll.
    var sinRed by remember { mutableStateOf(false) }
    // This holds the status text of the last sync; it is null after unlinking, and then nothing is
    // shown.
    var estado by remember { mutableStateOf(Sincro.ultimo(act)) }
    // One message slot is shared by every step, and each step clears it when the user starts a new
    // action.
    var error by remember { mutableStateOf<String?>(null) }
    var ocupado by remember { mutableStateOf(false) }

    // This shows a placeholder status, runs the sync off the main thread and then reports any
    // failure message, with a fallback text for exceptions that have none.
    fun sincronizarYa() {
        ocupado = true; error = null; estado = "Sincronizando…"
        scope.launch {
            val r = withContext(Dispatchers.IO) {
                runCatching { Sincro.sincronizar(act) }
            }
            ocupado = false
            r.onFailure { error = it.message ?: "No se ha podido sincronizar." }
            // The status is re-read after both success and failure, so the placeholder is always
            // replaced by whatever `Sincro` has stored.
            estado = Sincro.ultimo(act)
        }
    }

    /** Une este móvil a la cuenta y, enseguida, copia la agenda por primera vez. */
    fun unir(codigo: String, correo: String?) {
        // If `vincular` throws, nothing after it runs, so the saved request and the current step
        // survive and the user can retry.
        try {
            CuentaPluma.vincular(act, codigo, correo)
            // The pending request is dropped only after a successful link, so a failed link can
            // still be resumed.
            CuentaPluma.olvidarPendiente(act)
            vinculada = true
            // The step is reset so that unlinking later shows the start screen rather than a
            // finished step.
            paso = Paso.Inicio
            Sincro.programar(act)
            // `ocupado` has already been cleared by the key flow before this call, so this first
            // sync is not blocked.
            sincronizarYa()
        } catch (e: Exception) {
            error = e.message ?: "No se ha podido unir la cuenta."
        }
    }

    Tarjeta("Copia de tu agenda en agendasegura.example") {
        // A linked account takes priority over `paso`, which keeps its value while linked.
        if (vinculada) {
            val quien = CuentaPluma.correo(act)?.let { " ($it)" } ?: ""
            Text(
                "Tus contactos y favoritos se guardan cifrados en tu cuenta$quien. " +
                    "Si cambias de móvil, al unir la misma cuenta vuelven solos. " +
                    "Las fotos no se copian.",
                fontSize = 14.sp,
            )
            // After a failed sync, both lines can appear together: the last stored status and the
            // failure.
            estado?.let { Text(it, color = verde, fontSize = 13.sp) }
            error?.let { Text(it, color = rojo, fontSize = 13.sp) }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // While a sync runs, a click does nothing and the label shows progress.
                Button(
                    onClick = {
                        if (!ocupado) sincronizarYa()
                    },
                ) { Text(if (ocupado) "Sincronizando…" else "Sincronizar ahora") }
                BotonTexto("Desunir") {
                    // The account and the local state of the copy (base, status, periodic job) are forgotten. The
                    // step is left as it was.
                    CuentaPluma.desvincular(act)
                    Sincro.olvidarEstado(act)
                    // Setting this false hands drawing over to the `paso` branches below.
                    vinculada = false
                    estado = null
                    error = null
                }
            }
        } else when (val p = paso) {
            // The start step offers the QR route and the email route.
            Paso.Inicio -> {
                Text(
                    "Guarda tus contactos y favoritos, cifrados, en tu cuenta de " +
                        "agendasegura.example (la misma de Bóveda).",
                    fontSize = 14.sp,
                )
                error?.let { Text(it, color = rojo, fontSize = 13.sp) }
                Spacer(Modifier.height(8.dp))
                // Escanea el QR que muestra Bóveda en el ordenador.
                Button(
                    onClick = {
                        error = null
                        val escaner = GmsBarcodeScanning.getClient(
                            act, GmsBarcodeScannerOptions.Builder()
                                .setBarcodeFormats(Barcode.FORMAT_QR_CODE).build(),
                        )
                        escaner.startScan()
                            .addOnSuccessListener { q ->
                                val cod = q.rawValue?.let(CuentaPluma::codigoDeQr)
                                // A missing raw value and a QR that `codigoDeQr` rejects get the
                                // same message; the QR route knows no email, so it passes null.
                                if (cod == null) error =
                                    "Ese QR no es el de Bóveda. En Bóveda del ordenador: vincular el móvil."
                                else unir(cod, null)
                            }
                            .addOnFailureListener { error = "No se ha podido abrir la cámara para el QR." }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Escanear el QR de Bóveda") }
                // The error is cleared so that a scan message from the start step is not carried
                // into the email form.
                OutlinedButton(
                    onClick = { error = null; paso = Paso.Correo },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Con mi correo") }
            }

            Paso.Correo -> {
                // State remembered inside a branch is dropped when the branch leaves composition,
                // so the field is empty each time this step is entered.
                var correo by remember { mutableStateOf("") }
                OutlinedTextField(
                    value = correo,
                    onValueChange = { correo = it.trim() },
                    label = { Text("Correo de tu cuenta") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    modifier = Modifier.fillMaxWidth(),
                )
                error?.let { Text(it, color = rojo, fontSize = 13.sp) }
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    BotonTexto("Cancelar") { paso = Paso.Inicio; error = null }
                    Button(
                        onClick = {
                            if (!ocupado) {
                                ocupado = true; error = null
                                scope.launch {
                                    val c = correo.trim()
                                    val r = withContext(Dispatchers.IO) {
                                        runCatching { CuentaPluma.enviarCorreo(c) }
                                    }
                                    ocupado = false
                                    // On success the email and request are saved for resuming, and
                                    // the step moves to waiting on them.
                                    r.fold(
                                        onSuccess = { s ->
                                            CuentaPluma.recordarPendiente(act, c, s)
                                            sinRed = false
                                            paso = Paso.Esperando(c, s)
                                        },
                                        onFailure = { error = it.message ?: "No se ha podido mandar el correo." },
                                    )
                                }
                            }
                        },
                    ) { Text(if (ocupado) "Enviando…" else "Seguir") }
                }
            }

            is Paso.Esperando -> {
                Text(
                    "Te hemos mandado un correo a ${p.correo}. Ábrelo y pulsa el enlace " +
                        "para confirmar. Esta pantalla sigue sola.",
                    fontSize = 14.sp,
                )
                error?.let { Text(it, color = rojo, fontSize = 13.sp) }
                // A lost connection is reported but does not stop the polling.
                if (sinRed) Text(
                    "Ahora mismo no hay conexión. Lo sigo intentando solo; no hace falta repetir nada.",
                    color = suave,
                    fontSize = 13.sp,
                )
                // Sondeo: cada 3 s, hasta unos 15 minutos.
                LaunchedEffect(p) {
                    // There are 300 attempts: the first runs at once and the other 299 each wait 3
                    // s first, which is 897 s, about 15 min, plus request time. Keyed on `p`, the
                    // effect restarts for a new request and stops when `paso` leaves this step.
                    repeat(300) {
                        if (it > 0) delay(3_000)
                        val r = withContext(Dispatchers.IO) {
                            runCatching { CuentaPluma.comprobar(p.solicitud) }
                        }
                        val e = r.exceptionOrNull()
                        if (e != null) {
                            // A `SinRed` failure uses up one attempt and moves on to the next
                            // iteration.
                            if (e is CuentaPluma.SinRed) { sinRed = true; return@repeat }
                            // Any other failure ends polling with its message, while the step
                            // stays here until the user cancels.
                            CuentaPluma.olvidarPendiente(act)
                            error = e.message
                            return@LaunchedEffect
                        }
                        sinRed = false
                        // A null result means not yet confirmed; a non-null one becomes the
                        // `cuenta` of the key step.
                        r.getOrNull()?.let { ok ->
                            paso = Paso.Recuperacion(p.correo, ok)
                            return@LaunchedEffect
                        }
                    }
                    // This is reached only after every attempt passed with no confirmation and no
                    // fatal error.
                    CuentaPluma.olvidarPendiente(act)
                    error = "Ha pasado mucho tiempo. Vuelve a empezar."
                }
                BotonTexto("Cancelar") {
                    // Changing `paso` makes this branch leave composition, which also cancels the
                    // polling effect.
                    CuentaPluma.olvidarPendiente(act)
                    paso = Paso.Inicio
                    error = null
                }
            }

            is Paso.Recuperacion -> {
                // The key exists only in this branch's state and is gone when the step is left.
                var clave by remember { mutableStateOf("") }
                Text(
                    "Confirmado. Escribe tu clave de recuperación de Pluma Nube " +
                        "(13 grupos de 4 letras y números). No se guarda.",
                    fontSize = 14.sp,
                )
                OutlinedTextField(
                    value = clave,
                    onValueChange = { clave = it.uppercase().take(70) },
                    label = { Text("Clave de recuperación") },
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                    modifier = Modifier.fillMaxWidth(),
                )
                error?.let { Text(it, color = rojo, fontSize = 13.sp) }
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    BotonTexto("Cancelar") { CuentaPluma.olvidarPendiente(act); paso = Paso.Inicio; error = null }
                    Button(
                        onClick = {
                            if (!ocupado) {
                                ocupado = true; error = null
                                scope.launch {
                                    val r = withContext(Dispatchers.IO) {
                                        runCatching {
                                            // `sesion` turns the confirmed account and the key
                                            // into the code that `unir` expects.
                                            CuentaPluma.sesion(p.cuenta, clave)
                                        }
                                    }
                                    // `ocupado` is cleared before `unir`, whose first sync sets it
                                    // again.
                                    ocupado = false
                                    // Unlike the QR route, this passes the confirmed email to
                                    // `unir`.
                                    r.onSuccess { cod -> unir(cod, p.correo) }
                                        .onFailure { e -> error = e.message }
                                }
                            }
                        },
                    ) { Text(if (ocupado) "Comprobando…" else "Unir") }
                }
            }
        }
    }
}
