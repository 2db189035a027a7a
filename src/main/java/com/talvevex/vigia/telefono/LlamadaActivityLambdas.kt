/*
 * Holds reusable composable lambdas for call-screen labels, a send icon and three empty slots as
 * fields of one object, so each lambda instance is built once when the object initialises and the
 * same instance is returned on every read. Lambdas typed with a RowScope receiver fit row-shaped
 * content slots, and the others fit plain slots.
 */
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
     * The body is empty, so passing it fills a slot while drawing nothing.
     */
    val sinConfirmarMensaje: @Composable () -> Unit = {
    }

    val textoCancelarMensaje: @Composable (RowScope.() -> Unit) = {
        Text("Cancelar")
    }

    val textoRechazarConMensaje: @Composable (() -> Unit) = {
        Text("Rechazar con un mensaje")
    }

    val textoEscribeElTuyo: @Composable (() -> Unit) = {
        Text("O escribe el tuyo")
    }

    /**
     * The second argument is the content description, so accessibility services announce the icon
     * as Enviar.
     */
    val iconoEnviar: @Composable (() -> Unit) = {
        Icon(Icons.AutoMirrored.Filled.Send, "Enviar")
    }

    val sinConfirmarSilenciar: @Composable (() -> Unit) = {
    }

    val textoCancelarSilenciar: @Composable (RowScope.() -> Unit) = {
        Text("Cancelar")
    }

    val textoSilenciarLlamadas: @Composable (() -> Unit) = {
        Text("Silenciar sus llamadas")
    }

    val sinConfirmarSpam: @Composable (() -> Unit) = {
    }

    val textoCancelarSpam: @Composable (RowScope.() -> Unit) = {
        Text("Cancelar")
    }

    val textoQueEsLlamada: @Composable (() -> Unit) = {
        Text("¿Qué es esta llamada?")
    }

    val textoCancelar: @Composable (RowScope.() -> Unit) = {
        Text("Cancelar")
    }

}
