/*
 * Holds fixed Compose text contents for the Pluma Nube card: two lambdas carry a RowScope receiver
 * for row-based content slots, and two take no receiver for label slots.
 */
package com.talvevex.vigia.telefono.nube

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Contenidos fijos de los botones y campos de la tarjeta de Pluma Nube. */
object TextosTarjetaNube {
    /**
     * The RowScope receiver lets this be passed where row-scoped content is expected.
     */
    internal val textoEscanearQrBoveda: @Composable RowScope.() -> Unit = {
        Text("📷 Escanear el QR de Bóveda del ordenador")
    }

    internal val textoEntrarConCorreo: @Composable RowScope.() -> Unit = {
        Text("✉ Entrar con mi correo")
    }

    /**
     * No receiver, so it fits a plain composable slot.
     */
    internal val etiquetaCorreoCuenta: @Composable () -> Unit = {
        Text("Correo de tu cuenta de cuentas.example")
    }

    internal val etiquetaClaveRecuperacion: @Composable () -> Unit = {
        Text("Clave de recuperación")
    }
}
