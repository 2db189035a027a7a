/*
 * Renders the body of a sheet for muting a number: an explanatory line, then one tappable row per
 * duration. Tapping a row passes its length in minutes to elegir, so the caller decides what
 * muting means.
 */
package com.talvevex.vigia.telefono

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvevex.vigia.comun.suave

/** Hoja para elegir cuántos minutos se silencia el número. */
@Composable
internal fun HojaSilenciar(hastaManana: Int, elegir: (Int) -> Unit) {
    Column {
        Text("No es spam ni se bloquea: sus llamadas no sonarán y saldrán en Recientes como «Silenciada».",
            color = suave, fontSize = 14.sp)
        Spacer(Modifier.height(8.dp))
        // Each label is paired with its minutes. For example, one week is 7 × 24 × 60 = 10080. The
        // "until 8 tomorrow" value comes in as hastaManana, so the caller does that clock
        // arithmetic.
        listOf("1 hora" to 60, "3 horas" to 180, "Hasta mañana a las 8" to hastaManana,
            "1 semana" to 10080).forEach { (txt, min) ->
            Text(txt, modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                .clickable { elegir(min) }.padding(horizontal = 10.dp, vertical = 12.dp), fontSize = 17.sp)
        }
    }
}
