/*
 * Shows two independent switches and a note about calls the user marked. One switch silences
 * repeat callers, and the other silences numbers flagged in the shared cloud list. Each switch
 * reads its setting from Molestos once per v and keeps it in local state.
 */
package com.talvevex.vigia.telefono

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp
import com.talvevex.vigia.comun.FilaInterruptor

class ProteccionSilenciarLambda(private val v: Int, private val ctx: MainActivity) {
    @Composable
    operator fun invoke() {
        val ins = remember(v) { mutableStateOf(Molestos.silenciarInsistentes(ctx)) }
        val spam = remember(v) { mutableStateOf(Molestos.silenciarSpamNube(ctx)) }
        FilaInterruptor(
            "Silenciar a quien insiste",
            "Si un número que no está en tu agenda llama 3 veces en 10 minutos sin que lo cojas, se silencia 1 hora. No es spam ni se bloquea.",
            ins.value,
        ) {
            // The local value is updated first so the row redraws now, and then the setting is
            // saved. The spam switch below follows the same order.
            ins.value = it
            Molestos.setSilenciarInsistentes(ctx, it)
        }
        FilaInterruptor(
            "Silenciar el spam que avisan otros",
            "Si varios usuarios de Vigía lo marcaron como spam o comercial, suena en silencio y queda en Recientes como «Spam».",
            spam.value,
        ) {
            spam.value = it
            Molestos.setSilenciarSpamNube(ctx, it)
        }
        Text(
            "Los que marques tú como spam o comercial se cortan sin sonar. Para marcar uno, tócalo en Recientes.",
            fontSize = 13.sp,
        )
    }
}
