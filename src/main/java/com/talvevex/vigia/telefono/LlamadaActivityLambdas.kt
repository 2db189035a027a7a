package com.talvevex.vigia.telefono

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Composable lambdas shared by the LlamadaActivity screens
internal object LlamadaActivityLambdas {

    /**
     * Emits no UI, so invoking it draws nothing.
     */
    val lambda1: @Composable () -> Unit = {
    }

    /**
     * The RowScope receiver means this fits only slots typed RowScope.() -> Unit. It cannot be
     * swapped with the plain lambdas here, even where the text matches.
     */
    val lambda2: @Composable (RowScope.() -> Unit) = {
        Text("Cancelar")
    }

    val lambda3: @Composable (() -> Unit) = {
        Text("Rechazar con un mensaje")
    }

    val lambda4: @Composable (() -> Unit) = {
        Text("O escribe el tuyo")
    }

    /**
     * With no visible text beside the icon, "Enviar" is the only label accessibility services
     * read.
     */
    val lambda5: @Composable (() -> Unit) = {
        Icon(Icons.AutoMirrored.Filled.Send, "Enviar")
    }

    val lambda6: @Composable (() -> Unit) = {
    }

    val lambda7: @Composable (RowScope.() -> Unit) = {
        Text("Cancelar")
    }

    val lambda8: @Composable (() -> Unit) = {
        Text("Silenciar sus llamadas")
    }

    val lambda9: @Composable (() -> Unit) = {
    }

    val lambda10: @Composable (RowScope.() -> Unit) = {
        Text("Cancelar")
    }

    val lambda11: @Composable (() -> Unit) = {
        Text("¿Qué es esta llamada?")
    }

    val lambda12: @Composable (RowScope.() -> Unit) = {
        Text("Cancelar")
    }

}
