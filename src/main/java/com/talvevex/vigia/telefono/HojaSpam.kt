/*
 * Renders the body of the unwanted-call sheet: a warning line, then two tappable rows. Each row
 * hands elegir a fixed key, "spam" or "comercial". The sheet holds no state, and any cutting off
 * or reporting happens in the caller.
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

/** Hoja para elegir el tipo de llamada no deseada ("spam" o "comercial"). */
@Composable
internal fun HojaSpam(elegir: (String) -> Unit) {
    Column {
        Text(
            "Se cortará ahora y las próximas veces. Se avisa a Vigía (solo el número) para que les salga a los demás.",
            color = suave, fontSize = 14.sp,
        )
        Spacer(Modifier.height(8.dp))
        // The row is clipped before clickable, so the press ripple keeps the rounded corners.
        // Padding comes after clickable, so the whole padded area responds to a tap.
        Text(
            "Spam (encuestas, robots, llamadas que cuelgan…)",
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                .clickable { elegir("spam") }.padding(horizontal = 10.dp, vertical = 12.dp),
            fontSize = 17.sp,
        )
        // Uses the same modifier chain as the spam row, and only the key passed to elegir differs.
        Text(
            "Comercial (ofertas de luz, teléfono, seguros…)",
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                .clickable { elegir("comercial") }.padding(horizontal = 10.dp, vertical = 12.dp),
            fontSize = 17.sp,
        )
    }
}
