/*
 * Shows the silence and spam-mark controls for one phone number. The caller owns both states
 * (`hastaState` for the silence end time, `marcaState` for the mark), and this class only reads
 * and writes them, so the screen redraws as soon as a button sets them. The silence branch and the
 * mark branch are independent: each one shows either the current setting with a button to undo it,
 * or the buttons that set it. Silence writes go through `Molestos` on the UI thread. Mark writes
 * go through `Spam` on new threads.
 */
package com.talvevex.vigia.telefono

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvevex.vigia.comun.BotonTexto
import com.talvevex.vigia.comun.Spam
import com.talvevex.vigia.comun.ambar
import com.talvevex.vigia.comun.rojo
import com.talvevex.vigia.comun.suave

internal class VerNumeroMolestias(
    private val etiqueta: String?,
    private val ctx: MainActivity,
    private val numero: String,
    private val owner: MainActivity,
    private val hastaState: MutableState<Long>,
    private val marcaState: MutableState<String?>,
) : @Composable() (() -> Unit) {
    @Composable()
    override fun invoke() {
        // These delegates write through to the passed-in states, so changes reach the caller and
        // trigger recomposition.
        var hasta by hastaState
        var marca by marcaState
        if (etiqueta != null) {
            // The type is looked up again on every recomposition while a label is present. Only
            // the result "spam" gives red, and any other result gives amber.
            val tipo = Spam.tipoDe(ctx, numero)
            Text(
                etiqueta, color = if (tipo == "spam") {
                    rojo
                } else {
                    ambar
                }, fontSize = 14.sp
            )
        }
        // Zero means not silenced; removing the silence sets it back to zero so the duration
        // buttons come back.
        if (hasta > 0L) {
            Text(
                "🔕 Silenciado hasta ${owner.fecha(hasta)}. Si llama, no suena y queda en Recientes como «Silenciada».",
                fontSize = 14.sp
            )
            // Removing the silence sets the local state straight to zero rather than reading the
            // stored value again.
            BotonTexto("Quitar el silencio") {
                Molestos.quitarSilencio(ctx, numero)
                hasta = 0L
            }
        } else {
            Text(
                "Silenciar: si llama, el móvil no suena, pero no es spam ni se bloquea.",
                color = suave, fontSize = 13.sp
            )
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                // Durations are in minutes: 60 is one hour, 1440 is 24 × 60 and 10080 is 7 × 1440.
                listOf("1 hora" to 60, "1 día" to 1440, "1 semana" to 10080).forEach {
                    // The end time is not computed here. After `silenciar` stores it,
                    // `silenciadoHasta` reads it back, so the label shows whatever `Molestos`
                    // saved. For example, "1 día" passes 1440 minutes.
                    OutlinedButton(onClick = {
                        Molestos.silenciar(ctx, numero, it.second)
                        hasta = Molestos.silenciadoHasta(ctx, numero)
                    }) {
                        Text(
                            it.first, fontSize = 13.sp, maxLines = 1,
                            overflow = androidx.compose.ui.text.style.TextOverflow.Visible,
                            softWrap = false
                        )
                    }
                }
            }
        }
        // Keeps a small gap between the silence section and the mark section.
        Spacer(Modifier.height(6.dp))
        // Any mark other than "spam" is shown as commercial, here and in the button below.
        if (marca != null) {
            Text(
                if (marca == "spam") {
                    "Lo marcaste como spam: Vigía corta sus llamadas sin que suene."
                } else {
                    "Lo marcaste como comercial: Vigía corta sus llamadas sin que suene."
                }, fontSize = 13.sp
            )
            BotonTexto("No es ${if (marca == "spam") "spam" else "comercial"}, quitar la marca") {
                // The write runs on its own thread and marca changes at once, without waiting for
                // it to finish.
                Thread { Spam.quitar(ctx, numero) }.start()
                // Clearing the mark brings back the two marking buttons at once.
                marca = null
            }
        } else {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                // Setting "spam" here makes the text above read "Lo marcaste como spam".
                OutlinedButton(onClick = {
                    Thread { Spam.marcar(ctx, numero, "spam") }.start()
                    marca = "spam"
                }) {
                    Text(
                        "Es SPAM", fontSize = 13.sp,
                        maxLines = 1, overflow = androidx.compose.ui.text.style.TextOverflow.Visible,
                        softWrap = false
                    )
                }
                // Stores the string "comercial", which the mark branch shows as commercial, like
                // any mark other than "spam".
                OutlinedButton(onClick = {
                    Thread { Spam.marcar(ctx, numero, "comercial") }.start()
                    marca = "comercial"
                }) {
                    Text(
                        "Es comercial", fontSize = 13.sp,
                        maxLines = 1, overflow = androidx.compose.ui.text.style.TextOverflow.Visible,
                        softWrap = false
                    )
                }
            }
        }
    }
}
