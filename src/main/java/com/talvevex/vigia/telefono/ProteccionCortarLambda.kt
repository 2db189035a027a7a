/*
 * Shows three call-protection switches, each mirroring a saved Ajustes value in a Compose state.
 * Toggling a switch updates its state so the row redraws at once, then saves the value so rebuilt
 * states read it back.
 */
package com.talvevex.vigia.telefono

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp
import com.talvevex.vigia.comun.FilaInterruptor

/**
 * Implements the composable function type, so an instance can be passed anywhere composable
 * content is expected.
 */
internal class ProteccionCortarLambda(
    private val v: Int,
    private val ctx: MainActivity,
) : @Composable() (() -> Unit) {
    @Composable()
    override fun invoke() {
        // Cuando `v` cambia, los estados se rehacen releyendo los ajustes guardados.
        val cortarSospechosas = remember(v) { mutableStateOf(Ajustes.cortarSospechosas(ctx)) }
        val cortarOcultos = remember(v) { mutableStateOf(Ajustes.cortarOcultos(ctx)) }
        val avisarDudosos = remember(v) { mutableStateOf(Ajustes.avisarDudosos(ctx)) }

        FilaInterruptor(
            titulo = "Cortar las sospechosas",
            nota = "Números de tarificación adicional (806, 905…) y prefijos del timo de la llamada perdida. Si no, solo te avisa.",
            marcado = cortarSospechosas.value,
        ) {
            // Both steps are needed: without the state update the switch would not move until v
            // changes, and without the save the choice would be lost when the states are rebuilt.
            cortarSospechosas.value = it
            Ajustes.setCortarSospechosas(ctx, it)
        }
        FilaInterruptor(
            titulo = "Cortar los números ocultos",
            nota = "Quien llama con número oculto no podrá llamarte.",
            marcado = cortarOcultos.value,
        ) {
            cortarOcultos.value = it
            Ajustes.setCortarOcultos(ctx, it)
        }
        FilaInterruptor(
            titulo = "Avisar de ocultos y extranjeros",
            nota = "Un aviso mientras suena, si no están en tu agenda.",
            marcado = avisarDudosos.value,
        ) {
            avisarDudosos.value = it
            Ajustes.setAvisarDudosos(ctx, it)
        }
        // This line is plain text with no switch, so blocked numbers have no setting here.
        Text("Los números bloqueados se cortan siempre.", fontSize = 13.sp)
    }
}
