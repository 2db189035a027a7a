package com.talvevex.vigia

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * Each lambda is held in a val, so every use gets the same instance. Recomposition then sees an
 * unchanged argument rather than allocating a new lambda each time.
 */
internal object ComposableSingletonsMainActivity {
    // Shared composable lambdas used by the screens in MainActivity.
    internal val lambda_1: @Composable () -> Unit = {
        Home()
    }

    internal val lambda_2: @Composable () -> Unit = {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = Color(0xFF0E1726),
            content = lambda_1,
        )
    }

    /**
     * The nesting order is MaterialTheme, then Surface, then Home. Home therefore reads its
     * colours and typography from this theme. Swapping the layers would leave the Surface outside
     * the theme.
     */
    internal val lambda_3: @Composable () -> Unit = {
        MaterialTheme(content = lambda_2)
    }

    /**
     * The RowScope receiver fits content slots typed RowScope.() -> Unit, such as Button's. The
     * plain lambdas at 43 and 67 cannot be passed there.
     */
    internal val lambda_4: @Composable RowScope.() -> Unit = {
        Text("Analizar ahora")
    }

    internal val lambda_5: @Composable RowScope.() -> Unit = {
        Text("Borrar historial")
    }

    internal val lambda_6: @Composable RowScope.() -> Unit = {
        Text("Permitir ubicación")
    }

    internal val lambda_7: @Composable () -> Unit = {
        Text("PIN para comandos SMS (mín. 4 caracteres)")
    }

    internal val lambda_8: @Composable RowScope.() -> Unit = {
        Text("Guardar PIN")
    }

    internal val lambda_9: @Composable RowScope.() -> Unit = {
        Text("Alarma")
    }

    internal val lambda_10: @Composable RowScope.() -> Unit = {
        Text("Parar")
    }

    internal val lambda_11: @Composable RowScope.() -> Unit = {
        Text("Localizar")
    }

    internal val lambda_12: @Composable RowScope.() -> Unit = {
        Text("Quitar")
    }

    internal val lambda_13: @Composable () -> Unit = {
        Text("Código (MNK1.…)")
    }

    internal val lambda_14: @Composable RowScope.() -> Unit = {
        Text("Activar")
    }

    internal val lambda_15: @Composable RowScope.() -> Unit = {
        Text("Comprar / ver planes")
    }

    /**
     * This shows the same text as lambda_14 but is a separate instance, so editing one leaves the
     * other unchanged.
     */
    internal val lambda_16: @Composable RowScope.() -> Unit = {
        Text("Activar")
    }

    internal val lambda_17: @Composable RowScope.() -> Unit = {
        Text("Arrancar protección")
    }

    internal val lambda_18: @Composable RowScope.() -> Unit = {
        Text("Mostrar el escudo")
    }

    internal val lambda_19: @Composable RowScope.() -> Unit = {
        Text("Permitir inicio automático")
    }

    internal val lambda_20: @Composable RowScope.() -> Unit = {
        Text("Permitir en segundo plano")
    }

    internal val lambda_21: @Composable RowScope.() -> Unit = {
        Text("Ajustes de la app")
    }

    internal val lambda_22: @Composable RowScope.() -> Unit = {
        Text("Actualizar base ahora")
    }

    internal val lambda_23: @Composable RowScope.() -> Unit = {
        Text("Ajustes de VPN")
    }

    internal val lambda_24: @Composable RowScope.() -> Unit = {
        Text("Revisar")
    }

    internal val lambda_25: @Composable RowScope.() -> Unit = {
        Text("Es de fiar")
    }
}
