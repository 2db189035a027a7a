package com.talvevex.vigia.calendario

import android.app.Activity
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.talvevex.vigia.comun.suave
import com.talvevex.vigia.nube.Evento

/**
 * Detalle de un evento con enlace: explica quién puede entrar y ofrece
 * unirse a la sala.
 */
@Composable
fun DetalleEnlace(activity: Activity, evento: Evento) {
    Text(
        "Solo entran quienes tienen el enlace completo: la clave va detrás de «#» y no llega nunca al servidor.",
        color = suave,
        fontSize = 13.sp,
    )
    Button(onClick = { unirse(activity, evento) }) { Text("Unirse") }
}
