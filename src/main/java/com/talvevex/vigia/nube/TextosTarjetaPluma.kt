/*
 * Keeps four fixed Compose text slots for a sign-in card, each built once as a shared composable
 * lambda instance. Two are RowScope content slots and two are plain label slots.
 */
package com.talvevex.vigia.nube

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * The unchecked casts from each lambda instance to its slot type need this suppression.
 */
@Suppress("UNCHECKED_CAST")
object TextosTarjetaPluma {
    /**
     * The integer is this instance's fixed key, and false leaves it untracked.
     */
    internal val entrarConPlumaId: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -11686992,
        false,
        @Composable { _: RowScope ->
            Text("Entrar con Pluma ID")
        }) as @Composable RowScope.() -> Unit
    internal val escanearQrBoveda: @Composable RowScope.() -> Unit = composableLambdaInstance(
        1601385326,
        false,
        @Composable { _: RowScope ->
            Text("Escanear el QR de Bóveda del ordenador")
        }) as @Composable RowScope.() -> Unit
    internal val etiquetaCorreo: @Composable () -> Unit = composableLambdaInstance(
        -539030275,
        false,
        @Composable {
            Text("Correo de tu cuenta de servicio.example")
        }) as @Composable () -> Unit
    internal val etiquetaClaveRecuperacion: @Composable () -> Unit = composableLambdaInstance(
        1060118783,
        false,
        @Composable {
            Text("Clave de recuperación")
        }) as @Composable () -> Unit
}
