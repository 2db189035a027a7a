/*
 * Builds Compose UI pieces once and keeps them as stored lambda values. homeConTema nests
 * MaterialTheme around homeConFondo, which nests a full-size dark Surface around home, which calls
 * Home(). The other values are single Text labels. Most take a RowScope receiver so they fit
 * row-scoped content slots such as a Button's, while etiquetaPin and etiquetaCodigo fit plain ()
 * -> Unit slots. Each val is one instance created with the object, so every read returns the same
 * lambda.
 */
package com.talvevex.vigia

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

internal object PiezasMainActivity {
    // Shared composable lambdas used by the screens in MainActivity.
    internal val home: @Composable () -> Unit = {
        Home()
    }

    /**
     * Modifier.fillMaxSize lets the dark colour cover the whole area given to the Surface, and
     * Home draws on top of it as the content; the leading FF in the ARGB value makes the colour
     * fully opaque.
     */
    internal val homeConFondo: @Composable () -> Unit = {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = Color(0xFF0E1726),
            content = home,
        )
    }

    /**
     * MaterialTheme is the outermost layer so that the Surface and every Text inside Home read the
     * theme's values.
     */
    internal val homeConTema: @Composable () -> Unit = {
        MaterialTheme(content = homeConFondo)
    }

    /**
     * The RowScope receiver fits content slots typed RowScope.() -> Unit, such as Button's. The
     * plain labels etiquetaPin and etiquetaCodigo cannot be passed there.
     */
    internal val analizarAhora: @Composable RowScope.() -> Unit = {
        Text("Analizar ahora")
    }

    internal val borrarHistorial: @Composable RowScope.() -> Unit = {
        Text("Borrar historial")
    }

    internal val permitirUbicacion: @Composable RowScope.() -> Unit = {
        Text("Permitir ubicación")
    }

    /**
     * The four-character minimum appears only in this text; nothing in this lambda checks the
     * entered PIN.
     */
    internal val etiquetaPin: @Composable () -> Unit = {
        Text("PIN para comandos SMS (mín. 4 caracteres)")
    }

    internal val guardarPin: @Composable RowScope.() -> Unit = {
        Text("Guardar PIN")
    }

    internal val alarma: @Composable RowScope.() -> Unit = {
        Text("Alarma")
    }

    internal val parar: @Composable RowScope.() -> Unit = {
        Text("Parar")
    }

    internal val localizar: @Composable RowScope.() -> Unit = {
        Text("Localizar")
    }

    internal val quitar: @Composable RowScope.() -> Unit = {
        Text("Quitar")
    }

    internal val etiquetaCodigo: @Composable () -> Unit = {
        Text("Código (MNK1.…)")
    }

    internal val activarLicencia: @Composable RowScope.() -> Unit = {
        Text("Activar")
    }

    internal val verPlanes: @Composable RowScope.() -> Unit = {
        Text("Comprar / ver planes")
    }

    /**
     * This shows the same text as activarLicencia but is a separate instance, so editing one leaves
     * the other unchanged.
     */
    internal val activarAdministrador: @Composable RowScope.() -> Unit = {
        Text("Activar")
    }

    internal val arrancarProteccion: @Composable RowScope.() -> Unit = {
        Text("Arrancar protección")
    }

    internal val mostrarEscudo: @Composable RowScope.() -> Unit = {
        Text("Mostrar el escudo")
    }

    internal val permitirInicioAutomatico: @Composable RowScope.() -> Unit = {
        Text("Permitir inicio automático")
    }

    internal val permitirSegundoPlano: @Composable RowScope.() -> Unit = {
        Text("Permitir en segundo plano")
    }

    internal val ajustesApp: @Composable RowScope.() -> Unit = {
        Text("Ajustes de la app")
    }

    /**
     * Like every other label here, this lambda only renders text; the action comes from whatever
     * slot receives it.
     */
    internal val actualizarBase: @Composable RowScope.() -> Unit = {
        Text("Actualizar base ahora")
    }

    internal val ajustesVpn: @Composable RowScope.() -> Unit = {
        Text("Ajustes de VPN")
    }

    internal val revisar: @Composable RowScope.() -> Unit = {
        Text("Revisar")
    }

    internal val esDeFiar: @Composable RowScope.() -> Unit = {
        Text("Es de fiar")
    }
}
