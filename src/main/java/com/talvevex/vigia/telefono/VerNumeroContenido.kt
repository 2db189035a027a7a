/*
 * Shows the reporting panel for one phone number in one of three states, chosen from caller-owned
 * MutableState holders: a status message when avisado is set, a name form when poniendoNombre is
 * true, and otherwise the action buttons. Reports go through Identificador.avisar on a plain
 * background Thread, and their results are written back only inside actividad.runOnUiThread. Once
 * avisado holds text, that message replaces the whole panel, and nothing here clears it.
 */
package com.talvevex.vigia.telefono

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import com.talvevex.vigia.comun.BotonTexto
import com.talvevex.vigia.comun.Identidad
import com.talvevex.vigia.comun.Identificador

/**
 * ctx is passed to every Identificador call and actividad is used only for runOnUiThread, though
 * both are MainActivity.
 */
internal class VerNumeroContenido(
    private val numero: String,
    private val ctx: MainActivity,
    private val actividad: MainActivity,
    private val identidad: MutableState<Identidad?>,
    private val avisado: MutableState<String?>,
    private val poniendoNombre: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // This is checked first, so "Enviando…" or a final result hides the form and the buttons
        // while a report is in flight and afterwards.
        val aviso = avisado.value
        if (aviso != null) {
            Text(aviso, fontSize = 14.sp)
        } else if (poniendoNombre.value) {
            // Nombre propuesto por el usuario, de 80 caracteres como mucho.
            val nombre = remember { mutableStateOf("") }
            // Longer input is cut to its first 80 characters rather than rejected, so pasted text
            // still fits.
            OutlinedTextField(
                value = nombre.value, onValueChange = { nombre.value = it.take(80) },
                label = { Text("¿Quién es?") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            Row(
                Modifier.fillMaxWidth(),
                Arrangement.End, Alignment.Top
            ) {
                BotonTexto(
                    "Cancelar",
                    { poniendoNombre.value = false }
                )
                BotonTexto("Enviar") {
                    val n = nombre.value.trim()
                    // Names shorter than 2 characters after trimming are silently ignored: " a "
                    // becomes "a" with length 1, so nothing is sent and avisado stays null.
                    if (n.length >= 2) {
                        avisado.value = "Enviando…"
                        Thread {
                            // Both the upload flag and the cache read are fetched off the UI
                            // thread. The cache is read after avisar, so identidad shows the local
                            // name even when the upload failed, as the failure text says.
                            val subido = Identificador
                                .avisar(ctx, numero, "nombre", n)
                            val nuevo = Identificador.enCache(ctx, numero)
                            // The state writes are posted back to the UI thread rather than made
                            // from the worker thread.
                            actividad.runOnUiThread {
                                identidad.value = nuevo
                                poniendoNombre.value = false
                                avisado.value = "Listo: en tu móvil ya sale como " +
                                        "«$n». " + (if (subido)
                                    "Cuando otros 2 usuarios de Vigía " +
                                            "digan lo mismo, lo verán todos."
                                else
                                    "No se ha podido enviar a la nube " +
                                            "ahora; en tu móvil ya está puesto.")
                            }
                        }.start()
                    }
                }
            }
        } else {
            Text(
                "Si sabes de quién es o te han intentado estafar, avísalo. " +
                        "Solo se envía el número y el nombre que escribas.",
                fontSize = 13.sp
            )
            Row(
                Modifier.fillMaxWidth(),
                Arrangement.SpaceEvenly, Alignment.Top
            ) {
                OutlinedButton(onClick = {
                    avisado.value = "Enviando…"
                    Thread {
                        // A scam report sends no name, and only the returned success flag chooses
                        // the message.
                        val subido = Identificador.avisar(ctx, numero, "estafa")
                        actividad.runOnUiThread {
                            avisado.value = if (subido)
                                "Gracias por avisar. Si más usuarios avisan, " +
                                        "Vigía avisará a todos."
                            else "No se ha podido enviar. Prueba más tarde."
                        }
                    }.start()
                }) { Text("🚨 Es estafa") }
                OutlinedButton(onClick = { poniendoNombre.value = true }) {
                    Text("✏️ ¿Sabes quién es?")
                }
            }
            // The exact source text "Lo pusiste tú" must match, so the removal button appears only
            // for names the cache marks with that source.
            if (identidad.value?.fuente == "Lo pusiste tú") {
                BotonTexto("Quitar el nombre que puse") {
                    // Unlike the reports, this runs synchronously on the click. The cache is then
                    // re-read so the panel shows whatever identity the number has left.
                    Identificador.ponerMiNombre(ctx, numero, null)
                    identidad.value = Identificador.enCache(ctx, numero)
                }
            }
            // Voto contrario cuando el número figura como estafa.
            if (identidad.value?.esEstafa == true) {
                BotonTexto("No es estafa, me conocen") {
                    avisado.value = "Enviando…"
                    Thread {
                        // The counter-vote uses the same avisar path with "no_estafa", and
                        // identidad is not refreshed afterwards.
                        val subido = Identificador.avisar(ctx, numero, "no_estafa")
                        actividad.runOnUiThread {
                            avisado.value = if (subido)
                                "Gracias, lo tendremos en cuenta."
                            else "No se ha podido enviar. Prueba más tarde."
                        }
                    }.start()
                }
            }
        }
    }
}
