/*
 * Renders a call's verdict as stacked texts: the reason unless the risk is NINGUNO, the advice
 * only when it is non-empty, then a fixed spoofing warning.
 */
package com.talvevex.vigia.telefono

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.talvevex.vigia.comun.estafas.Riesgo
import com.talvevex.vigia.comun.estafas.VeredictoNumero
import com.talvevex.vigia.comun.suave
import com.talvevex.vigia.comun.texto

@Composable
fun AvisoRiesgo(riesgo: VeredictoNumero) {
    if (riesgo.riesgo != Riesgo.NINGUNO) {
        Text(riesgo.motivo, color = texto, fontSize = 14.sp)
    }
    if (riesgo.consejo.isNotEmpty()) {
        Text(riesgo.consejo, color = texto, fontSize = 14.sp)
    }
    // Drawn unconditionally, so a NINGUNO verdict with empty advice still shows this line.
    Text(
        "El número que ves se puede falsificar. Nunca des claves, códigos de SMS ni datos de tu tarjeta por teléfono.",
        color = suave, fontSize = 13.sp
    )
}
