package com.talvevex.vigia.telefono.nube

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Contenidos fijos de los botones y campos de la tarjeta de Pluma Nube. */
object ComposableSingletonsTarjetaNubeKt {
    /**
     * Held as vals in an object, so each fixed label is built once and shared by every use.
     */
    internal val lambda_1: @Composable RowScope.() -> Unit = {
        Text("📷 Escanear el QR de Bóveda del ordenador")
    }

    internal val lambda_2: @Composable RowScope.() -> Unit = {
        Text("✉ Entrar con mi correo")
    }

    internal val lambda_3: @Composable () -> Unit = {
        Text("Correo de tu cuenta de cuentas.example")
    }

    internal val lambda_4: @Composable () -> Unit = {
        Text("Clave de recuperación")
    }
}
